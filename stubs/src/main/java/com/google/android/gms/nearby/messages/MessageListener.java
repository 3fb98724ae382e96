// Stand-in for the Nearby MessageListener, which no registry serves: callers subclass it to be told
// of messages found and lost; MessagesClient.handleIntent calls these. Both do nothing by default.
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
  public void onFound(Message message) {
  }

  public void onLost(Message message) {
  }
}
