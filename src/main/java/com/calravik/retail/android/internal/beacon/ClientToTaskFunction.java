/*
 * Transformer that wraps a MessagesClient in an already-successful Task holding it, so a plain
 * value can feed a Task chain.
 */
package com.calravik.retail.android.internal.beacon;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.helpers.Transformer;

public final class ClientToTaskFunction implements Transformer {
    @Override
    public final Object transform(Object obj) {
        return Tasks.forResult((MessagesClient) obj);
    }
}
