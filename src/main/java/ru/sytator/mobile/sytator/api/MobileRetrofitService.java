package ru.sytator.mobile.sytator.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.api.pojo.AddDeviceResponse;
import ru.sytator.mobile.sytator.api.pojo.CardAddResponse;
import ru.sytator.mobile.sytator.api.pojo.CardListResponse;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.DevGetTvVisibleResponse;
import ru.sytator.mobile.sytator.api.pojo.LoginRequest;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.api.pojo.TransferStateRequest;
import ru.sytator.mobile.sytator.api.pojo.TransferStateResponse;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Сервис работы с Retrofit для мобильного API (mobile.php?request=...).
 *
 * Base URL: ClientBuildConfig.getMobileBaseUrl(). Every request carries the current access token as
 * the HTTP header "Authorization: <token>" (no scheme prefix); without a token the header is left
 * out. The demo token "DEMO_AUTH_TOKEN_PLACEHOLDER" is sent the same way and opens the demo account.
 *
 * Callbacks run on the main thread. A 2xx answer is SUCCESS with the body; any other answer is
 * ERROR with the raw error body (the callers parse it as JSON, e.g. {"code":400,"message":"..."}),
 * and a network failure is ERROR with the exception message.
 *
 * get_auth_token bodies: password login {"login","password"} (LoginRequest, JSON); SMS for
 * recovery {"codelogin"}; SMS login {"codelogin","confirmationCode"}; refresh: form field
 * refresh_token. Token answers are LoginResponse JSON {"access_token","refresh_token","expire"
 * (epoch seconds),"uid"}. Registration: "reg" with {"phone","password"} sends the SMS and answers
 * {"code_len": n}; "reg" again with "confirmationCode" added creates the account.
 *
 * Two answers carry more than an error:
 * - transfer_get_state / transfer_set_state: a non-2xx answer whose body is a transfer state JSON
 *   with a non-empty "error" still reaches onSuccess, and onSuccess always gets the HTTP status
 *   code as its String (SetPasswordFragment tests it against "428").
 * - get_auth_token: a non-2xx answer whose body is a transfer state JSON with "state":7 (the
 *   account has been moved to the new service) reaches onTransferCompleted(state, its "error" text).
 */
public class MobileRetrofitService {

    private static final String TAG = "MobileRetrofitService";

    /**
     * The token LoginFragmentMain sets for "watch demo".
     */
    private static final String DEMO_AUTH_TOKEN = "DEMO_AUTH_TOKEN_PLACEHOLDER";

    /**
     * Transfer state of an account that has already been moved to the new service.
     */
    private static final int TRANSFER_STATE_COMPLETED = 7;

    private static MobileRetrofitService mobileRetrofitService;

    private MobileAPI mobileAPI;
    private String mobileApiBaseUrl;

    private volatile String authToken;
    private volatile String refreshToken;

    public static synchronized MobileRetrofitService getInstance() {
        if (mobileRetrofitService == null) {
            mobileRetrofitService = new MobileRetrofitService();
        }
        return mobileRetrofitService;
    }

    private MobileRetrofitService() {
    }

    /**
     * Колбэки ответов сервиса
     */
    public interface OnMobileRestHandler {

        interface OnStringCallback {
            void onCallback(RestState state, String response);
        }

        interface OnTransferStateCallback {
            /**
             * @param httpCode HTTP status code of the answer, e.g. "200" or "428"
             */
            void onSuccess(TransferStateResponse response, String httpCode);

            void onError(String error);
        }

        interface OnGetCardListCallback {
            void onCallback(CardListResponse response);

            void onError(String error);
        }

        interface OnCardAddCallback {
            void onCallback(CardAddResponse response);

            void onError(String error);
        }

        interface OnGetAuthTokenListener {
            void onGetAuthTokenCallback(RestState state, LoginResponse loginResponse);

            /**
             * The account has been moved to the new service. Listeners that do not show the
             * transfer sheet get a plain error instead.
             */
            default void onTransferCompleted(TransferStateResponse state, String message) {
                onGetAuthTokenCallback(RestState.ERROR, null);
            }
        }

        interface OnGetRefreshAuthTokenListener {
            void onGetRefreshAuthTokenCallback(RestState state, LoginResponse loginResponse);

            /**
             * The account has been moved to the new service. Listeners that do not show the
             * transfer sheet get a plain error instead.
             */
            default void onTransferCompleted(TransferStateResponse state, String message) {
                onGetRefreshAuthTokenCallback(RestState.ERROR, null);
            }
        }

