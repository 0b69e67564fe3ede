/*
 * Stand-in for com.onesignal.OneSignal (OneSignal push notifications, com.onesignal:OneSignal): a push
 * service on Google Play services (FCM), left out of the app. It takes the calls and does nothing.
 */
package com.onesignal;

public class OneSignal {

    private OneSignal() {
    }

    /**
     * Empty here; OneSignal's sendTag stores the tag for the user.
     */
    public static void sendTag(String key, String value) {
    }
}
