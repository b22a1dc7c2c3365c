/*
 * Shows the tariff details of one camera, which is passed in the fragment arguments under
 * "camera_info". On every resume it shows the progress bar and requests devices and groups from
 * the mobile service. In the response it finds the tariff whose id matches the camera's tariff id,
 * or builds a local fallback tariff if none matches. It then swaps in the server's fresh copy of
 * the camera, matched by devcode, and fills the text fields. The next button opens WebActivity on
 * a payment page built from the camera's devcode.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Locale;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.TariffDetail;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.web.WebActivity;

public class SettingsTariffsItemFragment extends Fragment {

    /**
     * Starts as the parcelable from the arguments and is later replaced by the matching server
     * entry, so its devcode must stay the same across refreshes.
     */
    private CameraInfo cameraInfo;

    private TextView cameraNameField;    //имя камеры
    private TextView currentTariffField; //текущий тариф
    private TextView priceField;         //стоимость
    private TextView enableDataField;    //дата подкл. тарифа
    private TextView disableDataField;   //дата отключения
    private TextView nextTariffField;    //следующий тариф
    private TextView hintField;          //подсказка
    private SwitchCompat autoPaySwitch;

    private Button nextBtn;

    private List<TariffDetail> tariffs; //список тарифов
    private TariffDetail currentTariff; //текущий тариф
    private TariffDetail selectedTariff; //выбранный тариф
    /**
     * Filled by parsing the matched tariff's cost string as a double; it stays 0 when only the
     * fallback tariff is used.
     */
    private double selectedPriceForExtraDay; //стоимость выбранного тарифа
    private int selectedExtraDepthDays; //кол-во доп дней архива

    /**
     * Null until onCreateView finds it, which is why showProgress and hideProgress check for null.
     */
    private ProgressBar progressBar = null;


    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so data must
     * come through arguments rather than constructor parameters.
     */
    public SettingsTariffsItemFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_tariffs, container, false);
        // The arguments must carry a "camera_info" parcelable: the name is set just below without
        // a null check.
        if (getArguments() != null) {
            cameraInfo = getArguments().getParcelable("camera_info");
        }
        cameraNameField = (TextView) view.findViewById(R.id.tariff_camera_name);
        cameraNameField.setText(cameraInfo.getName());


        currentTariffField = (TextView) view.findViewById(R.id.tariff_current_tariff);
        priceField = (TextView) view.findViewById(R.id.tariff_price);
        enableDataField = (TextView) view.findViewById(R.id.tariff_enable_data);
        disableDataField = (TextView) view.findViewById(R.id.tariff_disable_data);
        nextTariffField = (TextView) view.findViewById(R.id.tariff_next_tariff);
        hintField = (TextView) view.findViewById(R.id.tariff_hint);
        autoPaySwitch = (SwitchCompat) view.findViewById(R.id.tariff_auto_pay_switch);


        nextBtn = (Button) view.findViewById(R.id.tariff_next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent(getActivity(),
                        WebActivity.class);
                // The title goes through safeString, which falls back to the application context
                // if the fragment is no longer attached.
                webIntent.putExtra("TITLE_KEY", safeString(R.string.connected_tariff_text));
                webIntent
                        .putExtra(
                                "LINK_KEY",
                                String.format(Locale.getDefault(), "https://video.example/page_payment?devcode=%s", cameraInfo.getDevcode()));
                startActivity(webIntent);
            }
        });

        progressBar = view.findViewById(R.id.tariffs_progress_bar);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from WebActivity, so the screen is fetched
        // again each time it becomes visible.
        getCameraTariffs();
    }

    private void getCameraTariffs() {
        showProgress();

        MobileRetrofitService.getInstance().getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
            @Override
            public void onSuccess(RestState state, DevAndGroupsResponse response) {
                // Hidden first so the bar disappears on the success path whatever the state or
                // contents turn out to be.
                hideProgress();

                // Only a successful reply with a non-empty tariff list updates the screen;
                // otherwise the fields keep what they last showed.
                if (state == RestState.SUCCESS && response.tariffs != null && response.tariffs.size() > 0) {
                    tariffs = response.tariffs;

                    // There is no break, so if several tariffs share the camera's id the last one
                    // wins. A non-numeric cost string makes parseDouble throw.
                    for(TariffDetail tr : tariffs) {
                        if(cameraInfo.getTariffId().equals(tr.tariffId)) {
                            currentTariff = tr;
                            selectedTariff = currentTariff;
                            selectedPriceForExtraDay = Double.parseDouble(currentTariff.getTariffCost());
                        }
                    }

                    // Two separate fallback instances are built, so current and selected are not
                    // the same object in this case.
                    if(currentTariff == null) {
                        currentTariff = getDefaultTariff();
                        selectedTariff = getDefaultTariff();
                    }

                    // The camera is refreshed after tariff matching, so matching uses the tariff
                    // id of the previous cameraInfo while the fields below show the fresh record.
                    refreshCameraInfo(response);

                    showCurrentInfo();
                }
            }

            @Override
            public void onError(String errorText) {
                hideProgress();
            }
        });

    }

    /**
     * Replaces cameraInfo with the response entry whose devcode is equal; the last match wins, and
     * with no match the old object is kept.
     */
    private void refreshCameraInfo(DevAndGroupsResponse response) {
        if(response != null && response.cameras != null) {
            for (CameraInfo info : response.cameras) {
                if (info.getDevcode().equals(cameraInfo.getDevcode())) {
                    cameraInfo = info;
                }
            }
        }
    }

    /**
     * Name and cost come from the tariff; all three date fields show the camera's added time.
     */
    private void showCurrentInfo() {
        currentTariffField.setText(currentTariff.getTariffName());
        priceField.setText(currentTariff.getTariffCost());
        enableDataField.setText(cameraInfo.getAddedTime());

        String disableTariffTime = cameraInfo.getAddedTime();

        disableDataField.setText(disableTariffTime);
        nextTariffField.setText(cameraInfo.getAddedTime());
    }

    /**
     * Adds the tariff's archive limit, parsed as an int, to the extra days: for example "7" plus 3
     * gives "10". Returns an empty string when no tariff is selected.
     */
    private String getTotalSelectedDays() {
        if (selectedTariff == null) return "";
        return "" + (Integer.parseInt(selectedTariff.getTariffDvrLimit()) + selectedExtraDepthDays);
    }

    /**
     * Adds an int cost to a double, so the result always prints as a double: cost "100" plus 25.5
     * gives "125.5", and "100" plus 0.0 gives "100.0".
     */
    private String getTotalPricePerDay() {
        if (selectedTariff == null) return "";
        return "" + (Integer.parseInt(selectedTariff.getTariffCost()) + selectedPriceForExtraDay);
    }

    /**
     * Succeeds only for a selected tariff with a non-empty id, and then disables the next button;
     * in every other case it shows a long toast.
     */
    private void changeTariff() {
        boolean isSuccess = false;
        if (selectedTariff != null && !selectedTariff.getTariffId().isEmpty()) {
            isSuccess = true;

            //можно ли еще пользоваться кнопкой
            nextBtn.setEnabled(false);

        }

        if (!isSuccess) {
            Toast.makeText(SYTATORApplication.getAppContext(), "Не удалось установить новый тариф на камеру", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Puts the text and the OK button inside a custom title view; the button dismisses the dialog.
     * requireActivity throws if the fragment is detached.
     */
    private void showErrorDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View view = View.inflate(requireActivity(), R.layout.end_with_error_alert_dialog, null);
        builder.setCustomTitle(view);
        TextView textView = (TextView) view.findViewById(R.id.mine_text);
        textView.setText(text);
        final AlertDialog dialog = builder.create();
        TextView btnOk = (TextView) view.findViewById(R.id.ok_btn);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showProgress() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Built locally with fixed values whenever the server list holds no tariff matching the
     * camera's tariff id.
     */
    private TariffDetail getDefaultTariff() {
        return new TariffDetail("2", "1", "", "", "Online", "0", 0, "0", "Просмотр и онлайн трансляция видео с помощью нашего сервиса и мобильных приложений, без ограничения битрейта, без записи.");
    }

    /**
     * Uses the fragment's own resources while attached, and otherwise the application context, so
     * a string is returned even after detachment.
     */
    private String safeString(int resourceId) {
        if(isAdded()) {
            return getString(resourceId);
        }

        return SYTATORApplication.getAppContext().getString(resourceId);
    }

}
