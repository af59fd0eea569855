/*
 * Forwards analytics events and payments to AnalyticsSdk, but only after start has initialised the
 * SDK and set the static enabled flag; before that, event and payment return silently.
 */
package com.Cytatra.LadyLayton.analytics;

import android.content.Context;

import tracking.AnalyticsSdk;

public final class PartyTrack {
    public static boolean enabled = false;

    public static void event(int eventId) {
        if (!enabled)
            return;
        AnalyticsSdk.sendEvent(eventId);
    }

    public static void payment(String id, double price, String currency, int quantity) {
        if (!enabled)
            return;
        // The price is narrowed from double to float before sending.
        AnalyticsSdk.sendPayment(id, (float) price, currency, quantity);
    }

    public static void start(Context context) {
        AnalyticsSdk.start(context, 0, "YOUR_APP_KEY");
        enabled = true;
    }
}