        interface OnGetAuthTokenBySmsListener {
            void onSuccess(LoginResponse loginResponse);

            void onError(String error);
        }

        interface OnDevAndGroupsCallback {
            void onSuccess(RestState state, DevAndGroupsResponse response);

            void onError(String error);
        }

        interface OnAddToBookmarkCallback {
            void onSuccess(RestState state, String response);

            void onError(String error);
        }

        interface OnTvVisibleResponseCallback {
            void onSuccess(List<DevGetTvVisibleResponse.FinalMessageItem> cameras);

            void onError(String error);
        }

        interface OnSendTvVisibleResponseCallback {
            void onSuccess(String response);

            void onError(String error);
        }

        interface OnPushTokenRegistered {
            void onPushTokenRegistered(RestState state, String response);
        }

        interface OnPushTokenDeleted {
            void onPushTokenDeleted(RestState state, String response);
        }
    }

    /**
     * Built on first use, and again when the base URL setting changes.
     */
    private synchronized MobileAPI getApi() {
        String baseUrl = ClientBuildConfig.getMobileBaseUrl();
        if (mobileAPI == null || !baseUrl.equals(mobileApiBaseUrl)) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        String token = authToken;
                        if (token != null && !token.isEmpty()) {
                            request = request.newBuilder().header("Authorization", token).build();
                        }
                        return chain.proceed(request);
                    })
                    .build();

            // Callbacks go to the main thread, as Retrofit does by default on a device.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            // Scalars must stay ahead of Gson so that String results are the raw body.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(httpClient)
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            mobileAPI = retrofit.create(MobileAPI.class);
            mobileApiBaseUrl = baseUrl;
        }
        return mobileAPI;
    }

    // ---------------------------------------------------------------------------------------
    // Session

    public boolean isAuth() {
        return authToken != null && !authToken.isEmpty();
    }

    public boolean isDemo() {
        return DEMO_AUTH_TOKEN.equals(authToken);
    }

    /**
     * Id of the signed-in user, as the last login response gave it (kept in preferences, so it
     * survives a PIN or fingerprint unlock). 0 when unknown.
     */
    public int getUid() {
        return PreferencesController.getInstance().getUserID();
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void removeAuthToken() {
        this.authToken = null;
        this.refreshToken = null;
    }

    private void onLoginResponse(LoginResponse loginResponse) {
        if (loginResponse.uid != 0) {
            PreferencesController.getInstance().saveUserID(loginResponse.uid);
        }
        if (loginResponse.refreshToken != null) {
            refreshToken = loginResponse.refreshToken;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Authorisation and registration

    public void requestConfirm(OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().requestConfirm(), callback);
    }

    public void validateRegisteredData(String json, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().validateRegisteredData(json), callback);
    }

    public void createAccount(Map<String, String> data, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().createAccount(data), callback);
    }

    /**
     * SMS code for registration: the "reg" request with phone and password but without
     * confirmationCode. The answer holds "code_len". createAccount then sends the same map with
     * the code.
     */
    public void getSms(Map<String, String> data, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().createAccount(data), callback);
    }

    /**
     * SMS code for password recovery: get_auth_token with {"codelogin": phone}.
     */
    public void getSmsForRecovery(HashMap<String, String> data, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().getSmsForRecovery(data), callback);
    }

    /**
     * get_auth_token with {"codelogin": phone, "confirmationCode": code}.
     */
    public void getAuthTokenBySms(Map<String, String> data, OnMobileRestHandler.OnGetAuthTokenBySmsListener listener) {
        getApi().getAuthTokenBySms(data).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse loginResponse = response.body();
                if (response.isSuccessful() && loginResponse != null) {
                    onLoginResponse(loginResponse);
                    listener.onSuccess(loginResponse);
                } else {
                    listener.onError(errorText(response));
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    public void getAuthToken(String phone, String password, OnMobileRestHandler.OnGetAuthTokenListener listener) {
        getApi().getAuthToken(new LoginRequest(phone, password)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse loginResponse = response.body();
                if (response.isSuccessful() && loginResponse != null) {
                    onLoginResponse(loginResponse);
                    listener.onGetAuthTokenCallback(RestState.SUCCESS, loginResponse);
                    return;
                }
                TransferStateResponse transferState = completedTransfer(errorText(response));
                if (transferState != null) {
                    listener.onTransferCompleted(transferState, transferState.getError());
                } else {
                    listener.onGetAuthTokenCallback(RestState.ERROR, null);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                listener.onGetAuthTokenCallback(RestState.ERROR, null);
            }
        });
    }

    /**
     * Exchanges the refresh token set by setRefreshToken for new tokens; on success both are in
     * use for the following requests.
     */
    public void refreshAuthToken(OnMobileRestHandler.OnGetRefreshAuthTokenListener listener) {
        getApi().refreshAuthToken(refreshToken).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse loginResponse = response.body();
                if (response.isSuccessful() && loginResponse != null) {
                    onLoginResponse(loginResponse);
                    authToken = loginResponse.accessToken;
                    listener.onGetRefreshAuthTokenCallback(RestState.SUCCESS, loginResponse);
                    return;
                }
                TransferStateResponse transferState = completedTransfer(errorText(response));
                if (transferState != null) {
                    listener.onTransferCompleted(transferState, transferState.getError());
                } else {
                    listener.onGetRefreshAuthTokenCallback(RestState.ERROR, null);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                listener.onGetRefreshAuthTokenCallback(RestState.ERROR, null);
            }
        });
    }

    public void editUserData(Map<String, Object> data, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().editUserData(data), callback);
    }

    public void setTricolorId(String tricolorId, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().setTricolorId(tricolorId), callback);
    }

    public void sendAppFeedback(String feedback, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().sendAppFeedback(feedback), callback);
    }

    // ---------------------------------------------------------------------------------------
    // Push tokens

    /**
     * @param deviceType "Firebase" or "Huawei"; sent as huawei = "1" / "0"
     */
    public void editPushNotificationToken(String token, String deviceType, OnMobileRestHandler.OnPushTokenRegistered callback) {
        String isHuawei = "Huawei".equalsIgnoreCase(deviceType) ? "1" : "0";
        enqueueString(getApi().editDeviceToken(token, isHuawei), callback::onPushTokenRegistered);
    }

    public void deleteDeviceToken(String token, OnMobileRestHandler.OnPushTokenDeleted callback) {
        enqueueString(getApi().deleteDeviceToken(token), callback::onPushTokenDeleted);
    }

    // ---------------------------------------------------------------------------------------
    // Devices

    public void getDevAndGroups(OnMobileRestHandler.OnDevAndGroupsCallback callback) {
        getApi().getDevAndGroups().enqueue(new Callback<DevAndGroupsResponse>() {
            @Override
            public void onResponse(Call<DevAndGroupsResponse> call, Response<DevAndGroupsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(RestState.SUCCESS, response.body());
                } else {
                    callback.onError(errorText(response));
                }
            }

            @Override
            public void onFailure(Call<DevAndGroupsResponse> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    public void getTvVisible(OnMobileRestHandler.OnTvVisibleResponseCallback callback) {
        getApi().getTvVisible().enqueue(new Callback<DevGetTvVisibleResponse>() {
            @Override
            public void onResponse(Call<DevGetTvVisibleResponse> call, Response<DevGetTvVisibleResponse> response) {
                DevGetTvVisibleResponse body = response.body();
                if (response.isSuccessful() && body != null) {
                    callback.onSuccess(body.message != null ? body.message : new ArrayList<>());
                } else {
                    callback.onError(errorText(response));
                }
            }

            @Override
            public void onFailure(Call<DevGetTvVisibleResponse> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    public void editTvVisible(String devcode, String tvVisible, OnMobileRestHandler.OnSendTvVisibleResponseCallback callback) {
        enqueueString(getApi().editTvVisible(devcode, tvVisible), (state, response) -> {
            if (state == RestState.SUCCESS) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
        });
    }

    public void editDeviceName(String devcode, String name, String timezone, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().editDeviceName(devcode, name, timezone), callback);
    }

    public void deleteDevice(String devcode, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().deleteDevice(devcode), callback);
    }

    public void loadCustomCameraPackShot(String devcode, MultipartBody.Part poster, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().loadCameraPackShot(devcode, poster), callback);
    }

    public void deleteCustomCameraPackShot(String devcode, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().deleteCameraPackShot(devcode), callback);
    }

    public void checkCameraSerial(String serial, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().checkCamSerial(serial), callback);
    }

    /**
     * Runs the request on the subscribing thread.
     */
    public Observable<AddDeviceResponse> addImouCam(String serial, String login, String password) {
        return getApi().addImouCam(serial, login, password);
    }

    public void getSchedulerInfo(String devcode, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().getCameraSchedulerInfo(devcode), callback);
    }

    public void setSchedulerEnable(String devcode, String enable, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().setCameraSchedulerEnable(devcode, enable), callback);
    }

    public void setScheduler(String devcode, String scheduler, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().setCameraScheduler(devcode, scheduler), callback);
    }

    // ---------------------------------------------------------------------------------------
    // Events

    public void addAlertToBookmark(String devcode, String start, String duration, String name, OnMobileRestHandler.OnAddToBookmarkCallback callback) {
        enqueueString(getApi().addAlertToBookmark(devcode, start, duration, name), (state, response) -> {
            if (state == RestState.SUCCESS) {
                callback.onSuccess(state, response);
            } else {
                callback.onError(response);
            }
        });
    }

    public void deleteEventFromCamera(String json, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().deleteEventFromCamera(json), callback);
    }

    // ---------------------------------------------------------------------------------------
    // Service transfer

    public void getTransferState(OnMobileRestHandler.OnTransferStateCallback callback) {
        enqueueTransferState(getApi().getTransferState(), callback);
    }

    public void setTransferState(TransferStateRequest request, OnMobileRestHandler.OnTransferStateCallback callback) {
        enqueueTransferState(getApi().setTransferState(request), callback);
    }

    private void enqueueTransferState(Call<TransferStateResponse> call, OnMobileRestHandler.OnTransferStateCallback callback) {
        call.enqueue(new Callback<TransferStateResponse>() {
            @Override
            public void onResponse(Call<TransferStateResponse> call, Response<TransferStateResponse> response) {
                String httpCode = String.valueOf(response.code());
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body(), httpCode);
                    return;
                }
                String errorBody = errorText(response);
                TransferStateResponse errorState = parseTransferState(errorBody);
                if (errorState != null && errorState.getError() != null && !errorState.getError().isEmpty()) {
                    callback.onSuccess(errorState, httpCode);
                } else {
                    callback.onError(errorBody);
                }
            }

            @Override
            public void onFailure(Call<TransferStateResponse> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Cards, trial, installments

    public void cardAdd(OnMobileRestHandler.OnCardAddCallback callback) {
        getApi().cardAdd().enqueue(new Callback<CardAddResponse>() {
            @Override
            public void onResponse(Call<CardAddResponse> call, Response<CardAddResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onCallback(response.body());
                } else {
                    callback.onError(errorText(response));
                }
            }

            @Override
            public void onFailure(Call<CardAddResponse> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    public void getCardList(OnMobileRestHandler.OnGetCardListCallback callback) {
        getApi().getCardList().enqueue(new Callback<CardListResponse>() {
            @Override
            public void onResponse(Call<CardListResponse> call, Response<CardListResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onCallback(response.body());
                } else {
                    callback.onError(errorText(response));
                }
            }

            @Override
            public void onFailure(Call<CardListResponse> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    public void cardRemove(String json, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().cardRemove(json), callback);
    }

    public void cardSetActive(String json, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().cardSetActive(json), callback);
    }

    public void cardPayDebt(OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().cardPayDebt(), callback);
    }

    public void connectTrial(String devcode, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().connectTrial(devcode), callback);
    }

    public void requestPollInstallment(String devcode, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getApi().requestPollInstallment(devcode), callback);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private void enqueueString(Call<String> call, OnMobileRestHandler.OnStringCallback callback) {
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    String body = response.body();
                    callback.onCallback(RestState.SUCCESS, body != null ? body : "");
                } else {
                    callback.onCallback(RestState.ERROR, errorText(response));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callback.onCallback(RestState.ERROR, t.getMessage());
            }
        });
    }

    /**
     * The error body of a non-2xx answer, or its status line when there is none.
     */
    private static String errorText(Response<?> response) {
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                String text = errorBody.string();
                if (!text.isEmpty()) {
                    return text;
                }
            } catch (IOException e) {
                Log.e(TAG, "Error reading error body", e);
            }
        }
        return response.code() + " " + response.message();
    }

    private static TransferStateResponse parseTransferState(String text) {
        if (text == null || !text.trim().startsWith("{")) {
            return null;
        }
        try {
            return new Gson().fromJson(text, TransferStateResponse.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * The transfer state carried by a refused login, when the account has been moved.
     */
    private static TransferStateResponse completedTransfer(String errorBody) {
        TransferStateResponse state = parseTransferState(errorBody);
        if (state != null && state.getState() == TRANSFER_STATE_COMPLETED) {
            return state;
        }
        return null;
    }
}
