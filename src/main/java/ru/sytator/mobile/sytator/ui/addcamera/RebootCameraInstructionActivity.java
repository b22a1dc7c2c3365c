/*
 * Shows instructions for rebooting a camera. The picture and hint are chosen by the CameraType
 * passed in the intent. "Try again" closes only this screen, returning to the screen that opened
 * it. "Exit" restarts MainActivity in a cleared task, so the whole add-camera flow underneath is
 * discarded. The toolbar keeps a back arrow and the app name as its title.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.main.MainActivity;

public class RebootCameraInstructionActivity extends AppCompatActivity {

    /**
     * Intent extra key for a Serializable CameraType value.
     */
    public static final String CAMERA_TYPE_KEY = "CAMERA_TYPE_KEY";

    public enum CameraType {
        ETHERNET, WIFI
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reboot_camera_instruction);
        
        toolbarInit();
        
        ImageView rebootImageView = findViewById(R.id.reboot_camera_instruction_image_view);
        TextView rebootCameraTextHint = findViewById(R.id.reboot_camera_text_hint);
        // Anything other than ETHERNET, including a missing extra, gets the Wi-Fi image and hint;
        // the Ethernet case keeps the hint text from the layout.
        CameraType cameraType = (CameraType) getIntent().getSerializableExtra(CAMERA_TYPE_KEY);
        if (cameraType == CameraType.ETHERNET) {
            rebootImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.street_camera_reboot_img));
        } else {
            rebootImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.home_camera_reboot_img));
            rebootCameraTextHint.setText(R.string.hint_reboot_wifi_camera);
        }
        
        Button btnTryAgain = findViewById(R.id.button_try_again);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        Button btnExit = findViewById(R.id.button_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RebootCameraInstructionActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                // MainActivity becomes the only screen left.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    private void toolbarInit() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        TextView textView = findViewById(R.id.toolbar_title);
        textView.setSelected(true);
        textView.setText(R.string.app_name);

        AppBarLayout appBarLayout = findViewById(R.id.toolbar_layout);
        // Pads the app bar by the status bar height and consumes the insets so child views do not
        // apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (layout, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            layout.setPadding(0, systemInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ImageView ivToolbarBack = findViewById(R.id.toolbar_back_arrow);
        ivToolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);
    }
}
