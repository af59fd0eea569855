// Stand-in for the tracking server (PartyTrack's ad-measurement service), which is not rebuilt:
// it receives each batch of events that app.track.Tracker sends, keeps it and logs it.
package app.track.server;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrackingServer {

  // The batches received, as JSON, oldest first
  public static final List<String> batches = Collections.synchronizedList(new ArrayList<String>());

  public static void receive(String batch) {
    Log.i("TrackingServer", batch);
    batches.add(batch);
  }
}
