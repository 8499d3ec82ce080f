// Stand-in for the native ad service (an ad service, not rebuilt): finds no ad and shows nothing.
package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

public class NativeAdHelper {
    public NativeAdHelper(Activity activity, String adUnitId) {
    }

    public NativeAdHelper(Activity activity, LinearLayout container, String adUnitId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd(LinearLayout container) {
    }
}
