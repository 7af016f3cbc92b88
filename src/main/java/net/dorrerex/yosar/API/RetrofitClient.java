package net.dorrerex.yosar.API;

import f.a0;
import f.c0;
import f.u;
import f.x;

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
     * Both values are computed once, when the class is first loaded. MainApplication.onCreate must
     * therefore have run before RetrofitClient is first used, and the headers never change for the
     * rest of the process.
     */
    private static final String userAgent = AppHelper.getUserAgent(MainApplication.getInstance());
    private static final String deviceInfoUserAgent = AppHelper.getDeviceInfoJson(MainApplication.getInstance());
    private static Retrofit retrofit = null;

    /**
     * A client builder is assembled on every call, but only the first call's client is kept.
     */
    public static Retrofit getRetrofit() {
        x.b_2 httpClient = new x.b_2();
        httpClient.a(new u() {
            @Override
            public c0 a(u.a_2 chain) throws IOException {
                a0 request = chain.request();
                a0.a_2 requestBuilder = request.h();
                requestBuilder.a("User-Agent", userAgent);
                request = requestBuilder.b();
                return chain.d(request);
            }
        });

        httpClient.a(new u() {
            @Override
            public c0 a(u.a_2 chain) throws IOException {
                a0 request = chain.request();
                a0.a_2 requestBuilder = request.h();
                requestBuilder.a("YOSTEK-User-Agent", deviceInfoUserAgent);
                request = requestBuilder.b();
                return chain.d(request);
            }
        });

        httpClient.d(25, TimeUnit.SECONDS);
        httpClient.f(25, TimeUnit.SECONDS);
        httpClient.e(35, TimeUnit.SECONDS);

        // Logging interceptor is configured but not attached to the client
        f.h0.a_2 interceptor = new f.h0.a_2();
        interceptor.d(f.h0.a_2.a_3.BODY);

        // Once an instance exists, later calls return it unchanged, and the client built above is
        // discarded.
        if (retrofit == null) {

            retrofit = new Retrofit.Builder()
                    .baseUrl("https://portal.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.b())
                    .build();
        }
        return retrofit;
    }

}
