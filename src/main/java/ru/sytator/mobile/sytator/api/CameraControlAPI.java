package ru.sytator.mobile.sytator.api;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The camera's own HTTP config interface (Dahua-style CGI), created by
 * CameraControlRetrofitService.getApi(cameraUrl) against the camera URL from CameraInfo.getUrl().
 * Paths are relative to that URL; every call is a GET and every reply is plain text.
 *
 *   cgi-bin/magicBox.cgi?action=getSoftwareVersion
 *       -> "version=<number>,build:<yyyy-M-d>\r\n"
 *   cgi-bin/configManager.cgi?action=getConfig&name=<Name>
 *       -> one "table.<Name>[...]...=<value>" line per setting, e.g.
 *          table.MotionDetect[0].Enable=true
 *          table.MotionDetect[0].EventHandler.VoiceEnable=false
 *          table.MotionDetect[0].MotionDetectWindow[0].Sensitive=60
 *          table.MotionDetect[0].MotionDetectWindow[0].Region[0..17]=<row bit mask>
 *          table.SmartMotionDetect[0].Enable=true
 *          table.SmartMotionDetect[0].ObjectTypes.Human=true
 *          table.VideoColor[0][0].Brightness|Contrast|Saturation|Hue|Gamma=<0..100>
 *          table.VideoInOptions[0].DayNightColor=<0 day|1 auto|2 night>
 *          table.VideoInOptions[0].Flip=<true|false>
 *   cgi-bin/configManager.cgi?action=setConfig&<Key>=<value>[&<Key>=<value>...]
 *       -> "OK" ; keys are the table names above without the "table." prefix
 *          (e.g. MotionDetect[0].Enable=true). Query names travel URL-encoded ('[' as %5B).
 *
 * Credentials given in the camera URL (http://login:pass@host/...) are sent as HTTP Basic auth.
 */
public interface CameraControlAPI {

    @GET("cgi-bin/magicBox.cgi?action=getSoftwareVersion")
    Call<String> requestGetFirmware();

    @GET("cgi-bin/magicBox.cgi?action=getSoftwareVersion")
    Observable<String> requestGetFirmwareRx();

    @GET("cgi-bin/configManager.cgi?action=getConfig")
    Call<String> requestGetConfigByName(@Query("name") String name);

    // детекция движения вкл/выкл
    @GET("cgi-bin/configManager.cgi?action=setConfig")
    Call<String> setCameraMotion(@Query("MotionDetect[0].Enable") boolean enable);

    // тревожная сирена при движении вкл/выкл
    @GET("cgi-bin/configManager.cgi?action=setConfig")
    Call<String> setCameraAlarmMotionEnable(@Query("MotionDetect[0].EventHandler.VoiceEnable") boolean enable);

    // детекция людей: умная детекция и тип объекта "человек"
    @GET("cgi-bin/configManager.cgi?action=setConfig")
    Call<String> setCameraHumanDetect(@Query("SmartMotionDetect[0].Enable") boolean smartEnable,
                                      @Query("SmartMotionDetect[0].ObjectTypes.Human") boolean humanEnable);

    @GET("cgi-bin/configManager.cgi?action=setConfig")
    Call<String> setMotionSensitive(@Query("MotionDetect[0].MotionDetectWindow[0].Sensitive") int sensitive);

    @GET("cgi-bin/configManager.cgi?action=setConfig")
    Call<String> setAudioSensitive(@Query("AudioDetect[0].MutationThreshold") int sensitive);

    // 18 строк сетки зоны детекции, каждая - битовая маска столбцов
    @GET("cgi-bin/configManager.cgi?action=setConfig")
    Call<String> setCameraMotionArea(@Query("MotionDetect[0].MotionDetectWindow[0].Region[0]") long region0,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[1]") long region1,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[2]") long region2,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[3]") long region3,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[4]") long region4,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[5]") long region5,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[6]") long region6,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[7]") long region7,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[8]") long region8,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[9]") long region9,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[10]") long region10,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[11]") long region11,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[12]") long region12,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[13]") long region13,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[14]") long region14,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[15]") long region15,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[16]") long region16,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[17]") long region17);

    @GET("cgi-bin/configManager.cgi?action=setConfig")
    Call<String> requestToChangeVideoColor(@Query("VideoColor[0][0].Brightness") int bright,
                                           @Query("VideoColor[0][0].Contrast") int contrast,
                                           @Query("VideoColor[0][0].Saturation") int saturation,
                                           @Query("VideoColor[0][0].Hue") int hue,
                                           @Query("VideoColor[0][0].Gamma") int gamma);

    // поворот на 180: отражение по вертикали и по горизонтали
    @GET("cgi-bin/configManager.cgi?action=setConfig")
    Call<String> requestToFlipVertically(@Query("VideoInOptions[0].Flip") boolean flip,
                                         @Query("VideoInOptions[0].Mirror") boolean mirror);

    // 0 - день, 1 - авто, 2 - ночь
    @GET("cgi-bin/configManager.cgi?action=setConfig")
    Call<String> requestToDayNightMode(@Query("VideoInOptions[0].DayNightColor") int mode);

    @GET("cgi-bin/configManager.cgi?action=setConfig")
    Call<String> setCameraAudioDetect(@Query("AudioDetect[0].Enable") boolean enable);

    // lines list.info[0].State=..., list.info[0].Detail[0].TotalBytes=..., ...UsedBytes=...
    @GET("cgi-bin/storageDevice.cgi?action=getDeviceAllInfo")
    Call<String> requestGetStorageInfo();
}
