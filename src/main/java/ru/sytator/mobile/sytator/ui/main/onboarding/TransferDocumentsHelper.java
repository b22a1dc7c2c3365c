/*
 * Copies a bundled PDF form into the app cache and opens it in a viewer through a content URI from
 * FileProvider; createAndOpen is the only way in. Any failure on the way is logged and falls back
 * to the form's web page: the copy, the URI or a missing viewer. If no app can open that page
 * either, a short toast is shown.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.sytator.mobile.sytator.R;

/**
 * Opens the refund application form of the transfer ("заявление на возврат денежных средств").
 * The form ships as a PDF in the assets; it is copied into the cache folder "transfer" (the folder
 * the FileProvider "<package>.provider" shares) and handed to a PDF viewer. Without a viewer the
 * form's page on the site opens instead.
 */
public class TransferDocumentsHelper {
    private static final String ASSET_NAME = "transfer/transfer_money_back_blank.pdf";
    private static final String FILE_NAME = "transfer_money_back_blank.pdf";
    private static final String FORM_LINK = "https://service.example/app/transfer-money-back-blank";

    private TransferDocumentsHelper() {
    }

    public static void createAndOpen(Context context) {
        try {
            File file = createFromAsset(context);
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // the provider shares; that lands in the catch below and opens the web page instead.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // The viewer app gets read access to this one URI only through this flag.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Starting an activity from a context that is not an Activity needs a new task, so the
            // flag is added only then.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("TransferDocuments", "Error open refund form", e);
            openFormLink(context);
        }
    }

    private static void openFormLink(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FORM_LINK));
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing browser is handled here, and it ends in a toast shown through the
            // application context.
            Toast.makeText(context.getApplicationContext(), R.string.transfer_document_open_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the asset into the cache on every call, overwriting the earlier copy.
     */
    private static File createFromAsset(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "transfer");
        // mkdirs can fail; the exception then reaches the catch in createAndOpen and the web page
        // opens.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Failed to create folder for PDF");
        }
        File outFile = new File(dir, FILE_NAME);
        // Both streams close on exit, even when the copy fails midway; a partial file may then
        // stay until the next call overwrites it.
        try (InputStream is = context.getAssets().open(ASSET_NAME);
             FileOutputStream fos = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at the end of the asset. Only len bytes
            // of each chunk are written, because the last read is usually short.
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        }
        return outFile;
    }
}
