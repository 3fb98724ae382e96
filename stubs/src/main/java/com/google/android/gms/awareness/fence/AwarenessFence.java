// Stand-in for the Awareness AwarenessFence, which no registry serves: a condition a fence watches.
// Here it is a plain value object; or() combines fences into one that holds its parts.
package com.google.android.gms.awareness.fence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class AwarenessFence {
  AwarenessFence() {
  }

  /** A fence that is true while any of the given fences is true. */
  public static AwarenessFence or(Collection<AwarenessFence> fences) {
    return new OrFence(fences);
  }

  static final class OrFence extends AwarenessFence {
    final List<AwarenessFence> fences;

    OrFence(Collection<AwarenessFence> fences) {
      this.fences = Collections.unmodifiableList(new ArrayList<>(fences));
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof OrFence && fences.equals(((OrFence) o).fences);
    }

    @Override
    public int hashCode() {
      return fences.hashCode();
    }

    @Override
    public String toString() {
      return "or" + fences;
    }
  }
}
