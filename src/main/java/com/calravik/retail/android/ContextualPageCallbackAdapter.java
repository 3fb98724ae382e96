/*
 * Turns the raw object captured from the contextual page response into exactly one call on the
 * wrapped RequestContextualPageCallback: a found page or not-found.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

public final class ContextualPageCallbackAdapter implements AsynchronousBroadcastCaptureReceiver.AsynchronousBroadcastCaptureReceiverCallback
{
	public final RequestContextualPageCallback callback;

	public ContextualPageCallbackAdapter(RequestContextualPageCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void handle(Object element)
	{
		Option<String> contextualPage = None.getInstance();

		// Only a non-empty String counts as a page. Null, any other type or an empty string all
		// end in handleContextualPageNotFound.
		if (element instanceof String && !((String)element).equals(""))
		{
			contextualPage = new Some<>(String.valueOf(element));
		}

		if (contextualPage.isEmpty())
			callback.handleContextualPageNotFound();
		else
			callback.handleContextualPageResponse(contextualPage.get());
	}
}
