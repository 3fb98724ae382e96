// Stand-in for the Nearby SubscribeOptions, which no registry serves: the strategy and filter of a
// subscription, set through its Builder.
package com.google.android.gms.nearby.messages;

public final class SubscribeOptions {
  private final Strategy strategy;
  private final MessageFilter filter;

  private SubscribeOptions(Strategy strategy, MessageFilter filter) {
    this.strategy = strategy;
    this.filter = filter;
  }

  public static final class Builder {
    private Strategy strategy;
    private MessageFilter filter;

    public Builder setStrategy(Strategy strategy) {
      this.strategy = strategy;
      return this;
    }

    public Builder setFilter(MessageFilter filter) {
      this.filter = filter;
      return this;
    }

    public SubscribeOptions build() {
      return new SubscribeOptions(strategy, filter);
    }
  }
}
