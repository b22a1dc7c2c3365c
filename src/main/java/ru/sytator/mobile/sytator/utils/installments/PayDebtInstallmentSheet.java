/*
 * Offers to pay an installment debt in a full-height bottom sheet, showing the delay and sum from
 * the camera's installment. An agreement checkbox switches the pay button's enabled state and
 * look, and the agreement text holds a tappable link. Each action reports to the host listener
 * first and then dismisses the sheet. The no-argument constructor leaves camera and listener null,
 * which onCreateView treats as the sign to close at once. The height is set to the display height
 * when the sheet is shown and again on configuration changes.
 */
package ru.sytator.mobile.sytator.utils.installments;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class PayDebtInstallmentSheet extends BottomSheetDialogFragment {

    /**
     * Each callback is made just before the sheet dismisses itself.
     */
    public interface OnClickInstallmentListener{
        void onPayClick();
        void onSpannableTextClick();
        void onClose();
    }

    private final OnClickInstallmentListener listener;
    private final CameraInfo cameraInfo;

    public PayDebtInstallmentSheet() {
        this(null, null);
    }

    public PayDebtInstallmentSheet(CameraInfo _cameraInfo, OnClickInstallmentListener _listener){
        listener = _listener;
        cameraInfo = _cameraInfo;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A sheet the system recreates has lost its camera and listener: it closes at once.
        if (listener == null) {
            dismissAllowingStateLoss();
            return null;
        }

        View v = inflater.inflate(R.layout.installment_pay_debt_popup, container, false);
        init(v);
        onCreateAnimation(0,false,0);

        return v;
    }

    private void init(View v) {

        ImageView ivClose = v.findViewById(R.id.btn_close);
        CheckBox chbAgree = v.findViewById(R.id.checkbox_agree);
        TextView tvAgreement = v.findViewById(R.id.tv_confirm_auto_payment_agreement);
        Button btnPay = v.findViewById(R.id.btn_pay);
        TextView tvNotNow = v.findViewById(R.id.btn_not_now);
        TextView tvExpirationDays = v.findViewById(R.id.tv_expiration_days);
        TextView tvPaymentSum = v.findViewById(R.id.tv_payment_sum);

        // cameraInfo and its installment must be non-null here, because the check in onCreateView
        // looks only at the listener.
        tvExpirationDays.setText(cameraInfo.getInstallment().getDelay());
        tvPaymentSum.setText(cameraInfo.getInstallment().getSum());

        // The pay button's enabled state, background and text color change only here, so before
        // the first tap they are whatever the layout defines. Ticking gives the ripple button with
        // white text, and unticking the gray stroked one with light gray text.
        chbAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chbAgree.isChecked()) {
                    btnPay.setEnabled(true);
                    btnPay.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
                    btnPay.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
                }else{
                    btnPay.setEnabled(false);
                    btnPay.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
                    btnPay.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }
            }
        });


        // The agreement text is a string resource and the link covers characters 25 to 48. An
        // edited or translated string must keep the link words in that range, and a string shorter
        // than 49 characters makes setSpan throw.
        SpannableString spannableString = new SpannableString(getString(R.string.confirm_auto_payment_agreement));
        ClickableSpan onClickSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // A tap on the link reports onSpannableTextClick and closes the sheet without any
                // pay action.
                listener.onSpannableTextClick();
                dismiss();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link in the primary color, without an underline.
                ds.setColor(getResources().getColor(R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        };

        // Character range of the agreement link inside the text
        spannableString.setSpan(onClickSpan, 25, 49, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvAgreement.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reachable only while the button is enabled, which within this class needs the
                // checkbox ticked.
                listener.onPayClick();
                dismiss();
            }
        });

        tvNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Not now and the close icon do the same thing: onClose, then dismiss.
                listener.onClose();
                dismiss();
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClose();
                dismiss();
            }
        });


    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate so the theme is in place before onCreateDialog builds the dialog.
        int theme = R.style.BottomSheetDialogTheme;
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, theme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing waits for the show event, when the dialog's bottom sheet container holds the
        // fragment's view.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            setupFullHeight(d);
        });
        return dialog;
    }


    /**
     * Same sizing as the card list sheet: the container is made as tall as the display and the
     * behavior is set to expanded.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Returns the default display's height in pixels; the fragment's context must be an Activity,
     * or the cast throws.
     */
    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) requireContext()).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only the height is recomputed after a configuration change. getDialog must not be null,
        // or requireNonNull throws.
        super.onConfigurationChanged(newConfig);
        FrameLayout bottomSheet = Objects.requireNonNull(getDialog()).findViewById(R.id.design_bottom_sheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
    }

}
