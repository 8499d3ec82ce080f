// Stand-in for Google Mobile Ads (an ad service, not rebuilt): told when an ad earns.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
