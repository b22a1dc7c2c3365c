/*
 * Declares the Retrofit interface behind the service calls. Retrofit builds the implementation at
 * runtime from the annotations: each method becomes a GET on the base URL with its arguments sent
 * as query parameters. Methods that return Call send nothing until execute or enqueue is called,
 * and each Call runs only once. Methods that return Observable send the request when subscribed,
 * which works only if the Retrofit was built with an RxJava2 call adapter.
 * SytatorRetrofitServiceKotlin registers no such adapter and calls only getAlarmsTime.
 */
package ru.sytator.mobile.sytator.api;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.sytator.mobile.sytator.api.pojo.AlarmResponse;
import ru.sytator.mobile.sytator.api.pojo.AlarmTimeResponse;
import ru.sytator.mobile.sytator.api.pojo.GetCloudInfoResponse;

/**
 * Service information API (not CGI), created by SytatorRetrofitService against
 * ClientBuildConfig.getServiceBaseUrl() (default https://api.camservice.example/,
 * or <sytator.server>service/ when the property is set). All calls are GET with query parameters:
 *
 *   stream/server_ip?devcode=D                       -> text/plain: stream server address of the camera
 *   stream/archive_url?devcode=D&begin=S&duration=N  -> text/plain: protocol-relative archive URL
 *                                                       ("//host/..."; the caller prefixes "https:").
 *                                                       begin in seconds (UTC), duration in seconds
 *   stream/rtmp_url?devcode=D                        -> text/plain: live stream base (the caller
 *                                                       appends "/" + devcode)
 *   alarms?devcode=D&from=S&to=S                     -> JSON AlarmResponse; from/to in seconds,
 *                                                       keys of alarmExternalV2 in nanoseconds
 *   cloud/info?device=SERIAL                         -> JSON GetCloudInfoResponse ({"status":1} when
 *                                                       the camera is seen in the cloud)
 *   cloud/id?device=DEVCODE                          -> text/plain: cloud id of the camera
 *   cloud/server_ip?cloud_id=ID                      -> text/plain: cloud server IP for that cloud id
 *   alarms/time?devcode=D                            -> JSON AlarmTimeResponse (hours with events,
 *                                                       used by SytatorRetrofitServiceKotlin)
 *
 * Alert thumbnails (Alert.getThumbUrl / getThumbUrlForFakeAlert, loaded by Picasso) are images on
 * the same base:
 *   thumb?devcode=D&time=S                           -> image/jpeg: frame at S (epoch seconds)
 *   thumb/poster?devcode=D                           -> image/jpeg: the camera's poster (fake alerts)
 */
public interface ServiceAPI {

    @GET("stream/server_ip")
    Call<String> getServerIP(@Query("devcode") String devcode);

    /**
     * begin is a long and duration an int, so a window such as begin=600, duration=60 asks for one
     * minute of archive from second 600.
     */
    @GET("stream/archive_url")
    Call<String> getArchiveURL(@Query("devcode") String devcode, @Query("begin") long begin, @Query("duration") int duration);

    @GET("stream/rtmp_url")
    Call<String> getRTMPUrl(@Query("devcode") String devcode);

    /**
     * from and to are seconds while the answer's keys are nanoseconds, so from=100 matches keys
     * starting at 100000000000.
     */
    @GET("alarms")
    Call<AlarmResponse> getAlarms(@Query("devcode") String devcode, @Query("from") long from, @Query("to") long to);

    /**
     * This is the same request as getAlarms, returned as an Observable for Rx chains instead of a
     * Call.
     */
    @GET("alarms")
    Observable<AlarmResponse> getAlarmsObservable(@Query("devcode") String devcode, @Query("from") long from, @Query("to") long to);

    /**
     * This call takes the device serial, whereas getCloudIdRx takes the devcode under the same
     * query name.
     */
    @GET("cloud/info")
    Observable<GetCloudInfoResponse> getCloudInfo(@Query("device") String deviceFkey);

    @GET("cloud/id")
    Observable<String> getCloudIdRx(@Query("device") String deviceFkey);

    /**
     * The cloud id argument is the text returned by getCloudIdRx, so the two calls run in that
     * order.
     */
    @GET("cloud/server_ip")
    Observable<String> getCloudServerIpRx(@Query("cloud_id") String cloudId);

    @GET("alarms/time")
    Call<AlarmTimeResponse> getAlarmsTime(@Query("devcode") String devcode);
}
