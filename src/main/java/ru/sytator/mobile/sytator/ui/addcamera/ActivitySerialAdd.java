/*
 * Screen where the user enters a camera serial number and security code. The button requires both
 * to be non-empty after trimming, then sends only the serial to checkCameraSerial. On success the
 * serial and code are packed into a JSON string and passed, with the model name and an Ethernet
 * flag from the response, to AddCameraActivity; this screen then finishes. On ERROR the "code" in
 * the response body selects one of three dialogs: camera already added, camera tied to an
 * installment plan with a logout option, or a generic message. Back never closes the screen
 * directly; it always asks for confirmation first.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.installments.InstallmentConstants;

public class ActivitySerialAdd extends AppCompatActivity {
    private EditText serialNumberField;
    private EditText securityCodeField;
    // ошибка добавления камеры
    private final static int CAMERA_ALREADY_ADDED = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera_serial);
        viewInit();
    }

    private void viewInit() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        TextView title = findViewById(R.id.toolbar_title);
        title.setSelected(true);
        title.setText(R.string.add_device_text);

        AppBarLayout appBarLayout = findViewById(R.id.include);
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
            Insets statusBarInsets= insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, statusBarInsets.top,0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ImageView back = findViewById(R.id.toolbar_back_arrow);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);

        serialNumberField = findViewById(R.id.serial_field);
        securityCodeField = findViewById(R.id.sc_field);

        Button next = findViewById(R.id.button_next);
        next.setOnClickListener(this::onBtnClick);
    }

    private void onBtnClick(View view) {

        // Trimmed values are used for the empty check and for the serial sent to the server.
        String serialNumber = serialNumberField.getText().toString().trim();
        String securityCode = securityCodeField.getText().toString().trim();

        if (serialNumber.isEmpty() || securityCode.isEmpty()) {
            Toast.makeText(SYTATORApplication.getAppContext(), "Все поля должны быть заполнены", Toast.LENGTH_SHORT).show();
        } else {
            MobileRetrofitService.OnMobileRestHandler.OnStringCallback onStringCallback = new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
                @Override
                public void onCallback(RestState state, String response) {
                    if (state == RestState.SUCCESS) {
                        JsonObject responseAddCamera = new JsonObject();
                        // SN and SC are read again from the fields when the response arrives,
                        // without trimming.
                        responseAddCamera.addProperty("SN", serialNumberField.getText().toString());
                        responseAddCamera.addProperty("SC", securityCodeField.getText().toString());

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            String modelName = jsonResponse.optString("model");
                            // optInt returns 0 for a missing or non-numeric value, so a model
                            // without the field gets hasEthernet false; a value such as 2 gives
                            // true.
                            int modelHasEthernetPort = jsonResponse.optInt("modelHasEthernetPort");
                            boolean hasEthernet = modelHasEthernetPort > 0;
                            Intent i = new Intent(ActivitySerialAdd.this, AddCameraActivity.class);
                            i.putExtra("data_start_add_new_camera", responseAddCamera.toString());
                            i.putExtra("camera_model_name", modelName);
                            i.putExtra("camera_has_ethernet", hasEthernet);
                            startActivity(i);
                            // Finishing here means back from AddCameraActivity does not return to
                            // this screen.
                            finish();
                        } catch (JSONException e) {
                            // A malformed success body is only logged; the user stays here with no
                            // message.
                            Log.e("ActivitySerialAdd", "Error onBtnClick State.SUCCESS", e);
                        }
                    } else if (state == RestState.ERROR) {
                        try {
                            JSONObject error = new JSONObject(response);
                            // getInt throws when "code" is absent; the catch below logs it and no
                            // dialog appears.
                            int code = error.getInt("code");
                            if (code == CAMERA_ALREADY_ADDED) {
                                String messageError = error.getString("message");
                                cameraAlreadyAddedDialog(messageError);
                            } else if (code == InstallmentConstants.CAMERA_ALREADY_ADDED_INSTALLMENTS) {  // камера добавлена в рассрочку
                                String messageError = error.getString("message");
                                cameraAlreadyAddedInstallmentsDialog(messageError);
                            } else {
                                // Any other code shows a generic string in the same dialog as
                                // error 400.
                                cameraAlreadyAddedDialog(getString(R.string.default_check_serial_cam_error));
                            }
                        } catch (JSONException e) {
                            Log.e("ActivitySerialAdd", "Error onBtnClick State.ERROR", e);
                        }
                    }
                }
            };

            MobileRetrofitService.getInstance().checkCameraSerial(serialNumber, onStringCallback);
        }
    }

    private void cameraAlreadyAddedDialog(String message) {
        // The inflated view is set as the custom title, so it carries all of the dialog's content,
        // including the OK button.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivitySerialAdd.this, R.style.BaseDialogStyle);
        final View dialogView = View.inflate(ActivitySerialAdd.this, R.layout.camera_already_added_dialog_view, null);
        dialogBuilder.setCustomTitle(dialogView);

        TextView titleTextView = dialogView.findViewById(R.id.already_added_title);
        titleTextView.setText(message);

        final AlertDialog dialog = dialogBuilder.create();

        TextView okBtn = dialogView.findViewById(R.id.ok_btn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void cameraAlreadyAddedInstallmentsDialog(String message) {

        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.installment_qr_code_alert_dialog, null);

        // Not cancelable, so it can only be closed with one of its two buttons.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.BaseDialogStyle).create();
        dialog.setView(dialogView);
        dialog.setCancelable(false);

        TextView tv_error_message = dialogView.findViewById(R.id.tv_error_message);
        tv_error_message.setText(message);

        dialogView.findViewById(R.id.btn_go_to_authorisation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, the event is sent, then user data is removed before
                // logout.
                dialog.dismiss();
                MetricaManager.getInstance().sendEvent("\u0421ameraAlreadyAddedInstallments.ClickLogout.RemoveUserData&Logout");
                LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                LoginActivity.logout(SYTATORApplication.getAppContext());
            }
        });

        dialogView.findViewById(R.id.tv_try_another_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the activity ends only through the yes button.
        // That button sets RESULT_CANCELED, and the no button just closes the dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivitySerialAdd.this, R.style.BaseDialogStyle);
        final View dialogView = View.inflate(ActivitySerialAdd.this, R.layout.interrupt_add_camera_alert_dialog, null);
        dialogBuilder.setCustomTitle(dialogView);

        final AlertDialog dialog = dialogBuilder.create();

        TextView yesBtn = dialogView.findViewById(R.id.yes_btn);
        TextView noBtn = dialogView.findViewById(R.id.no_btn);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySerialAdd.this.setResult(Activity.RESULT_CANCELED);
                finish();
                dialog.dismiss();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

}
