package ru.sytator.mobile.sytator.api;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Сервис работы с Retrofit для HTTP-интерфейса самой камеры (CGI), по адресу камеры из
 * CameraInfo.getUrl(). Credentials in that URL (http://login:pass@host/...) go as HTTP Basic auth.
 * Call callbacks run on the main thread; Observables subscribe on the io scheduler.
 */
public class CameraControlRetrofitService {

    private static final Map<String, CameraControlAPI> apis = new HashMap<>();

    private static OkHttpClient httpClient;

    private CameraControlRetrofitService() {
    }

    /**
     * One API per camera URL, built on first use.
     */
    public static synchronized CameraControlAPI getApi(String cameraUrl) {
        String baseUrl = cameraUrl.endsWith("/") ? cameraUrl : cameraUrl + "/";
        CameraControlAPI api = apis.get(baseUrl);
        if (api == null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(getHttpClient())
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build();
            api = retrofit.create(CameraControlAPI.class);
            apis.put(baseUrl, api);
        }
        return api;
    }

    private static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        HttpUrl url = request.url();
                        if (!url.username().isEmpty() && request.header("Authorization") == null) {
                            request = request.newBuilder()
                                    .header("Authorization", Credentials.basic(url.username(), url.password()))
                                    .build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
        }
        return httpClient;
    }
}
