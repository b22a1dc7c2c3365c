/*
 * Builds the in-app browser in onCreate in a fixed order: the layout from contentLayout(), then
 * the toolbar, then the WebView settings and client, and the link is loaded only after that.
 * Subclasses change the layout by overriding contentLayout() and reach the page through the
 * protected webView field. The progress bar follows page loads through the WebViewClient
 * callbacks, and onDestroy stops and destroys the WebView so it does not keep working after the
 * screen is gone.
 */
package ru.sytator.mobile.sytator.ui.web;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import ru.sytator.mobile.sytator.R;

/**
 * In-app browser: shows the page of the "LINK_KEY" extra in a WebView under the title of the
 * "TITLE_KEY" extra. Links open inside the same WebView, and Back steps through its history before
 * closing the screen. Without a link there is nothing to show, so the screen closes at once.
 */
public class WebActivity extends AppCompatActivity {
    /**
     * Intent extra keys; both extras are read once, in onCreate.
     */
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String LINK_KEY = "LINK_KEY";

    /**
     * Protected so subclasses can drive its history; it stays null until webViewInit runs.
     */
    protected WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // contentLayout() is called from inside onCreate, so an override must not depend on
        // subclass fields that are set only after super.onCreate returns.
        setContentView(contentLayout());

        String title = getIntent().getStringExtra(TITLE_KEY);
        String link = getIntent().getStringExtra(LINK_KEY);

        toolbarInit(title);
        // The views are set up before the link check, so a screen that closes at once still has a
        // WebView for onDestroy to stop and destroy.
        webViewInit();

        // finish() only schedules closing, so the return is what keeps loadUrl from running with a
        // null or empty link.
        if (link == null || link.isEmpty()) {
            finish();
            return;
        }
        webView.loadUrl(link);
    }

    /**
     * A subclass may return its own layout, but it must contain the same view ids that toolbarInit
     * and webViewInit look up.
     */
    protected int contentLayout() {
        return R.layout.activity_web;
    }

    private void toolbarInit(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setSelected(true);
        // A missing title extra shows an empty title rather than the text "null".
        toolbarTitle.setText(title != null ? title : "");

        AppBarLayout appBarLayout = findViewById(R.id.toolbar_layout);
        // Pads the app bar by the status bar height. Returning CONSUMED stops the insets reaching
        // child views.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            view.setPadding(0, systemInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ImageView back = findViewById(R.id.toolbar_back_arrow);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the arrow also steps back through the WebView
                // history, or does whatever a subclass's override does.
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void webViewInit() {
        progressBar = findViewById(R.id.web_progress_bar);
        webView = findViewById(R.id.web_view);

        // Payment and shop pages need scripts and local storage.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // With a WebViewClient set, links open inside this WebView instead of being handed to
        // another app; the two callbacks only show and hide the progress bar.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A layout without web_progress_bar leaves progressBar null, hence the null checks
                // in both callbacks.
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first walks the pages opened inside the WebView, then closes the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loading is stopped before the WebView is destroyed, and both happen before
            // super.onDestroy.
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
