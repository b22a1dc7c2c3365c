/*
 * Sets up the registration screen: onCreate inflates the layout and configures the toolbar, and
 * only on first creation puts the first step fragment into the container. Every later step goes
 * through the same fragment manager, so the toolbar's back arrow and the system Back key share one
 * path through the steps.
 */
package ru.sytator.mobile.sytator.ui.main.register;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import ru.sytator.mobile.sytator.R;

/**
 * Hosts the registration flow. It starts with RegisterFragment01; the later steps replace it in
 * register_fragment_container_view and go on the back stack, so Back walks the steps and then
 * closes the screen.
 */
public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initToolbar();

        // Only added on first creation. After recreation the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.register_fragment_container_view, RegisterFragment01.class, null)
                    .commit();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The visible title is the separate toolbar_title view, so the Toolbar's own title is
        // emptied to keep only one title showing.
        toolbar.setTitle("");

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        // A TextView with marquee ellipsizing scrolls only while it is selected; without this a
        // long title would stay cut off.
        toolbarTitle.setSelected(true);
        toolbarTitle.setText(R.string.register_title);

        AppBarLayout appBarLayout = findViewById(R.id.register_toolbar);
        // Pads the app bar by the status bar height. Returning CONSUMED stops the insets reaching
        // child views.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ImageView backArrow = findViewById(R.id.toolbar_back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow takes the same path as the system Back key, so it pops a register step
                // off the back stack before the screen itself is finished.
                onBackPressed();
            }
        });

        // Runs last, after the Toolbar's title and the insets listener are already set.
        setSupportActionBar(toolbar);
    }
}
