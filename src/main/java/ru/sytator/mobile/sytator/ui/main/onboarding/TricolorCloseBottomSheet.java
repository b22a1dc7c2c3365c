/*
 * Presents a full-screen consent bottom sheet that the user cannot cancel with back or an outside
 * touch, and reports the outcome through OnSheetListener. onCreateView inflates the layout, init
 * binds views and listeners, and updateTitleForTime then picks the texts and close-icon state by
 * comparing today with a fixed release date. onStart later pins the sheet expanded and
 * undraggable. Confirm is enabled only while the consent checkbox is checked and calls onAgree
 * before dismissing; close calls onClose. Text links open TransferDocumentsHelper's document, a
 * bundled policy PDF copied to cache, or the FAQ screen, which is also the fallback when the PDF
 * fails.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class TricolorCloseBottomSheet  extends BottomSheetDialogFragment {

    private ImageView close;
    private TextView more, title, description, description2, description3, cardTitle, cardDescription, consentText;
    private Button btnConfirm;
    private CheckBox checkbox;
    /**
     * Set only through the one-argument constructor; with the no-argument constructor it stays
     * null, and close and confirm then just dismiss.
     */
    private OnSheetListener onSheetListener;
    private View moreArrow;

    public TricolorCloseBottomSheet() {}

    public TricolorCloseBottomSheet(OnSheetListener onSheetListener) {
        this.onSheetListener = onSheetListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_tricolor_close_bottom_sheet, container, false);
        // init must run first, since updateTitleForTime writes to title, cardTitle,
        // cardDescription and close, which are bound there.
        init(view);
        updateTitleForTime();

        return view;
    }

    private void init(View view) {
        close = view.findViewById(R.id.close);

        title = view.findViewById(R.id.title);
        description = view.findViewById(R.id.description);
        description2 = view.findViewById(R.id.description2);
        description3 = view.findViewById(R.id.description3);
        more = view.findViewById(R.id.more);
        moreArrow = view.findViewById(R.id.more_arrow);

        cardTitle = view.findViewById(R.id.card_title);
        cardDescription = view.findViewById(R.id.card_description);
        consentText = view.findViewById(R.id.consent_text);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        checkbox = view.findViewById(R.id.checkbox_agree);

        close.setOnClickListener(v -> {
            if (onSheetListener != null) {
                onSheetListener.onClose();
            }
            dismiss();
        });

        String fullText = requireActivity().getString(R.string.descrip_3);
        String clickablePart = requireActivity().getString(R.string.descrip_3_clickable);

        // start is the first occurrence of the clickable phrase in the full string, and the span
        // covers exactly that phrase, so the two string resources must stay in step in every
        // translation.
        int start = fullText.indexOf(clickablePart);

        SpannableStringBuilder spannable = new SpannableStringBuilder(fullText);

        // Tapping the phrase hands off to TransferDocumentsHelper; updateDrawState drops the
        // default underline and paints the phrase in the primary color so it reads as a link.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                TransferDocumentsHelper.createAndOpen(requireContext());
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                int color = ContextCompat.getColor(requireContext(), R.color.colorPrimary);
                ds.setColor(color);
            }
        };
        spannable.setSpan(clickableSpan, start, start + clickablePart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        description3.setText(spannable);
        // LinkMovementMethod is what routes taps to the ClickableSpan; the transparent highlight
        // stops the tapped phrase from flashing a selection color.
        description3.setMovementMethod(LinkMovementMethod.getInstance());
        description3.setHighlightColor(Color.TRANSPARENT);

        View.OnClickListener openFaqListener = v -> openFaq();
        more.setOnClickListener(openFaqListener);
        moreArrow.setOnClickListener(openFaqListener);

        consentText.setOnClickListener(v -> openPdf("transfer/transfer_policy.pdf"));

        // Only later checkbox changes go through enableNextBtn; the initial enabled flag is set
        // below straight from the checkbox's current state.
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> enableNextBtn(isChecked));

        btnConfirm.setOnClickListener(v -> {
            if (onSheetListener != null) {
                onSheetListener.onAgree();
            }
            dismiss();
        });

        btnConfirm.setEnabled(checkbox.isChecked());
    }

    /**
     * Swaps the background and the text color along with the enabled flag. Resources are read
     * through the application context, so the call does not need an attached fragment. The null
     * check covers calls made before init binds the button.
     */
    private void enableNextBtn(boolean enabled) {
        if (btnConfirm == null)
            return;

        if (enabled) {
            btnConfirm.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
            btnConfirm.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
        } else {
            btnConfirm.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
            btnConfirm.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
        }
        btnConfirm.setEnabled(enabled);
    }

    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();
        if (dialog == null) return;

        // With cancel turned off, the dismiss calls in this class come only from the close icon
        // and the confirm button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            // A full-size window with a transparent background leaves only the inflated layout's
            // own background visible.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // design_bottom_sheet is the Material container that holds the inflated view. Giving it
        // MATCH_PARENT height and an expanded, non-draggable, non-hideable behavior pins the sheet
        // at full height. The cast relies on the dialog that BottomSheetDialogFragment builds.
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet == null) return;

        ViewGroup.LayoutParams lp = bottomSheet.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        bottomSheet.setBackgroundColor(Color.TRANSPARENT);

        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setSkipCollapsed(true);
        behavior.setDraggable(false);
        behavior.setHideable(false);
    }

    public interface OnSheetListener {
        void onClose();
        void onAgree();
    }

    /**
     * Left empty so a cancel event reports neither onClose nor onAgree to the listener.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
    }

    /**
     * Any failure, whether a missing asset, a copy error, a FileProvider mismatch or no app to
     * view PDFs, lands in the catch and opens the FAQ instead. The URI authority is the package
     * name plus ".provider" and must match a FileProvider declared for the app that exposes the
     * cache folder. FLAG_GRANT_READ_URI_PERMISSION lets the outside viewer read the file.
     */
    private void openPdf(String assetName) {
        try {
            File file = fileFromAsset(assetName);
            if (!file.exists() || !file.isFile()) {
                throw new IOException("PDF-файл не найден: " + assetName);
            }

            Uri uri = FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().getPackageName() + ".provider",
                    file
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);

        } catch (Exception e) {
            openFaq();
        }
    }

    private void openFaq() {
        Intent intent = new Intent(requireContext(), TransferFAQActivity.class);
        startActivity(intent);
    }

    /**
     * Copies the asset into cache/transfer/transfer_policy.pdf in 8192-byte chunks and overwrites
     * any earlier copy on each call; because the output name is fixed, every asset passed here
     * ends up at the same path. Try-with-resources closes both streams even when a read fails.
     */
    private File fileFromAsset(String assetName) throws IOException {
        File dir = new File(requireContext().getCacheDir(), "transfer");
        // mkdirs is tried only when the folder is missing; a false result then means creation
        // failed, and openPdf receives an IOException.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Failed to create folder for PDF");
        }

        File outFile = new File(dir, "transfer_policy.pdf");

        try (InputStream is = requireContext().getAssets().open(assetName);
             FileOutputStream fos = new FileOutputStream(outFile)) {

            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        }

        return outFile;
    }

    /**
     * Before the fixed release date the sheet shows the main title and card texts and a usable
     * close icon. From that date on it shows the after-date texts and hides the close icon, which
     * leaves confirm as the only way out. INVISIBLE keeps the icon's space so the header does not
     * shift.
     */
    private void updateTitleForTime() {
        LocalDate ld = LocalDate.now();
        LocalDate newRelease = LocalDate.of(2026, 12, 1);

        boolean isBefore2026 = ld.isBefore(newRelease);

        if (isBefore2026) {
            title.setText(R.string.tricolor_close_main_title);

            cardTitle.setText(R.string.descrip_4);
            cardDescription.setText(R.string.descrip_5);

            close.setEnabled(true);
            close.setVisibility(View.VISIBLE);
        } else {
            title.setText(R.string.tricolor_close_after_date_title);

            cardTitle.setText(R.string.descrip_4_after_date);
            cardDescription.setText(R.string.descrip_5_after_date);

            close.setEnabled(false);
            close.setVisibility(View.INVISIBLE);
        }
    }
}
