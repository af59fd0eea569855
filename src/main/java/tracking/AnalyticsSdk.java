/*
 * Stores the context and app credentials in SdkState, then starts EventTask threads: a no-argument
 * one on start, one per event id, and one named "payment" that carries the item's name, price,
 * currency and quantity as parameters with id 0.
 */
package tracking;

import android.content.Context;

import app.track.EventTask;
import app.track.SdkState;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsSdk {
    public static void start(Context context, int appId, String appSecret) {
        SdkState.appContext = context;
        SdkState.appId = appId;
        SdkState.appSecret = appSecret;
        new EventTask().start();
    }

    public static void sendEvent(int eventId) {
        new EventTask(eventId).start();
    }

    public static void sendPayment(String itemName, float price, String currency, int quantity) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("item_name", itemName);
        parameters.put("item_price", price);
        parameters.put("item_price_currency", currency);
        parameters.put("item_num", quantity);
        EventTask task = new EventTask(0, parameters);
        // Set before start(), which makes the write visible to the new thread.
        task.eventName = "payment";
        task.start();
    }
}
