/*
 * Fetches the camera's storage info over the camera control API and shows one of three states: no
 * card, a card with an error, or a card in order with total, used and free sizes and a
 * used-percent bar. onResume shows the loading bar and starts the request; every outcome hides it,
 * and failures show a toast without changing the state shown. Only the first storage entry,
 * list.info[0], is read.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * This is the camera settings tab for the camera's memory card: whether a card is in, its size and
 * how much of it is used, read from the camera's storage info on every resume.
 */
public class SettingsSdMemoryCardFragment extends BaseSettingsCameraFragment {

    private ProgressBar loadingProgressBar;
    private TextView stateText;
    private LinearLayout sizeContainer;
    private TextView totalText;
    private TextView usedText;
    private TextView freeText;
    private ProgressBar usedProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_sd_memory_card, container, false);

        loadingProgressBar = view.findViewById(R.id.sd_card_loading_progress_bar);
        stateText = view.findViewById(R.id.sd_card_state);
        sizeContainer = view.findViewById(R.id.sd_card_size_container);
        totalText = view.findViewById(R.id.sd_card_total);
        usedText = view.findViewById(R.id.sd_card_used);
        freeText = view.findViewById(R.id.sd_card_free);
        usedProgressBar = view.findViewById(R.id.sd_card_used_progress_bar);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
        checkSdCard();
    }

    /**
     * Запрос состояния карты памяти камеры
     */
    private void checkSdCard() {
        // Without a URL, or for a demo user, nothing is requested and the state text keeps its
        // layout value.
        if (cameraInfo.getUrl() != null && !cameraInfo.getUrl().isEmpty() && !MobileRetrofitService
            .getInstance().isDemo()) {
            CameraControlRetrofitService.getApi(cameraInfo.getUrl()).requestGetStorageInfo()
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // Hidden before the success check, so an HTTP error stops the spinner too.
                        hideLoadingProgressBar();

                        if (response.isSuccessful()) {
                            // Parsing updates views, so it is posted to the main thread.
                            new Handler(Looper.getMainLooper()).post(() -> parseStorageInfo(response.body()));
                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось получить состояние карты памяти.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        hideLoadingProgressBar();
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось получить состояние карты памяти.", Toast.LENGTH_SHORT).show();
                    }
                });
        } else {
            hideLoadingProgressBar();
        }
    }

    /**
     * Парсинг информации о накопителе камеры, например
     * "list.info[0].State=Success", "list.info[0].Detail[0].TotalBytes=31914983424",
     * "list.info[0].Detail[0].UsedBytes=1073741824". Без строк list.info карты нет.
     */
    private void parseStorageInfo(String info) {
        // Returns while the views are not bound yet; the other views are bound together with
        // stateText in onCreateView.
        if (stateText == null) return;
        boolean hasCard = false;
        String state = "";
        long totalBytes = 0;
        long usedBytes = 0;

        if (info != null) {
            BufferedReader reader = new BufferedReader(new StringReader(info));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only the first storage entry counts; any of its lines, even one with an
                    // unknown key, shows that a card is present.
                    if (!line.startsWith("list.info[0].")) continue;
                    hasCard = true;
                    String value = line.substring(line.indexOf("=") + 1).trim();
                    if (line.contains(".State=")) {
                        state = value;
                    } else if (line.contains(".TotalBytes=")) {
                        // Sizes from every Detail of info[0] are summed, so a card with several
                        // parts shows its whole size.
                        totalBytes += parseBytes(value);
                    } else if (line.contains(".UsedBytes=")) {
                        usedBytes += parseBytes(value);
                    }
                }
                reader.close();
            } catch (IOException ex) {
                Log.e("SdMemoryCardFragment", "Error parseStorageInfo", ex);
            }
        }

        // A null or empty reply also ends here, as no card.
        if (!hasCard) {
            stateText.setText(safeString(R.string.sd_card_absent));
            sizeContainer.setVisibility(View.GONE);
            return;
        }
        // An empty or missing State counts as fine; any value other than Success, in any letter
        // case, shows the error state.
        if (!state.isEmpty() && !state.equalsIgnoreCase("Success")) {
            stateText.setText(safeString(R.string.sd_card_error));
            sizeContainer.setVisibility(View.GONE);
            return;
        }

        stateText.setText(safeString(R.string.sd_card_ok));
        sizeContainer.setVisibility(View.VISIBLE);
        // Clamped at 0, so a used size larger than the total shows no negative free space; with
        // 31914983424 total and 1073741824 used, free is 30841241600 bytes.
        long freeBytes = Math.max(totalBytes - usedBytes, 0);
        totalText.setText(Formatter.formatFileSize(SYTATORApplication.getAppContext(), totalBytes));
        usedText.setText(Formatter.formatFileSize(SYTATORApplication.getAppContext(), usedBytes));
        freeText.setText(Formatter.formatFileSize(SYTATORApplication.getAppContext(), freeBytes));
        usedProgressBar.setMax(100);
        // Whole percent rounded down: 1073741824 * 100 / 31914983424 gives 3; a total of 0 shows 0
        // instead of dividing by zero.
        usedProgressBar.setProgress(totalBytes > 0 ? (int) (usedBytes * 100 / totalBytes) : 0);
    }

    /**
     * Parsed as a double and truncated toward zero, so any fractional part is dropped; text that
     * is not a number counts as 0.
     */
    private long parseBytes(String value) {
        try {
            // Sizes may come as "31914983424" or "31914983424.000000".
            return (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * No firmware update starts from this screen.
     */
    @Override
    void showUpdateFirmwareProcess(boolean isShow) {
    }

    private void hideLoadingProgressBar() {
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    private String safeString(@StringRes int id) {
        // Fragment.getString throws when the fragment is detached, so the application context
        // supplies the string then.
        if (isAdded()) return getString(id); else return SYTATORApplication.getAppContext().getString(id);
    }
}
