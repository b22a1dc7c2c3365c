/*
 * Bottom sheet asking the user to turn on automatic installment payments. It shows the next
 * payment date and sum from the given CameraInfo, and an agreement link whose tap notifies the
 * host and closes the sheet. The connect button is enabled and styled by the agreement checkbox;
 * pressing it calls onAutoPayClick and dismisses. "Not now" and the close icon only dismiss. The
 * sheet is sized to the full window height when shown and again on configuration changes.
 */
package ru.sytator.mobile.sytator.utils.installments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import ru.sytator.mobile.sytator.utils.Utils;

public class AutoPayInstallmentSheet extends BottomSheetDialogFragment {

    /**
     * Both fields are fixed at construction; the sheet only calls the listener and reads the
     * installment data.
     */
    private final OnClickInstallmentListener listener;
    private final CameraInfo cameraInfo;

    public AutoPayInstallmentSheet(CameraInfo cameraInfo, OnClickInstallmentListener listener){
        this.listener = listener;
        this.cameraInfo = cameraInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.installment_auto_pay_popup, container, false);
        init(view);
        onCreateAnimation(0,false,0);
        return view;
    }

    private void init(View view){
        CheckBox chbAgree = view.findViewById(R.id.checkbox_agree);
        TextView tvAgreement = view.findViewById(R.id.tv_confirm_auto_payment_agreement);
        Button btnConnectAutoPayment = view.findViewById(R.id.btn_connect_auto_payment);
        TextView btnNotNow = view.findViewById(R.id.btn_not_now);
        ImageView btnClose = view.findViewById(R.id.btn_close);
        TextView tvPaymentDate = view.findViewById(R.id.tv_payment_date);
        TextView tvPaymentSum = view.findViewById(R.id.tv_payment_sum);

        // The installment date string is parsed as a long before formatting as dd.MM.yyyy; a
        // non-numeric value throws NumberFormatException during view creation.
        tvPaymentDate.setText(Utils.getDate(Long.parseLong(cameraInfo.getInstallment().getDate()),"dd.MM.yyyy"));
        tvPaymentSum.setText(cameraInfo.getInstallment().getSum());

        // The button's state before the first tap comes from the layout; each tap then sets
        // enabled state, background and text colour together.
        chbAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chbAgree.isChecked()) {
                    btnConnectAutoPayment.setEnabled(true);
                    btnConnectAutoPayment.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(),
                            R.drawable.ripple_effect_big_button));
                    btnConnectAutoPayment.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(),
                            R.color.white));
                } else {
                    btnConnectAutoPayment.setEnabled(false);
                    btnConnectAutoPayment.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(),
                            R.drawable.button_gray_round_stroke));
                    btnConnectAutoPayment.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }
            }
        });

        // The clickable part covers characters 25 to 49 of the string resource; a shorter text
        // makes setSpan throw IndexOutOfBoundsException.
        Spannable spannable = new SpannableString(getString(R.string.confirm_auto_payment_agreement));
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                listener.onSpannableTextClick();
                dismiss();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        },25, 49,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAgreement.setText(spannable);
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        // Notifies the host before dismissing, so the callback still runs while the fragment is
        // attached.
        btnConnectAutoPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAutoPayClick();
                dismiss();
            }
        });

        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateDialog so the dialog is built with this theme.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The design_bottom_sheet container can only be found after the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                setupFullHeight(bottomSheetDialog);
            }
        });
        return dialog;
    }

    /**
     * Fully extend bottom sheet
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        // Unlike ActivateTrialSheet, nothing is subtracted: a 2000 px window gives a 2000 px
        // sheet, then it is expanded fully.
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) requireContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Re-applies the full height after a rotation, for example from 2000 px to 1080 px. The
     * expanded state is not set again here. requireNonNull throws if the fragment has no dialog at
     * that moment.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FrameLayout bottomSheet = Objects.requireNonNull(getDialog()).findViewById(R.id.design_bottom_sheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
    }

    /**
     * onAutoPayClick comes from the enabled connect button and onSpannableTextClick from the
     * agreement link; both are followed by dismiss.
     */
    public interface OnClickInstallmentListener{
        void onAutoPayClick();
        void onSpannableTextClick();
    }
}
