/*
 * Immutable holder for an activity name that Tracker.trackActivity puts into an event's
 * parameters.
 */
package app.track;

public class ActivityEvent {

  public final String name;

  public ActivityEvent(String name) {
    this.name = name;
  }
}
