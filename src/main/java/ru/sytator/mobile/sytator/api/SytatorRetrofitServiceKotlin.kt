/*
 * Builds one Retrofit ServiceAPI client and asks it for the hours in which a camera has events.
 * getInstance creates the single object, and getAlarmsTime obtains the client through
 * getServiceApi before enqueuing the request. getServiceApi caches the client together with the
 * base URL it was built for. Replies are posted to the main Looper, so OnAlarmsTime methods run on
 * the UI thread.
 */
package ru.sytator.mobile.sytator.api

import android.os.Handler
import android.os.Looper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.sytator.mobile.sytator.ClientBuildConfig
import ru.sytator.mobile.sytator.api.pojo.AlarmTimeResponse

/**
 * Сервис получения сервисной информации для Kotlin-кода: часы с событиями камеры (alarms/time of
 * ServiceAPI). Callbacks run on the main thread.
 */
class SytatorRetrofitServiceKotlin private constructor() {

    interface SytatorServiceKotlinCallbacks {
        interface OnAlarmsTime {
            fun onAlarmsTime(alarmTimeResponse: AlarmTimeResponse?)
            fun onError()
        }
    }

    /**
     * These two fields are written together under the lock in getServiceApi. They record which
     * base URL the cached client targets.
     */
    private var serviceApi: ServiceAPI? = null
    private var serviceApiBaseUrl: String? = null

    /**
     * The method is synchronized so that two threads cannot build and store different clients at
     * once. If ClientBuildConfig.getServiceBaseUrl() returns a different URL than the stored one,
     * a new client replaces the old one. Otherwise the cached client is returned.
     */
    @Synchronized
    private fun getServiceApi(): ServiceAPI {
        val baseUrl = ClientBuildConfig.getServiceBaseUrl()
        val current = serviceApi
        if (current != null && baseUrl == serviceApiBaseUrl) {
            return current
        }
        // Retrofit hands each callback to this executor, which posts it to the main thread's
        // queue. This lets callers touch views directly.
        val mainHandler = Handler(Looper.getMainLooper())
        val api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .callbackExecutor { mainHandler.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ServiceAPI::class.java)
        serviceApi = api
        serviceApiBaseUrl = baseUrl
        return api
    }

    /**
     * A 2xx answer gives its body (null when empty); any other answer or a failure gives onError.
     */
    fun getAlarmsTime(devcode: String, callback: SytatorServiceKotlinCallbacks.OnAlarmsTime) {
        getServiceApi().getAlarmsTime(devcode).enqueue(object : Callback<AlarmTimeResponse> {
            override fun onResponse(call: Call<AlarmTimeResponse>, response: Response<AlarmTimeResponse>) {
                // isSuccessful covers codes 200 to 299. For example, a 404 goes to onError, while
                // a 204 with no body gives onAlarmsTime(null).
                if (response.isSuccessful) {
                    callback.onAlarmsTime(response.body())
                } else {
                    callback.onError()
                }
            }

            // Network errors, and bodies that Gson cannot parse, arrive here.
            override fun onFailure(call: Call<AlarmTimeResponse>, t: Throwable) {
                callback.onError()
            }
        })
    }

    companion object {
        @Volatile
        private var instance: SytatorRetrofitServiceKotlin? = null

        @JvmStatic
        fun getInstance(): SytatorRetrofitServiceKotlin =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops a thread that waited on the lock
                // from creating a second instance. @Volatile makes the stored instance visible to
                // readers that skip the lock.
                instance ?: SytatorRetrofitServiceKotlin().also { instance = it }
            }
    }
}
