// Stand-in for the analytics service's FirebaseAnalytics: the service can't be had here.
// The app only declares fields of this type, so the stand-in has no members.
package com.google.firebase.analytics;

public class FirebaseAnalytics {
}
