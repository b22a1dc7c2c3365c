/*
 * Hosts the help screens: it sets up a custom toolbar with a title view and a back arrow, and puts
 * the main help menu into the fragment container on first creation. Child fragments change the
 * title through setToolBarTitle before they replace the container content. onBackPressed pops the
 * screen and then resets the title to the default help string.
 */
package ru.sytator.mobile.sytator.ui.camera.help;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import ru.sytator.mobile.sytator.R;

public class HelpActivity extends AppCompatActivity {

    private TextView toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initToolbar();

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment and back stack, and adding here again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.help_fragment_container_view, MainHelpFragment.class, null)
                    .commit();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own title is blanked so that only the custom title view shows text.
        toolbar.setTitle("");

        this.toolbarTitle = findViewById(R.id.toolbar_title);
        // A TextView must be selected for a marquee ellipsize set in the layout to scroll.
        toolbarTitle.setSelected(true);
        toolbarTitle.setText(R.string.help);

        // Pads the toolbar's top by the status bar height so it sits below it, and consumes the
        // insets so child views do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.help_toolbar), (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        final ImageView toolbarBack = findViewById(R.id.toolbar_back_arrow);
        toolbarBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);
    }

    public void setToolBarTitle(String title) {
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (toolbarTitle != null) {
            toolbarTitle = findViewById(R.id.toolbar_title);
            toolbarTitle.setSelected(true);
            toolbarTitle.setText(R.string.help);
        }
    }
}
