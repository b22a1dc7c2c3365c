/*
 * Checks HelpActivity as the camera settings screen opens it for the demo camera. open() builds
 * CameraSettingsActivity, clicks the help item and keeps the started activity in help. The helpers
 * read the current fragment and the toolbar title, and open menu pages or go back, idling so each
 * change of fragment finishes. The tests cover the menu and back navigation, toggling an answer,
 * PDFs copied from assets and served through the FileProvider, and the contact cards.
 */
package ru.sytator.mobile.sytator.ui.camera.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.camera.settings.CameraSettingsActivity;

/**
 * Help as the camera settings menu opens it (new Intent(activity, HelpActivity.class); the
 * profile tab opens it the same way), for the demo account LoginFragmentMain signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest extends AppTest {

    /**
     * Set by open(). Every other helper reads it, so each test calls open() first.
     */
    private HelpActivity help;

    private HelpActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraSettingsActivity.class).putExtra("camera_info", demoCamera());
        // setup() takes the settings screen through its start-up so the help item exists. idle()
        // lets pending work finish before the click.
        CameraSettingsActivity settings = Robolectric.buildActivity(CameraSettingsActivity.class, intent).setup().get();
        idle();
        settings.findViewById(R.id.help_item).performClick();
        // next() returns the activity started by the click. The cast fails if something other than
        // HelpActivity was started.
        help = (HelpActivity) next();
        return help;
    }

    private Fragment page() {
        // The page shown is whatever fragment currently fills the help container.
        return help.getSupportFragmentManager().findFragmentById(R.id.help_fragment_container_view);
    }

    private String title() {
        return ((TextView) help.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private void openPage(int menuItem) {
        help.findViewById(menuItem).performClick();
        // Runs pending work after the click so the new fragment is in place before page() or
        // title() reads it.
        idle();
    }

    private void back() {
        help.findViewById(R.id.toolbar_back_arrow).performClick();
        idle();
    }

    @Test
    public void eachPageOpensFromTheMenuAndBackReturnsToIt() {
        open();
        assertTrue(page() instanceof MainHelpFragment);
        assertEquals("Помощь", title());

        // The three arrays are read by the same index: item i must open page class i with title i.
        int[] items = {R.id.help_settings, R.id.help_question_answer, R.id.help_instruction,
                R.id.help_rules_tariffs, R.id.help_contacts};
        Class<?>[] pages = {SettingsHelpFragment.class, QuestionAnswerHelpFragment.class,
                InstructionHelpFragment.class, RulesHelpFragment.class, ContactsHelpFragment.class};
        String[] titles = {"Помощь по настройке", "Вопросы и ответы", "Инструкции", "Правила и тарифы", "Контакты"};
        for (int i = 0; i < items.length; i++) {
            openPage(items[i]);
            assertEquals(pages[i], page().getClass());
            assertEquals(titles[i], title());
            // Back must return to the main help page every time, not only after the first page.
            back();
            assertTrue(page() instanceof MainHelpFragment);
            assertEquals("Помощь", title());
        }
    }

    @Test
    public void answerOpensAndClosesUnderItsQuestion() {
        open();
        openPage(R.id.help_question_answer);
        // The question and its answer share a number in their ids: text_three and sub_text_three.
        View question = page().requireView().findViewById(R.id.text_three);
        View answer = page().requireView().findViewById(R.id.sub_text_three);
        assertEquals(View.GONE, answer.getVisibility());
        question.performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        // Opening one answer leaves the others closed.
        assertEquals(View.GONE, page().requireView().findViewById(R.id.sub_text_four).getVisibility());
        question.performClick();
        assertEquals(View.GONE, answer.getVisibility());
    }

    @Test
    public void pdfIsCopiedFromAssetsAndHandedToTheViewerThroughTheProvider() throws Exception {
        // Android creates the manifest's FileProvider with the app; Robolectric on first use.
        ProviderInfo declared = RuntimeEnvironment.getApplication().getPackageManager().getProviderInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), FileProvider.class), PackageManager.GET_META_DATA);
        // Creates the provider from the manifest entry so that its authority can answer the query
        // below.
        Robolectric.buildContentProvider(FileProvider.class).create(declared);
        open();
        openPage(R.id.help_rules_tariffs);
        page().requireView().findViewById(R.id.text_three).performClick();

        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets read permission on the URI, because the file belongs to this app.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = viewer.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("ru.sytator.mobile.sytator.provider", uri.getAuthority());

        // The provider serves the copy in the cache, and the copy is the bundled document.
        byte[] bundled;
        // Reads the asset directly, to compare it with what the provider serves.
        try (InputStream in = help.getAssets().open("license.pdf")) {
            bundled = in.readAllBytes();
        }
        assertTrue(bundled.length > 0);
        try (Cursor c = help.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The copy's name is the asset name with -open.pdf appended: license.pdf becomes
            // license.pdf-open.pdf.
            assertEquals("license.pdf-open.pdf", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bundled.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // The file in the cache directory has the same bytes as the asset, not only the same size.
        assertArrayEquals(bundled, Files.readAllBytes(new File(help.getCacheDir(), "license.pdf-open.pdf").toPath()));

        // Every document both pages offer is bundled and reaches the viewer the same way.
        int[] items = {R.id.text_one, R.id.text_two, R.id.text_three, R.id.text_four, R.id.text_five};
        for (int menu : new int[]{R.id.help_instruction, R.id.help_rules_tariffs}) {
            // The test is already on the rules page, so it goes back to the menu before opening
            // each page. In the second pass it goes back from the instructions page.
            back();
            openPage(menu);
            for (int item : items) {
                View entry = page().requireView().findViewById(item);
                // A page may have fewer than five entries, so ids missing from its view are
                // skipped.
                if (entry == null) continue;
                entry.performClick();
                Uri document = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
                assertEquals("ru.sytator.mobile.sytator.provider", document.getAuthority());
                // The URI's last segment names the copy in the cache directory, and the copy must
                // not be empty.
                assertTrue(document.getPath(), new File(help.getCacheDir(), document.getLastPathSegment()).length() > 0);
            }
        }
    }

    @Test
    public void contactsOpenTheDialerAndTheMessengerLinks() {
        open();
        openPage(R.id.help_contacts);
        // The phone card opens the dialer with a tel URI rather than calling directly.
        page().requireView().findViewById(R.id.card_phone).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());

        page().requireView().findViewById(R.id.card_telegram).performClick();
        Intent telegram = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("t.me", telegram.getData().getHost());

        page().requireView().findViewById(R.id.card_send_text).performClick();
        Intent support = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // The support card opens a web link whose fragment selects the support page.
        assertEquals("Cases/create/sub2", support.getData().getFragment());
    }
}
