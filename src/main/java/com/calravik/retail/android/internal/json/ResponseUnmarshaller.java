/*
 * Parses a JSON trigger response into a TriggerKey holding its success flag and an optional error
 * message and error code.
 */
package com.calravik.retail.android.internal.json;

import com.calravik.retail.android.internal.exceptions.MarshallerException;
import com.calravik.retail.android.internal.helpers.Options;
import com.calravik.retail.android.internal.trigger.TriggerKey;
import com.calravik.retail.android.internal.util.Option;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseUnmarshaller {


	public static TriggerKey parseResponse(String triggerResponseToken) {
		try {
			final JSONObject triggerResponse = new JSONObject(triggerResponseToken);
			// success is required: a missing value, or one that is neither a boolean nor the
			// string true or false, throws JSONException, which surfaces as MarshallerException.
			final boolean success = triggerResponse.getBoolean("success");
			// errorMessage and errorCode may be absent; a missing key passes null to
			// Options.optionOf.
			final Option<String> errorMessage = Options.optionOf(triggerResponse.optString("errorMessage",
					null));
			final Option<String> errorCode = Options.optionOf(triggerResponse.optString("errorCode", null));

			return new TriggerKey(success, errorMessage, errorCode);
		} catch (JSONException e) {
			throw new MarshallerException(e);
		}
	}
}
