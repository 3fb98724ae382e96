/*
 * Turns a ConfigResponse into a JSON request body: requestToJson writes each field under a fixed
 * key, and the helper methods turn its collections, string maps and network state into nested
 * arrays and objects. Any JSONException is rethrown as MarshallerException.
 */
package com.calravik.retail.android.internal.json;

import com.calravik.retail.android.internal.config.ConfigResponse;
import com.calravik.retail.android.internal.config.DeliverySettings;
import com.calravik.retail.android.internal.config.RegionInfo;
import com.calravik.retail.android.internal.exceptions.MarshallerException;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.Token;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonMarshaller {

	public static String requestToJson(ConfigResponse request) {
		try {
			final JSONObject json = new JSONObject();

			// Option fields are written only when defined, so an undefined value leaves its key
			// out entirely rather than sending null.
			if (request.landingPage.isDefined()) {
				json.put("deviceId", request.landingPage.get());
			}

			final GeoPoint point = request.resendability;
			// location is always written as a nested object holding latitude and longitude,
			// alongside a top-level accuracy.
			final JSONObject location = new JSONObject();
			location.put("latitude", point.latitude);
			location.put("longitude", point.longitude);
			json.put("location", location);
			json.put("accuracy", request.distance);

			json.put("events", eventsToJson(request.geotriggers));
			if (request.cooldownOverride.isDefined()) {
				json.put("beaconNotificationVersion", request.cooldownOverride.get());
			}
			if (request.applink.isDefined()) {
				json.put("advertisingId", request.applink.get());
			}
			if (request.suspended.isDefined()) {
				json.put("advertisingOptOut", request.suspended.get());
			}
			// An empty extras map leaves segmentationProperties out instead of sending {}, whereas
			// eventsToJson always writes an extra object for each event.
			if (!request.extras.isEmpty()) {
				json.put("segmentationProperties", mapToJson(request.extras));
			}
			if (request.country.isDefined()) {
				json.put("privateMode", request.country.get());
			}

			// capabilities and loadedTiles become empty arrays when their collections are empty,
			// and updateConditions is always sent.
			json.put("capabilities", new JSONArray(request.segmentIds));
			json.put("loadedTiles", loadedTilesToJson(request.cooldownGroups));
			json.put("updateConditions", networkStateToJson(request.regionExit));

			return json.toString();
		} catch (JSONException e) {
			throw new MarshallerException(e);
		}
	}

	public static JSONArray loadedTilesToJson(Collection<Token> tiles) throws JSONException {
		final JSONArray tilesAsJson = new JSONArray();
		// Writes one object per tile, keyed id and version, in the collection's iteration order.
		for (Token tile : tiles) {
			final JSONObject tileAsJson = new JSONObject();

			tileAsJson.put("id", tile.name);
			tileAsJson.put("version", tile.timestamp);

			tilesAsJson.put(tileAsJson);
		}
		return tilesAsJson;
	}

	public static JSONArray eventsToJson(Collection<RegionInfo> eventList) throws JSONException {
		final JSONArray events = new JSONArray();
		for (RegionInfo event : eventList) {
			final JSONObject eventJSON = new JSONObject();

			eventJSON.put("localId", event.name);
			eventJSON.put("eventType", event.type);
			eventJSON.put("secondsAgo", event.priority);
			eventJSON.put("extra", mapToJson(event.properties));

			events.put(eventJSON);
		}
		return events;
	}

	public static JSONObject mapToJson(Map<String, String> map) throws JSONException {
		final JSONObject json = new JSONObject();

		for (Map.Entry<String, String> entry : map.entrySet()) {
			// org.json's put removes a key when given a null value, so a map entry whose value is
			// null does not appear in the output.
			json.put(entry.getKey(), entry.getValue());
		}

		return json;
	}

	public static JSONObject networkStateToJson(DeliverySettings networkState) throws JSONException {
		final JSONObject json = new JSONObject();
		// Each field is copied under its fixed key with no conversion, and all six keys are always
		// written.
		json.put("unmeteredConnection", networkState.enabled);
		json.put("connectionType", networkState.url);
		json.put("charging", networkState.retryOnFailure);
		json.put("trigger", networkState.token);
		json.put("batteryLevel", networkState.timeoutSeconds);
		json.put("roaming", networkState.verbose);
		return json;
	}
}
