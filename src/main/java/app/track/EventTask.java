/*
 * Runs one tracking job on its own thread, chosen by taskType in run(). Each constructor sets
 * taskType and the inputs that job reads. Other fields such as intent, eventName or eventList must
 * be assigned before start() when a job reads them. Each job records an event through Tracker and
 * then calls Tracker.sendEvents. Except for the start and deep-link jobs, nothing happens while
 * Logger reports tracking disabled.
 */
package app.track;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventTask extends Thread {
  
  // Selects the work done in run()
  public int taskType = 1;

  public int eventId = 0;
  public String eventName = null;
  public Intent intent = null;
  public Map parameters = null;
  public ActivityEvent activityEvent = null;
  public List eventList = null;
  public String listEventName = "";
  
  public EventTask() {
    this.taskType = 1;
  }
  
  public EventTask(int eventId) {
    this.taskType = 2;
    this.eventId = eventId;
  }

  public EventTask(int eventId, Map parameters) {
    this.taskType = 5;
    this.eventId = eventId;
    this.parameters = parameters;
  }
  
  public EventTask(ActivityEvent activityEvent) {
    this.taskType = 3;
    this.activityEvent = activityEvent;
  }

  public final void trackStart() {
    Tracker.trackEventByName("start_event");
    Logger.markStarted();
    // The start jobs pass true to sendEvents, while the other jobs pass false.
    Tracker.sendEvents(true);
  }

  public final void trackDeepLink() {
    // intent must be set before a type 4 task runs.
    String deepLink = intent.getDataString();

    Map params = new HashMap();
    // Without a data string the start event is still tracked, just with an empty parameter map.
    if (deepLink != null && deepLink.length() > 0) {
      JSONObject paramsJson = new JSONObject();
      JsonUtils.putJsonValue(paramsJson, "url_scheme", deepLink);
      params.put("parameters", paramsJson.toString());
    }

    Tracker.trackEventByNameWithParams("start_event", params);
    Logger.markStarted();
    Tracker.sendEvents(true);
  }

  public final void trackEventById() {
    if (Logger.isTrackingEnabled()) {
      // An id of 0 means no id, so the name is used instead; with neither, nothing is tracked or
      // sent.
      if (eventId != 0) {
        Tracker.trackEventById(eventId);
      } else if (eventName != null) {
        Tracker.trackEventByName(eventName);
      } else {
        return;
      }

      Tracker.sendEvents(false);
    }
  }

  public final void trackEventWithParams() {
    if (Logger.isTrackingEnabled()) {
      // A null or empty map records and sends nothing, even when an id or name is set.
      if ((parameters != null) && (!parameters.isEmpty())) {
        if (eventId != 0) {
          Tracker.trackEventByIdWithParams(eventId, parameters);
        } else if (eventName != null) {
          Tracker.trackEventByNameWithParams(eventName, parameters);
        } else {
          return;
        }

        Tracker.sendEvents(false);
      }
    }
  }
  
  public final void trackActivity() {
    if (Logger.isTrackingEnabled()) {
      if (activityEvent != null) {
        Tracker.trackActivity(this.activityEvent);
        Tracker.sendEvents(false);
      }
    }
  }

  public final void trackEventList() {
    if (Logger.isTrackingEnabled()) {
      if (eventList != null) {
        Tracker.trackEventList(listEventName, eventList);
        Tracker.sendEvents(false);
      }
    }
  }
  
  public void run() {
    switch (taskType) {
    case 1:
      trackStart();
      break;
    case 2:
      trackEventById();
      break;
    case 3:
      trackActivity();
      break;
    case 4:
      trackDeepLink();
      break;
    case 5:
      trackEventWithParams();
      break;
    case 6:
      trackEventList();
      break;
    }
  }
}
