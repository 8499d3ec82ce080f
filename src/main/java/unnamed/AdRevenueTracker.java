/*
 * Turns an AdValue into a Bundle and logs it under one of two event names. paid_ad_impression also
 * carries the ad unit id, while ad_revenue carries the value fields only. A single
 * FirebaseAnalytics instance from the constructor serves both calls.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdValue;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Reports what a paid ad event earned to Firebase Analytics: the value in currency units (the ad
 * reports micros), the currency code and the precision type.
 */
public class AdRevenueTracker {

    public FirebaseAnalytics analytics;

    public AdRevenueTracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void logPaidEvent(AdValue adValue, String adUnitId) {
        // Each call builds a new Bundle, so the extra ad_unit_id never leaks into ad_revenue
        // events.
        Bundle params = valueParams(adValue);
        params.putString("ad_unit_id", adUnitId);
        analytics.logEvent("paid_ad_impression", params);
    }

    public void logAdValue(AdValue adValue) {
        analytics.logEvent("ad_revenue", valueParams(adValue));
    }

    public Bundle valueParams(AdValue adValue) {
        Bundle params = new Bundle();
        // Micros are millionths of the currency unit. For example, 1,500,000 micros is logged as
        // 1.5.
        params.putDouble("value", adValue.getValueMicros() / 1000000.0);
        params.putString("currency", adValue.getCurrencyCode());
        params.putInt("precision", adValue.getPrecisionType());
        return params;
    }
}
