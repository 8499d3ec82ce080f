/*
 * Gson target for the app-version JSON fetched by ApiClient.
 */
package unnamed;

/**
 * The app-version document: {"version": latest version code}.
 */
public class VersionInfo {

    /**
     * Stays 0 when the JSON has no "version" field.
     */
    public int version;

    public int getVersion() {
        return version;
    }
}
