/*
 * Builds the Retrofit Service from BASE_URL and hands it out as a lazily built, shared instance.
 * getInstance compares the cached client's base URL with BASE_URL on every call and rebuilds when
 * they differ, so assigning BASE_URL takes effect on the next getInstance.
 */
package unnamed;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * Retrofit client of the app's backend. BASE_URL is read when the instance is built; a changed
 * BASE_URL builds a new one.
 */
public class ApiClient {

    /**
     * Retrofit rejects a base URL that does not end in "/", so any new value needs the trailing
     * slash.
     */
    public static String BASE_URL = "https://developer.example/";
    public static ApiClient instance;

    public interface Service {
        /**
         * Relative path resolved against the base URL. Gson maps the JSON body onto VersionInfo.
         */
        @GET("app_version.json")
        Call<VersionInfo> getAppVersion();
    }

    public final String baseUrl;
    public final Service service;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    public static synchronized ApiClient getInstance() {
        // String comparison, so setting BASE_URL to an equal string keeps the existing client.
        if (instance == null || !instance.baseUrl.equals(BASE_URL)) {
            instance = new ApiClient(BASE_URL);
        }
        return instance;
    }

    public Call<VersionInfo> getAppVersion() {
        return service.getAppVersion();
    }
}
