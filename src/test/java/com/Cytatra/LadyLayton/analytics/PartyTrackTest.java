/*
 * Checks that tracking events reach TrackingServer.batches. sent() waits for every live EventTask
 * thread to end, then flattens the "events" arrays of all stored batches into one list in arrival
 * order. Batches build up during a test, so indexes such as sent().get(1) count every event sent
 * since the server was emptied.
 */
package com.Cytatra.LadyLayton.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;

import app.track.ConsoleMessageClient;
import app.track.EventTask;
import app.track.ScriptRunner;
import app.track.SdkState;
import app.track.server.TrackingServer;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartyTrackTest
{
    @Before
    public void emptyServer() throws InterruptedException
    {
        // Waiting first stops a task left over from an earlier test from adding a batch after the
        // clear.
        sent();
        TrackingServer.batches.clear();
    }

    // The events that reached the server once every running task is done
    static List<JSONObject> sent() throws InterruptedException
    {
        // getAllStackTraces lists the live threads, and join waits for each EventTask among them.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof EventTask) {
                thread.join();
            }
        }
        List<JSONObject> events = new ArrayList<>();
        // Reads the list while holding its own monitor.
        synchronized (TrackingServer.batches) {
            for (String batch : TrackingServer.batches) {
                try {
                    JSONObject json = new JSONObject(batch);
                    for (int i = 0; i < json.getJSONArray("events").length(); i++) {
                        events.add(json.getJSONArray("events").getJSONObject(i));
                    }
                } catch (JSONException e) {
                    // A batch that fails to parse fails the test, with the batch text as the
                    // message.
                    throw new AssertionError(batch, e);
                }
            }
        }
        return events;
    }

    @Test
    public void startEventsAndPaymentsReachTheServer() throws Exception
    {
        Launcher.launch();
        List<JSONObject> events = sent();
        // The launch alone sends the start event, with app_id 0 and the device model taken from
        // SdkState.
        assertEquals("start_event", events.get(0).getString("event_name"));
        assertEquals(0, events.get(0).getInt("app_id"));
        assertEquals(SdkState.deviceModel, events.get(0).getString("device_model"));

        PartyTrack.event(12);
        // Index 1, because the start event still sits at index 0.
        assertEquals(12, sent().get(1).getInt("event_id"));

        PartyTrack.payment("gem", 1.5, "JPY", 2);
        JSONObject payment = sent().get(2);
        assertEquals("payment", payment.getString("event_name"));
        JSONObject parameters = payment.getJSONObject("parameters");
        assertEquals("gem", parameters.getString("item_name"));
        // The float price 1.5 comes back as the double 1.5, so a zero tolerance is enough.
        assertEquals(1.5, parameters.getDouble("item_price"), 0);
        assertEquals("JPY", parameters.getString("item_price_currency"));
        assertEquals(2, parameters.getInt("item_num"));
    }

    @Test
    public void eventsBeforeTheStartAreNotTracked() throws Exception
    {
        // With PartyTrack.enabled false and SdkState.initialized false, neither event is sent.
        // run() is called directly, on this thread.
        PartyTrack.enabled = false;
        PartyTrack.event(12);
        SdkState.initialized = false;
        new EventTask(13).run();
        assertTrue(sent().isEmpty());
        // Once the start task has run, event 13 is sent and follows it at index 1.
        new EventTask().run();
        new EventTask(13).run();
        assertEquals(13, sent().get(1).getInt("event_id"));
    }

    @Test
    public void aDeepLinkStartCarriesItsUrlScheme() throws Exception
    {
        EventTask task = new EventTask();
        // With task type 4, a plain ACTION_MAIN intent gives an empty parameters object, while a
        // VIEW intent with a URI adds its scheme URL.
        task.taskType = 4;
        task.intent = new Intent(Intent.ACTION_MAIN);
        task.run();
        task.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("layton://open"));
        task.run();
        List<JSONObject> events = sent();
        assertEquals("start_event", events.get(0).getString("event_name"));
        assertEquals(0, events.get(0).getJSONObject("parameters").length());
        // The url_scheme sits in a JSON string under "parameters" inside parameters, so it is
        // parsed a second time.
        JSONObject parameters = new JSONObject(events.get(1).getJSONObject("parameters").getString("parameters"));
        assertEquals("layton://open", parameters.getString("url_scheme"));
    }

    @Test
    public void theConsoleMessageIsTheAdtruthResult()
    {
        ConsoleMessageClient client = new ConsoleMessageClient(new ScriptRunner("console.log('id')"));
        // onConsoleMessage returns true and stores the message text in SdkState.adtruthResult.
        assertTrue(client.onConsoleMessage(new ConsoleMessage("id", "", 1, ConsoleMessage.MessageLevel.LOG)));
        assertEquals("id", SdkState.adtruthResult);
    }
}
