package com.calravik.retail.android.internal.api;

/**
 * Outcome and its nested Success and Failure interfaces declare no members.
 */
public interface Outcome {
    public interface Success {}

    public interface Failure {
    }

}
