/*
 * Shows a help screen with three tappable text lines, each opening a bundled PDF in an external
 * viewer. A tap copies the named asset into the app cache directory and wraps that copy in a
 * content URI from the FileProvider whose authority is the package name plus ".provider". It then
 * fires a view intent for PDF data. The copy is written afresh on every tap, so the cached file
 * always mirrors the current asset.
 */
package ru.sytator.mobile.sytator.ui.camera.help;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.sytator.mobile.sytator.R;

public class RulesHelpFragment extends Fragment {

    /**
     * Factory with no arguments; the fragment needs no state beyond its layout.
     */
    public static RulesHelpFragment getInstance() {
        return new RulesHelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View mainView = layoutInflater.inflate(R.layout.fragment_help_rules, viewGroup, false);

        viewInit(mainView);

        return mainView;
    }

    /**
     * Binds each text line to an asset name; the names must match files in the assets folder, or
     * the tap ends in a RuntimeException from openPdf.
     */
    private void viewInit(@NonNull View mainView) {
        final TextView rulesOneView = mainView.findViewById(R.id.text_one);
        rulesOneView.setOnClickListener(v -> {
            openPdf("tariffs.pdf");
        });

        final TextView rulesTwoView = mainView.findViewById(R.id.text_two);
        rulesTwoView.setOnClickListener( v -> {
            openPdf("auto_pay.pdf");
        });

        final TextView rulesThreeView = mainView.findViewById(R.id.text_three);
        rulesThreeView.setOnClickListener( v -> {
            openPdf("license.pdf");
        });
    }

    /**
     * A failed asset copy is rethrown unchecked, so it crashes rather than silently doing nothing,
     * while a missing PDF viewer is only logged.
     */
    private void openPdf(String name) {
        File file = null;
        try {
           file = fileFromAsset(name);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The authority must match the provider declared for this package, and the provider's
        // paths must cover the cache directory where the copy lives.
        Uri pdfPath = FileProvider.getUriForFile(
                requireActivity(),
                requireActivity().getPackageName() + ".provider",
                file);

        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        // The grant flags let the receiving viewer open the content URI without holding any
        // storage permission of its own.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        pdfIntent.setDataAndType(pdfPath, "application/pdf");
        try {
            startActivity(pdfIntent);
        } catch(ActivityNotFoundException e) {
            Log.e("Open Pdf", e.getMessage());
        }
    }

    private File fileFromAsset(String assetName) throws IOException {
        // The output name is the asset name plus "-open.pdf", so "tariffs.pdf" becomes
        // "tariffs.pdf-open.pdf" in the cache directory; an existing file of that name is
        // overwritten.
        File outFile = new File(requireActivity().getCacheDir(), assetName + "-open.pdf");
        // Only asset names with a path separator need parent folders created; the three names used
        // here are flat.
        if (assetName.contains("/")) { outFile.getParentFile().mkdirs(); }
        copy(requireActivity().getAssets().open(assetName), outFile);

        return outFile;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The nested finally closes the input first
     * and still closes the output even if closing the input throws.
     */
    private void copy(InputStream inputStream, File output) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(output);

            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }
    }
}
