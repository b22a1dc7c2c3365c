/*
 * Declares the Retrofit endpoints of the mobile backend: every method targets mobile.php and picks
 * the server action through the fixed request query value. Arguments go out as a request body
 * (@Body), form fields (@FormUrlEncoded), extra query parameters or a multipart part. Several
 * methods share one action and differ only in what they send, so the server tells them apart by
 * the payload. All methods but one return a Call that the caller must execute or enqueue;
 * addImouCam returns an Observable that runs only when subscribed.
 */
package ru.sytator.mobile.sytator.api;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import ru.sytator.mobile.sytator.api.pojo.AddDeviceResponse;
import ru.sytator.mobile.sytator.api.pojo.CardAddResponse;
import ru.sytator.mobile.sytator.api.pojo.CardListResponse;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.DevGetTvVisibleResponse;
import ru.sytator.mobile.sytator.api.pojo.LoginRequest;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.api.pojo.ProfileResponse;
import ru.sytator.mobile.sytator.api.pojo.TransferStateRequest;
import ru.sytator.mobile.sytator.api.pojo.TransferStateResponse;
import ru.sytator.mobile.sytator.api.pojo.UserBalance;

public interface MobileAPI {

    @GET("mobile.php?request=profile")
    Call<ProfileResponse> getUserData();

    @GET("mobile.php?request=account")
    Call<UserBalance> getUserBalance();

    @POST("mobile.php?request=validator")
    Call<String> validateRegisteredData(@Body String body);

    @POST("mobile.php?request=reg")
    Call<String> createAccount(@Body Map<String, String> map);

    @POST("mobile.php?request=card_set_active")
    Call<String> cardSetActive(@Body String body);

    /**
     * Shares the get_auth_token action with the three token methods below; only the map contents
     * decide what the server does, and this reply is kept as a plain String rather than parsed
     * into LoginResponse.
     */
    @POST("mobile.php?request=get_auth_token")
    Call<String> getSmsForRecovery(@Body Map<String, String> map);

    @POST("mobile.php?request=recovery_password")
    Call<String> passwordRecovery(@Body Map<String, String> map);

    // возвращает access_token и refresh_token
    @POST("mobile.php?request=get_auth_token")
    Call<LoginResponse> getAuthTokenBySms(@Body Map<String, String> map);

    // возвращает access_token и refresh_token
    @FormUrlEncoded
    @POST("mobile.php?request=get_auth_token")
    Call<LoginResponse> refreshAuthToken(@Field("refresh_token") String refreshToken);

    // возвращает access_token и refresh_token
    @POST("mobile.php?request=get_auth_token")
    Call<LoginResponse> getAuthToken(@Body LoginRequest request);

    @GET("mobile.php?request=confirm_license")
    Call<String> requestConfirm();

    @GET("mobile.php?request=dev_get_tv_visible")
    Call<DevGetTvVisibleResponse> getTvVisible();

    /**
     * dev_edit is a partial update shared with editCloudSync, editDeviceName and the two scheduler
     * setters; each sends devcode plus only the fields it changes.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=dev_edit")
    Call<String> editTvVisible(@Field("devcode") String macAdress, @Field("tv_visible") String tvVisible);

    @GET("mobile.php?request=dev_and_groups")
    Call<DevAndGroupsResponse> getDevAndGroups();

    /**
     * Every value, including start and duration, goes as a string form field, so the caller
     * decides their units and formatting.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=favorites_add")
    Call<String> addAlertToBookmark(@Field("devcode") String macAddress, @Field("start") String timeStart, @Field("duration") String duration, @Field("name") String bookmarkName);

    @POST("mobile.php?request=attention_remove_array")
    Call<String> deleteEventFromCamera(@Body String body);

    // список регионов
    @GET("mobile.php?request=ip_region")
    Call<String> getRegions();

    @FormUrlEncoded
    @POST("mobile.php?request=feedback")
    Call<String> sendAppFeedback(@Field("feedback") String appFeedback);

    /**
     * The os=android pair is fixed in the path while token and huawei go in the form body; the
     * huawei flag is a String, so its exact text is up to the caller.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=editDeviceToken&os=android")
    Call<String> editDeviceToken(@Field("token") String deviceToken, @Field("huawei") String isHuaweiDevice);

    @FormUrlEncoded
    @POST("mobile.php?request=dev_del")
    Call<String> deleteDevice(@Field("devcode") String macAdress);

    /**
     * Mixes a query parameter with a multipart body: devcode is appended to the URL, and the
     * single part carries the image, so the caller must build that part with its own name and
     * media type.
     */
    @Multipart
    @POST("mobile.php?request=image_load")
    Call<String> loadCameraPackShot(@Query("devcode") String devcode, //формат ffffffffffffff
                                      @Part MultipartBody.Part file); //байт массив изображения jpeg

