package ru.sytator.mobile.sytator.api;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import ru.sytator.mobile.sytator.api.pojo.AvailableFirmwaresResponse;
import ru.sytator.mobile.sytator.api.pojo.FlashFirmwareResponse;
import ru.sytator.mobile.sytator.api.pojo.FlashRequest;

/**
 * Firmware service, built by BaseSettingsCameraFragment against ClientBuildConfig.getFirmwareBaseUrl()
 * (default http://firmware-service.example/demo/, or <sytator.server>firmware/). JSON only (Gson).
 *
 *   GET  firmwares -> {"message": {"bullet": [{"name": "...", "date": "yyMMdd"}, ...],
 *                                  "home":   [{"name": "...", "date": "yyMMdd"}, ...]}}
 *   POST flash     <- {"firmware": name, "login": ..., "password": ..., "serial": ...}
 *                  -> {"status": 1, "message": "..."}   (status 0: failed, message says why)
 */
public interface CameraFirmwareAPI {

    @GET("firmwares")
    Observable<AvailableFirmwaresResponse> getAvailableFirmwaresResponseRx();

    @POST("flash")
    Call<FlashFirmwareResponse> flash(@Body FlashRequest request);
}
