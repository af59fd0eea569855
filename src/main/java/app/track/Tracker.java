/*
 * Turns each tracked event into a JSON object carrying its name or id, optional parameters and the
 * app and device fields held in SdkState, then appends it to the static queue. sendEvents later
 * drains the whole queue into one batch object and passes its text to TrackingServer.receive. The
 * queue is shared, so every read or write of it here holds its monitor.
 */
package app.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.track.server.TrackingServer;

public abstract class Tracker {

  // Events waiting for the next sendEvents
  public static final List<JSONObject> queue = new ArrayList<JSONObject>();

  public static void trackEventByName(String eventName) {
    trackEvent("event_name", eventName, null);
  }

  public static void trackEventById(int eventId) {
    trackEvent("event_id", eventId, null);
  }

  public static void trackEventByNameWithParams(String eventName, Map parameters) {
    trackEvent("event_name", eventName, parameters);
  }

  public static void trackEventByIdWithParams(int eventId, Map parameters) {
    trackEvent("event_id", eventId, parameters);
  }

  public static void trackActivity(ActivityEvent activityEvent) {
    // The activity name goes into parameters, and the event itself is always named "activity".
    Map parameters = new HashMap();
    parameters.put("activity", activityEvent.name);
    trackEvent("event_name", "activity", parameters);
  }

  public static void trackEventList(String eventName, List eventList) {
    Map parameters = new HashMap();
    // The list becomes one JSON array under "events", so the event holds a nested list.
    parameters.put("events", new JSONArray(eventList));
    trackEvent("event_name", eventName, parameters);
  }

  public static void trackEvent(String key, Object value, Map parameters) {
    JSONObject event = new JSONObject();
    JsonUtils.putJsonValue(event, key, value);
    // With null parameters the event has no "parameters" key at all.
    if (parameters != null) {
      JsonUtils.putJsonValue(event, "parameters", new JSONObject(parameters));
    }
    JsonUtils.putJsonValue(event, "app_id", SdkState.appId);
    JsonUtils.putJsonValue(event, "language", SdkState.language);
    JsonUtils.putJsonValue(event, "country", SdkState.country);
    JsonUtils.putJsonValue(event, "device_model", SdkState.deviceModel);
    JsonUtils.putJsonValue(event, "device_brand", SdkState.deviceBrand);
    JsonUtils.putJsonValue(event, "device_manufacturer", SdkState.deviceManufacturer);
    JsonUtils.putJsonValue(event, "os_version", SdkState.osVersion);
    JsonUtils.putJsonValue(event, "timezone_offset", SdkState.timezoneOffset);
    JsonUtils.putJsonValue(event, "timezone_id", SdkState.timezoneId);
    // Stamped when the event is queued, not when its batch is sent.
    JsonUtils.putJsonValue(event, "time", System.currentTimeMillis());
    synchronized (queue) {
      queue.add(event);
    }
  }

  // Sends the queued events as one batch; startup marks the batch of the start event
  public static void sendEvents(boolean startup) {
    JSONObject batch = new JSONObject();
    synchronized (queue) {
      // An empty queue returns here, so the server never receives an empty batch.
      if (queue.isEmpty()) {
        return;
      }
      // Copying and clearing under one lock puts an event added meanwhile in this batch or the
      // next, never both or neither.
      JsonUtils.putJsonValue(batch, "events", new JSONArray(queue));
      queue.clear();
    }
    // The server call runs after the lock is released, so trackEvent callers never wait for it.
    JsonUtils.putJsonValue(batch, "startup", startup);
    Logger.debug("send events: " + batch);
    TrackingServer.receive(batch.toString());
  }
}
