/*
 * Shows terms text from a remote page in a WebView under a toolbar with a back arrow and the done
 * icon hidden. The page loads once in onCreate, and back closes the screen.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import ru.sytator.mobile.sytator.R;

public class PolicyCardBindingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_card_binding_installment);

        viewInit();
    }

    private void viewInit() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        TextView textView = findViewById(R.id.toolbar_title);
        textView.setSelected(true);
        textView.setText(R.string.conditions_text);

        AppBarLayout appBarLayout = findViewById(R.id.toolbar_container);
        // Pads the app bar by the status bar height and consumes the insets so child views do not
        // apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            view.setPadding(0, systemInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ImageView back = findViewById(R.id.toolbar_back_arrow);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView done = findViewById(R.id.toolbar_done);
        // The shared toolbar layout includes a done icon that this screen does not use.
        done.setVisibility(View.GONE);

        setSupportActionBar(toolbar);

        WebView webView = findViewById(R.id.wv_policy_card_binding);
        // The WebView uses default settings here, with no WebViewClient or extra configuration set
        // before loading.
        webView.loadUrl("https://video.provider.example/lib/autopayment_offer.php");


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
