// Stand-in for the ad service's InterstitialAd (Google Mobile Ads): the service can't be had here.
// The app only declares fields of this type, so the stand-in has no members.
package com.google.android.gms.ads;

public class InterstitialAd {
}
