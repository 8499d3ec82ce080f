/*
 * Holds the string constants shared by the font, store, push and preferences code.
 */
package unnamed;

/**
 * Constants only, so it has no instance state.
 */
public class AppConstants {

    /** Asset path of the medium-weight font. */
    public static final String FONT_MEDIUM = "fonts/medium.ttf";
    /** Store page of the pro version of the app. */
    public static final String PRO_APP_URL = "market://details?id=com.zalvono.android.pro";
    /** Intent extra with the package name of the promoted app. */
    public static final String FCM_BUNDLE_KEY_APP_URL = "app_url";
    /** Intent extra with the promo image URL: the push's image key. */
    public static final String FCM_BUNDLE_KEY_IMAGE_URL = MessageExtras.IMAGE;
    /** Name of the preferences file that keeps the promoted package. */
    public static final String KEY_APP_PREFERENCES = "app_preferences";
}
