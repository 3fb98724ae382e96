/*
 * Lists the intent actions it handles and processes an intent, reporting through an EntryCallback.
 */
package com.calravik.retail.android.internal.dispatch;

import android.content.Intent;

import java.util.Collection;

public interface ReceiverRegistry {
    Collection<String> getActions();

    void handle(Intent intent, EntryCallback entryCallback);
}
