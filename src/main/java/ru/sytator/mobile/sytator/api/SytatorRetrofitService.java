/*
 * Wraps a lazily built Retrofit client for the service endpoints of ServiceAPI and exposes them
 * either as callback methods or as Observables. The callback methods enqueue the request, turn a
 * successful body into a URL, adding a scheme or the devcode where needed, and report it as a
 * RestState and string pair. The Observable methods hand back the Retrofit stream unchanged. One
 * instance and one ServiceAPI proxy are kept in static fields and created on first use.
 */
package ru.sytator.mobile.sytator.api;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ru.sytator.mobile.sytator.api.pojo.AlarmResponse;
import ru.sytator.mobile.sytator.api.pojo.GetCloudInfoResponse;

/**
 * Сервис работы с Retrofit для получения сервисной информации (не CGI)
 */
public class SytatorRetrofitService {

    private static SytatorRetrofitService sytatorRetrofitService;
    private static ServiceAPI serviceAPI;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static SytatorRetrofitService getInstance() {
        if (sytatorRetrofitService == null) {
            sytatorRetrofitService = new SytatorRetrofitService();
        }
        return sytatorRetrofitService;
    }

    /**
     * Колбэки ответов сервиса
     */
    public interface SytatorServiceCallbacks {
        /**
         * In the three URL callbacks the string is the URL on success, null when the server
         * answered with an error status, and the exception message, which may itself be null, when
         * the request failed.
         */
        interface OnServerIP {
            void onServerIpCallback(RestState restState, String url);
        }
        interface OnArchiveUrl {
            void onArchiveUrlCallback(RestState restState, String url);
        }
        interface OnStreamUrl {
            void onStreamUrlCallback(RestState restState, String url);
        }
        interface OnAlarmsInRange {
            void onAlarmsCallback(AlarmResponse response);
        }
    }

    /**
     * Retrofit tries converters in order, so String responses are read raw by the scalars
     * converter and every other type falls to Gson; Observables subscribe on the io scheduler,
     * while Call methods use Retrofit's own adapter.
     */
    private ServiceAPI getServiceApi() {
        if (serviceAPI == null) {

            final RxJava2CallAdapterFactory rxAdapter = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ru.sytator.mobile.sytator.ClientBuildConfig.getServiceBaseUrl())
                    .addConverterFactory(ScalarsConverterFactory.create()) // get IP address in String
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(rxAdapter)
                    .build();
            serviceAPI = retrofit.create(ServiceAPI.class);
        }
        return serviceAPI;
    }

    public void getServerIp(String devcode, final SytatorServiceCallbacks.OnServerIP onServerIP) {
        Call<String> call = getServiceApi().getServerIP(devcode);
        // enqueue runs the request off the calling thread; on Android Retrofit delivers these
        // callbacks on the main thread.
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    String serverIp = response.body();
                    onServerIP.onServerIpCallback(RestState.SUCCESS, serverIp);
                } else {
                    onServerIP.onServerIpCallback(RestState.ERROR, null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                onServerIP.onServerIpCallback(RestState.ERROR, t.getMessage());
            }
        });
    }

    public void getArchiveStreamUrl(String devcode, long begin, int duration, final SytatorServiceCallbacks.OnArchiveUrl onArchiveInfo) {
        Call<String> call = getServiceApi().getArchiveURL(devcode, begin, duration);
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    String archiveStreamUrl = response.body();
                    onArchiveInfo.onArchiveUrlCallback(RestState.SUCCESS, "https:" + archiveStreamUrl);
                } else {
                    onArchiveInfo.onArchiveUrlCallback(RestState.ERROR, null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                onArchiveInfo.onArchiveUrlCallback(RestState.ERROR, t.getMessage());
            }
        });
    }

    public void getStreamUrl(final String devcode, final SytatorServiceCallbacks.OnStreamUrl streamUrlCallback) {
        Call<String> call = getServiceApi().getRTMPUrl(devcode);
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    String streamUrl = response.body();
                    // The devcode is appended as a final path segment: body s with devcode d gives
                    // s/d.
                    streamUrl += "/" + devcode;
                    streamUrlCallback.onStreamUrlCallback(RestState.SUCCESS, streamUrl);
                } else {
                    streamUrlCallback.onStreamUrlCallback(RestState.ERROR, null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                streamUrlCallback.onStreamUrlCallback(RestState.ERROR, t.getMessage());
            }
        });
    }

    public void getAlarmsInRange(String devcode, long from, long to, final SytatorServiceCallbacks.OnAlarmsInRange alarmsInRange) {
        Call<AlarmResponse> call = getServiceApi().getAlarms(devcode, from, to);
        call.enqueue(new Callback<AlarmResponse>() {
            @Override
            public void onResponse(Call<AlarmResponse> call, Response<AlarmResponse> response) {
                // Called for every HTTP response, including error statuses where body() is null,
                // so the callback must accept a null response.
                alarmsInRange.onAlarmsCallback(response.body());
            }

            @Override
            public void onFailure(Call<AlarmResponse> call, Throwable t) {
                // On a transport failure only a log line is written and the callback is never
                // invoked.
                Log.e("getAlarmsInRange", t.toString());
            }
        });
    }

    /**
     * Nothing runs until subscription; a non-2xx status reaches the subscriber's onError as an
     * HttpException.
     */
    public Observable<AlarmResponse> getAlarmsObservable(String devcode, long from, long to) {
        Observable<AlarmResponse> observable = getServiceApi().getAlarmsObservable(devcode, from, to);
        return observable;
    }

    // данные облачной камеры
    public Observable<GetCloudInfoResponse> getCloudInfo(String deviceFkey) {
        Observable<GetCloudInfoResponse> observableCloudInfo = getServiceApi().getCloudInfo(deviceFkey);
        return observableCloudInfo;
    }

    /**
     * Like the other Rx methods this only forwards the proxy's Observable, so scheduling and
     * errors behave as in getAlarmsObservable.
     */
    public Observable<String> getCloudIdRx(String deviceFkey) {
        Observable<String> observableCloudId = getServiceApi().getCloudIdRx(deviceFkey);
        return observableCloudId;
    }

    // ip сервера облачной камеры
    public Observable<String> getCloudServerIpRx(String deviceFkey) {
        Observable<String> observableCloudIp = getServiceApi().getCloudServerIpRx(deviceFkey);
        return observableCloudIp;
    }
}
