/*
 * Activity that loads the page URL from the "sber_interface_url" intent extra in a WebView with
 * JavaScript enabled. It finishes with RESULT_OK once a navigation URL contains one of three known
 * markers. The launching intent is returned as the result, with the "sber_interface_came_from"
 * extra copied back so the caller can tell which flow started it. Back or the toolbar arrow
 * finishes without setting a result.
 */
package ru.sytator.mobile.sytator.utils.installments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import ru.sytator.mobile.sytator.R;

public class AddCardSberInterfaceActivity extends AppCompatActivity {

    WebView webView;
    /**
     * Returned unchanged in the result intent.
     */
    private String cameFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card_sber_interface_installment);
        String webHookUrl = getIntent().getStringExtra("sber_interface_url");
        cameFrom = getIntent().getStringExtra("sber_interface_came_from");

        viewInit();

        // With a null or empty URL nothing is loaded and the WebView stays blank.
        if(webHookUrl != null && !webHookUrl.isEmpty()) {
            loadUrl(webHookUrl);
        }
    }

    private void viewInit() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setSelected(true);
        toolbarTitle.setText("Сбербанк");
        AppBarLayout appbarContainer = findViewById(R.id.toolbar_container);
        // Pads the app bar by the status bar inset and consumes the insets so child views do not
        // apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(appbarContainer, (v, insets) -> {
            Insets statusInset = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, statusInset.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ((ImageView) findViewById(R.id.toolbar_back_arrow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        (findViewById(R.id.toolbar_done)).setVisibility(View.GONE);

        setSupportActionBar(toolbar);

        webView = findViewById(R.id.wv_sber_interface);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
    }

    private void loadUrl(String url){
        if(webView == null) return;
        webView.loadUrl(url);

        // shouldOverrideUrlLoading is not called for the initial loadUrl, only for navigations
        // after it. Returning false lets the WebView load each URL itself, so the check is only a
        // side effect.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                checkTerminate(request.getUrl().toString(), request.getUrl().toString());
                return false;
            }
        });
    }

    /**
     * The three branches act the same; the first marker found by substring anywhere in the URL
     * wins, including one inside a query string.
     */
    private void checkTerminate(String url, String gepar) {
        if(url.contains("/payment/merchants/tricolor_android/finish.html")){
            Intent returnIntent = getIntent();
            returnIntent.putExtra("sber_interface_came_from", cameFrom);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }else if(url.contains("payment/merchants/sbersafe/finish.html")){
            Intent returnIntent = getIntent();
            returnIntent.putExtra("sber_interface_came_from", cameFrom);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else if(url.contains("tricolor.tv")){
            Intent returnIntent = getIntent();
            returnIntent.putExtra("sber_interface_came_from", cameFrom);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // No result is set on this path, so the caller receives RESULT_CANCELED.
        super.onBackPressed();
        finish();
    }
}
