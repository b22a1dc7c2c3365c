/*
 * Checks that WebActivity shows its TITLE_KEY extra in the toolbar and loads the LINK_KEY extra
 * with JavaScript on, and that it finishes itself when started with no link.
 */
package ru.sytator.mobile.sytator.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends AppTest {

    @Test
    public void showsTheLinkUnderItsTitleAndClosesWithoutOne() {
        // The link points at the server that AppTest provides, so the loaded URL can be compared
        // as built.
        String link = server.baseUrl() + "payment/merchants/shop";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.TITLE_KEY, "Выбор камер")
                .putExtra(WebActivity.LINK_KEY, link);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Выбор камер", ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());
        WebView page = web.findViewById(R.id.web_view);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());

        // Only a title is given, so finishing here can come only from the missing link.
        WebActivity empty = Robolectric.buildActivity(WebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra(WebActivity.TITLE_KEY, "Пусто")).setup().get();
        assertTrue(empty.isFinishing());
    }
}
