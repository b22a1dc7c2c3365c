/*
 * Fetches the camera's WLan config over the camera control API, finds the network name of the
 * first enabled interface and shows it, or the cable state when none is enabled. onResume shows
 * the progress bar and starts the request; every outcome hides the bar, and failures show a toast
 * and leave the texts as they were. The views are bound in onCreateView and checked for null
 * before use.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * This is the camera settings tab for the camera's network: the Wi-Fi network the camera is on,
 * read from its WLan config on every resume. A camera with no enabled Wi-Fi network is on the
 * cable. The network itself is chosen while the camera is added, so this screen only shows it.
 */
public class SettingsCameraWifiFragment extends BaseSettingsCameraFragment {

    private ProgressBar wifiProgressBar;
    private TextView wifiNameText;
    private TextView wifiStateText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_camera_wifi, container, false);

        wifiProgressBar = view.findViewById(R.id.camera_wifi_progress_bar);
        wifiNameText = view.findViewById(R.id.camera_wifi_name);
        wifiStateText = view.findViewById(R.id.camera_wifi_state);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (wifiProgressBar != null) {
            wifiProgressBar.setVisibility(View.VISIBLE);
        }
        checkCameraWifi();
    }

    /**
     * Запрос текущей Wi-Fi сети камеры
     */
    private void checkCameraWifi() {
        // Without a camera URL, or for a demo user, nothing is requested; the bar is hidden and
        // the texts stay as the layout sets them.
        if (cameraInfo.getUrl() != null && !cameraInfo.getUrl().isEmpty() && !MobileRetrofitService
            .getInstance().isDemo()) {
            CameraControlRetrofitService.getApi(cameraInfo.getUrl()).requestGetConfigByName("WLan")
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // Hidden before the success check, so an HTTP error stops the spinner too.
                        hideProgressBar();

                        if (response.isSuccessful()) {
                            // Parsing and display are posted to the main thread, where the views
                            // may be changed.
                            new Handler(Looper.getMainLooper()).post(() -> showWifi(parseWifiSsid(response.body())));
                        } else {
                            // Uses the application context, so the toast does not depend on the
                            // fragment still being attached.
                            Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось получить текущую Wi-Fi сеть камеры.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        hideProgressBar();
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось получить текущую Wi-Fi сеть камеры.", Toast.LENGTH_SHORT).show();
                    }
                });
        } else {
            hideProgressBar();
        }
    }

    /**
     * Парсинг конфига Wi-Fi: имя сети включенного интерфейса, например
     * "table.WLan.eth2.SSID=HomeNet" при "table.WLan.eth2.Enable=true".
     *
     * @return имя сети или null, если Wi-Fi камеры не включен
     */
    private String parseWifiSsid(String config) {
        if (config == null) return null;
        // Keeps interfaces in config order, so the first enabled interface with a name wins when
        // several qualify.
        Map<String, String> ssids = new LinkedHashMap<>();
        Set<String> enabled = new HashSet<>();
        BufferedReader reader = new BufferedReader(new StringReader(config));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines outside table.WLan. are skipped, so other tables in the reply cannot set a
                // name.
                if (!line.startsWith("table.WLan.")) continue;
                // The value is everything after the first '='; on an SSID line that '=' ends the
                // key, so a name containing '=' stays whole.
                String value = line.substring(line.indexOf("=") + 1).trim();
                if (line.contains(".SSID=")) {
                    // The key is the line up to .SSID=, for example table.WLan.eth2, the same
                    // prefix its Enable line gives, which is how a name and its state are paired.
                    ssids.put(line.substring(0, line.indexOf(".SSID=")), value);
                } else if (line.contains(".Enable=")) {
                    String iface = line.substring(0, line.indexOf(".Enable="));
                    // A later Enable line for the same interface overrides an earlier one;
                    // anything but exactly true disables it.
                    if (value.equals("true")) enabled.add(iface); else enabled.remove(iface);
                }
            }
            reader.close();
        } catch (IOException ex) {
            // Only logged; names and states already read are still used below.
            Log.e("CameraWifiFragment", "Error parseWifiSsid", ex);
        }
        for (Map.Entry<String, String> entry : ssids.entrySet()) {
            // An enabled interface with an empty name is skipped; with none left the camera counts
            // as cabled.
            if (enabled.contains(entry.getKey()) && !entry.getValue().isEmpty()) return entry.getValue();
        }
        return null;
    }

    private void showWifi(String ssid) {
        // Does nothing while the views are not bound.
        if (wifiNameText == null || wifiStateText == null) return;
        if (ssid != null) {
            wifiNameText.setText(ssid);
            wifiStateText.setText(safeString(R.string.camera_wifi_connected));
        } else {
            // No enabled network means cable: the name is cleared and the cable state shown.
            wifiNameText.setText("");
            wifiStateText.setText(safeString(R.string.camera_wifi_cable));
        }
    }

    /**
     * No firmware update starts from this screen.
     */
    @Override
    void showUpdateFirmwareProcess(boolean isShow) {
    }

    private void hideProgressBar() {
        if (wifiProgressBar != null) {
            wifiProgressBar.setVisibility(View.GONE);
        }
    }

    private String safeString(@StringRes int id) {
        // Fragment.getString needs an attached context and throws otherwise, so a detached
        // fragment reads the string through the application context.
        if (isAdded()) return getString(id); else return SYTATORApplication.getAppContext().getString(id);
    }
}
