/*
 * Lists PDF guides bundled as app assets and opens the tapped one in an outside viewer. openPdf
 * has fileFromAsset and copy write the named asset into the cache directory, turns that file into
 * a content URI through the app's FileProvider, and fires an ACTION_VIEW intent that grants read
 * and write access to that URI. Each tap copies the asset again and overwrites the earlier cached
 * copy, because FileOutputStream truncates an existing file.
 */
package ru.sytator.mobile.sytator.ui.camera.help;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class InstructionHelpFragment extends Fragment {

    public static InstructionHelpFragment getInstance() {
        return new InstructionHelpFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_instruction, container, false);
        viewInit(view);
        return view;
    }

    /**
     * Each entry passes only an asset name; a name with no matching file in the assets makes the
     * open throw, which openPdf logs.
     */
    private void viewInit(View view) {
        TextView textOne = view.findViewById(R.id.text_one);
        textOne.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPdf("gid_home_SCI-1.pdf");
            }
        });

        TextView textTwo = view.findViewById(R.id.text_two);
        textTwo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPdf("instruction_home_SCI-1.pdf");
            }
        });

        TextView textThree = view.findViewById(R.id.text_three);
        textThree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPdf("gid_street_SCO-1.pdf");
            }
        });

        TextView textFour = view.findViewById(R.id.text_four);
        textFour.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPdf("instruction_street_SCO-1.pdf");
            }
        });

        TextView textFive = view.findViewById(R.id.text_five);
        textFive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPdf("5_help_Android.pdf");
            }
        });
    }

    /**
     * A failed copy returns early, so no URI is built and no intent is sent.
     */
    private void openPdf(String path) {
        File file;
        try {
            file = fileFromAsset(path);
        } catch (IOException e) {
            // A failed copy is logged and nothing is opened.
            Log.e("Open Pdf", "Could not copy asset " + path, e);
            return;
        }

        // The authority must equal the provider's declared one, package name plus '.provider', and
        // the cache directory must be among its shared paths, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(requireActivity(),
                requireActivity().getPackageName() + ".provider",
                file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Another app cannot read this app's cache directory directly; these flags let the
        // receiving viewer open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "application/pdf");

        // With no installed app able to show a PDF the launch throws, and this is only logged.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Open Pdf", e.getMessage());
        }
    }

    private File fileFromAsset(String path) throws IOException {
        // The cache file is named after the asset plus a suffix: for example, 'gid_home_SCI-1.pdf'
        // becomes 'gid_home_SCI-1.pdf-open.pdf'.
        File file = new File(requireActivity().getCacheDir(), path + "-open.pdf");
        // An asset name with a folder part gives a nested cache path, and its parent folders must
        // exist before the output stream can be opened.
        if (path.contains("/")) file.getParentFile().mkdirs();
        copy(requireActivity().getAssets().open(path), file);
        return file;
    }

    private void copy(InputStream inputStream, File file) throws IOException {
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            // Copies in 1 KB chunks: read returns -1 at the end of the stream, and only the bytes
            // actually read are written, so a short last chunk adds no stale bytes.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1)
                output.write(buffer, 0, length);
        } finally {
            // The output is closed even when closing the input fails
            try {
                if (inputStream != null) inputStream.close();
            } finally {
                if (output != null) output.close();
            }
        }
    }
}
