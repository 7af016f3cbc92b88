/*
 * Builds and caches a Retrofit instance for web API calls. It uses an OkHttp client whose two
 * interceptors add a User-Agent header and a device-info header to every request, with fixed
 * timeouts, and Gson to convert JSON bodies.
 */
package net.dorrerex.yosar.API;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.MainApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * For Web Api calling
 */

public class RetrofitClient {

    /**
     * Both values are read once at class initialization and depend on MainApplication.getInstance,
     * which returns null until MainApplication.onCreate has run, so this class must not be loaded
     * earlier.
     */
    private static final String userAgent = AppHelper.getUserAgent(MainApplication.getInstance());
    private static final String deviceInfoUserAgent = AppHelper.getDeviceInfoJson(MainApplication.getInstance());
    private static Retrofit retrofit = null;

    public static Retrofit getRetrofit() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // addHeader appends rather than replaces, so a request that already carries a User-Agent
        // ends up with two values for it.
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder requestBuilder = request.newBuilder();
                requestBuilder.addHeader("User-Agent", userAgent);
                request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder requestBuilder = request.newBuilder();
                // OkHttp's addHeader throws IllegalArgumentException for values with characters
                // outside printable ASCII, so the device JSON must stay within that range or every
                // request fails here.
                requestBuilder.addHeader("YOSTEK-User-Agent", deviceInfoUserAgent);
                request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        // Each limit applies to a single connect, write or read wait, not to the whole call.
        httpClient.connectTimeout(25, TimeUnit.SECONDS);
        httpClient.writeTimeout(25, TimeUnit.SECONDS);
        httpClient.readTimeout(35, TimeUnit.SECONDS);

        // Logging interceptor is configured but not attached to the client
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // The instance is built only on the first call, and later calls return it unchanged, so
        // only the interceptors and timeouts configured during that first call ever take effect.
        if (retrofit == null) {

            retrofit = new Retrofit.Builder()
                    .baseUrl("https://portal.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();
        }
        return retrofit;
    }

}