    @FormUrlEncoded
    @POST("mobile.php?request=image_delete")
    Call<String> deleteCameraPackShot(@Field("devcode") String devcode); //формат ffffffffffffff

    /**
     * Both transfer methods parse the same response type, so the reply to setTransferState can be
     * handled like a getTransferState result.
     */
    @GET("mobile.php?request=transfer_get_state")
    Call<TransferStateResponse> getTransferState();

    @POST("mobile.php?request=transfer_set_state")
    Call<TransferStateResponse> setTransferState(@Body TransferStateRequest request);

    /**
     * The path already has a query, so Retrofit appends devcode after it: devcode X yields
     * mobile.php?request=dev_info&cloud_sync&devcode=X, where cloud_sync has no value.
     */
    @POST("mobile.php?request=dev_info&cloud_sync")
    Call<String> getCloudSyncInfo(@Query("devcode") String deviceCode);

    /**
     * The int state is sent as its decimal text, so 1 becomes cloud_sync=1.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=dev_edit")
    Call<String> editCloudSync(@Field("devcode") String macAddress, @Field("cloud_sync") int state);

    /**
     * The request is made on subscription, and serial, login and password all travel as URL query
     * parameters.
     */
    @GET("mobile.php?request=add_dev_by_sn")
    Observable<AddDeviceResponse> addImouCam(@Query("serial") String serialNumber, @Query("login") String login, @Query("password") String password);

    @GET("mobile.php?request=deleteDeviceToken")
    Call<String> deleteDeviceToken(@Query("token") String token);

    //запрос на новую карту с привязкой
    @GET("mobile.php?request=card_add")
    Call<CardAddResponse> cardAdd();

    @GET("mobile.php?request=card_list")
    Call<CardListResponse> getCardList();

    //удаление карты
    @POST("mobile.php?request=card_remove")
    Call<String> cardRemove(@Body String body);

    // Попытка погасить долг
    @POST("mobile.php?request=card_pay_debt")
    Call<String> cardPayDebt();

    // подключение пробного тарифа
    @FormUrlEncoded
    @POST("mobile.php?request=connect_trial")
    Call<String> connectTrial(@Field("devcode") String deviceCode);

    // Редактирование данных юзера.
    @POST("mobile.php?request=profile_edit")
    Call<String> editUserData(@Body Map<String, Object> map);

    // редактируем имя/часовой пояс камеры
    @FormUrlEncoded
    @POST("mobile.php?request=dev_edit")
    Call<String> editDeviceName(@Field("devcode") String macAdress, @Field("name") String newName, @Field("timezone") String timeZone);

    // удаление аккаунта
    @FormUrlEncoded
    @POST("mobile.php?request=account_deletion")
    Call<String> deleteAccount(@Field("ad_type") String automatically_or_manually);

    // проверка возможности удаления аккаунта
    @FormUrlEncoded
    @POST("mobile.php?request=account_deletion")
    Call<String> checkBeforeDeleteAccount(@Field("ad_type") String automatically_or_manually);

    /**
     * Same appending as getCloudSyncInfo: both value-less keys stay in the URL and devcode is
     * added last.
     */
    @POST("mobile.php?request=dev_info&enable_scheduler_alarm&time_scheduler_alarm")
    Call<String> getCameraSchedulerInfo(@Query("devcode") String deviceCode);

    /**
     * Each scheduler setter sends a single setting, so enabling the schedule and setting its time
     * are two separate requests.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=dev_edit")
    Call<String> setCameraSchedulerEnable(@Field("devcode") String deviceCode, @Field("enable_scheduler_alarm") String enable);

    @FormUrlEncoded
    @POST("mobile.php?request=dev_edit")
    Call<String> setCameraScheduler(@Field("devcode") String deviceCode, @Field("time_scheduler_alarm") String timeAlarm);

    @FormUrlEncoded
    @POST("mobile.php?request=poll_installment")
    Call<String> requestPollInstallment(@Field("devcode") String deviceCode);

    // проверка серийного номера камеры
    @FormUrlEncoded
    @POST("mobile.php?request=check_cam")
    Call<String> checkCamSerial(@Field("serial") String serialNumber);

    // Устанавливаем tricolor_id_v2 для пользователя
    @GET("mobile.php?request=profile_set_tri_v2")
    Call<String> setTricolorId(@Query("tricolor_id_v2") String tricolorIdV2);
}
