// Stand-in for the cross-promotion ad service (an ad service, not rebuilt): finds no ad.
package unnamed;

import android.app.Activity;

public class PromoHelper {
    public PromoHelper(Activity activity) {
    }

    public void start() {
    }
}
