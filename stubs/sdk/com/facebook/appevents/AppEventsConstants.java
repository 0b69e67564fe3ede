/*
 * Stand-in for com.facebook.appevents.AppEventsConstants (Facebook app events, facebook-core): an ads and
 * analytics service, left out of the app. The parameter names the app puts in its event bundles.
 */
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_PARAM_CURRENCY = "fb_currency";
    public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
}
