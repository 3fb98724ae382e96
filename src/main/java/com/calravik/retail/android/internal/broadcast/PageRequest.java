/*
 * Completes a contextual page request once a geofence match run finishes. onDone rereads the
 * latest stored page and passes it to the service's deliverPage, together with the saved request
 * id and trigger context, so the requester gets its broadcast. The raw Option holds the trigger
 * context passed in by the service.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.internal.database.ContextualPageStore;
import com.calravik.retail.android.internal.geofence.Callback2;
import com.calravik.retail.android.internal.model.EventRecord;
import com.calravik.retail.android.internal.util.Option;

public final class PageRequest implements Callback2 {
    public final ContextualPageService service;
    public final String requestId;
    public final Option responseOption;

    public PageRequest(ContextualPageService service, String requestId, Option responseOption) {
        this.service = service;
        this.requestId = requestId;
        this.responseOption = responseOption;
    }

    @Override
    public void onDone() {
        Option<EventRecord> result = ((ContextualPageStore) service.cachedPageStore).getLatestPage();
        service.deliverPage(result, requestId, responseOption);
    }
}
