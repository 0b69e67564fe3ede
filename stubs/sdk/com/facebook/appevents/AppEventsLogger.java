/*
 * Stand-in for com.facebook.appevents.AppEventsLogger (Facebook app events, facebook-core): an ads and
 * analytics service, left out of the app. It takes the calls and does nothing.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Empty in this stub, as is the three-argument logEvent; Facebook's logger records the event
     * and sends it to Facebook.
     */
    public void logEvent(String eventName) {
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
    }
}
