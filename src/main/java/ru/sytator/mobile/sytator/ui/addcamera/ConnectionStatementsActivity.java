package ru.sytator.mobile.sytator.ui.addcamera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import ru.sytator.mobile.sytator.R;

public class ConnectionStatementsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_statements);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        TextView textView = findViewById(R.id.toolbar_title);
        textView.setSelected(true);
        textView.setText(R.string.activity_connection_statements_toolbar_title);

        AppBarLayout appBarLayout = findViewById(R.id.toolbar_layout);
        // Pads the app bar by the status bar height and consumes the insets so child views do not
        // apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            view.setPadding(0, systemInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ImageView back = findViewById(R.id.toolbar_back_arrow);
        back.setOnClickListener(v -> onBackPressed());

        TextView iNeedHelpText = findViewById(R.id.iNeedHelpText);
        iNeedHelpText.setOnClickListener(v -> {
            // ACTION_VIEW with an http URI hands the page to whichever app handles web links, such
            // as a browser, so this screen stays on the back stack underneath.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.provider.example/#online"));
            startActivity(intent);
        });
    }
}
