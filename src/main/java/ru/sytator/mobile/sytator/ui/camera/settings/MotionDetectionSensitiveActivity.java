/*
 * Shows five tappable icons for the camera's motion detection sensitivity and sends a tapped level
 * to the camera. onCreate reads the starting level and camera URL from the intent and builds the
 * toolbar and icons. onResume redraws the selection from sensitiveValue. A tap first redraws the
 * icons through selectSensitive, which also stores the level, and then setSensitiveOnCamera sends
 * it through CameraControlRetrofitService unless the URL is missing or the user is a demo user.
 * The request runs asynchronously, and the progress bar stays visible until either Retrofit
 * callback hides it.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

/*
* Окно для изменения настройки чувствительности детектора движения.
*
* */
public class MotionDetectionSensitiveActivity extends AppCompatActivity {

    // Значение чувствительности.
    private int sensitiveValue;
    // Значение по умолчанию для чувствительности детектора движения.
    private static final int DEFAULT_MOTION_SENSITIVE = 3;
    // Ссылка на URL камеры, для которой производится настройка.
    private String cameraUrl;
    // Активность загрузки результата запроса.
    private ProgressBar progressBar;

    // Радиокнопки для выбора уровня чувствительности детектора движения.
    // 5 состояний.
    private ImageView firstSense, secondSense, thirdSense, fourSense, fiveSense;
    // Иконка отмененного состояния.
    private Drawable uncheckDrawable;
    // Иконки установленного цвета для состояний.
    private Drawable checkGreenDrawable, checkLimeDrawable, checkYellowDrawable, checkOrangeDrawable, checkRedDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_detect_sensitive);
        // Only 20, 40, 60, 80 and 100 match an icon in selectSensitive; any other value read from
        // the intent leaves all five icons unchecked.
        sensitiveValue = getIntent().getIntExtra("sensitive_value", DEFAULT_MOTION_SENSITIVE);
        // A null or empty URL is accepted here: taps still change the icons, but
        // setSensitiveOnCamera then sends nothing.
        cameraUrl = getIntent().getStringExtra("url");
        toolbarInit();
        viewInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the screen. It redraws the icons from
        // sensitiveValue, which each tap has already updated, so the last chosen level is shown.
        selectSensitive(sensitiveValue);
    }

    // Настройки Toolbar верхнего меню.
    private void toolbarInit() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Clears the built-in title so that only the custom toolbar_title TextView shows the
        // heading.
        toolbar.setTitle("");
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        // The selected state lets a marquee TextView scroll a title that does not fit.
        toolbarTitle.setSelected(true);
        // Заголовок.
        toolbarTitle.setText(R.string.detection_sensitive_text);

        // Pads the app bar's top by the status bar height so the toolbar sits below it; returning
        // CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.appBar), (view, insets) -> {
            view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ImageView backImageView = (ImageView) findViewById(R.id.toolbar_back_arrow);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Обработка нажатия стрелки "Назад".
                onBackPressed();
            }
        });

        //Set toolbar in activity
        setSupportActionBar(toolbar);
    }

    // Инициализация интерфейса.
    private void viewInit() {
        progressBar = findViewById(R.id.progress_bar_motion_sensitive);
        // Загружаем иконки состояний радиокнопок
        uncheckDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_unchecked_circle);
        // Each level has its own check icon, from green at 20 to red at 100. All are loaded once
        // here and reused by selectSensitive.
        checkGreenDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_green_stroke);
        checkLimeDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_lime_stroke);
        checkYellowDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_yellow_stroke);
        checkOrangeDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_orange_stroke);
        checkRedDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_red_stroke);
        // Инициализируем радиокнопки и устанавливаем для каждой слушатель.
        firstSense = findViewById(R.id.sense_one);
        // Each button passes its own fixed level, from 20 for the first to 100 for the fifth in
        // steps of 20. The icons are redrawn before the request, so the choice shows at once
        // whatever the camera answers.
        firstSense.setOnClickListener(v -> {
            selectSensitive(20);
            setSensitiveOnCamera(20);
        });
        secondSense = findViewById(R.id.sense_two);
        secondSense.setOnClickListener(v -> {
            selectSensitive(40);
            setSensitiveOnCamera(40);
        });
        thirdSense = findViewById(R.id.sense_three);
        thirdSense.setOnClickListener(v -> {
            selectSensitive(60);
            setSensitiveOnCamera(60);
        });
        fourSense = findViewById(R.id.sense_four);
        fourSense.setOnClickListener(v -> {
            selectSensitive(80);
            setSensitiveOnCamera(80);
        });
        fiveSense = findViewById(R.id.sense_five);
        fiveSense.setOnClickListener(v -> {
            selectSensitive(100);
            setSensitiveOnCamera(100);
        });
    }

    // Снимаем выделение со всех кнопок, т.е. устанавливаем иконку отмененного состояния.
    private void uncheckAll() {
        firstSense.setImageDrawable(uncheckDrawable);
        secondSense.setImageDrawable(uncheckDrawable);
        thirdSense.setImageDrawable(uncheckDrawable);
        fourSense.setImageDrawable(uncheckDrawable);
        fiveSense.setImageDrawable(uncheckDrawable);
    }

    // Функция для выставления состояния в зависимости от типа чувствительности.
    private void selectSensitive(int sensitive) {
        // All five are reset first so that afterwards exactly one icon is checked, or none for an
        // unmatched value.
        uncheckAll();
        // Storing the value here keeps onResume in step with the last tap or demo reset.
        sensitiveValue = sensitive;
        // Example: 60 resets all icons and then gives the third one the yellow check; 50 matches
        // no case and leaves all five unchecked.
        switch (sensitive) {
            case 20:
                firstSense.setImageDrawable(checkGreenDrawable);
                break;
            case 40:
                secondSense.setImageDrawable(checkLimeDrawable);
                break;
            case 60:
                thirdSense.setImageDrawable(checkYellowDrawable);
                break;
            case 80:
                fourSense.setImageDrawable(checkOrangeDrawable);
                break;
            case 100:
                fiveSense.setImageDrawable(checkRedDrawable);
                break;
        }
    }

    // Выставляем значение чуствительности на устройстве.
    // sensitive - значение чувствительности детектора движения.
    private void setSensitiveOnCamera(int sensitive) {
        // Without a camera URL there is nowhere to send the value; the icons already changed by
        // the caller stay as they are.
        if (cameraUrl == null || cameraUrl.isEmpty()) {
            return;
        }
        if (MobileRetrofitService.getInstance().isDemo()) {
            // пользователь демо не имеет доступа к настройкам камеры
            // выставит значение по умолчанию
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            selectSensitive(DEFAULT_MOTION_SENSITIVE);
            sensitiveValue = DEFAULT_MOTION_SENSITIVE;
            return;
        }

        // The analytics event is sent only after the checks above pass, so it is sent only for a
        // real request.
        MetricaManager.getInstance().sendEvent("Cam.Settings.MotionDetect.SaveSensitive");

        // Shown before enqueue and hidden in both callbacks, so it stays visible exactly while the
        // request is pending.
        progressBar.setVisibility(View.VISIBLE);

        Call<String> call = CameraControlRetrofitService.getApi(cameraUrl).setMotionSensitive(sensitive);
        // On Android, Retrofit delivers these callbacks on the main thread by default, which is
        // why they touch views and show toasts directly.
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // Any HTTP status outside 200–299 counts as failure and the body is not read.
                // Neither branch changes the icons back from the tapped level.
                if (response.isSuccessful()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Новое состояние чувствительности установлено.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние чувствительности.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network errors and request exceptions end here; the icons keep showing the
                // tapped level.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние чувствительности.", Toast.LENGTH_SHORT).show();
            }
        });

    }
}
