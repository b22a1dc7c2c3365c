/*
 * Bottom sheet that offers to connect a trial, with two screens in one layout: a first screen with
 * the offer and agreement text, and a one-ruble screen reached when the user has no saved pay
 * cards. The user's cards are fetched into currentUserPayCards when the view is created. The
 * connect button uses that list to show either the one-ruble screen or a nested
 * CardListInstallmentSheet. Choosing a card there calls connectTrial with the devcode from
 * setDevcode. isOneRubleScreenShow lets Back return from the second screen to the first, and
 * results reach the host through OnClickActivateTrialListener.
 */
package ru.sytator.mobile.sytator.utils.installments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CardListResponse;
import ru.sytator.mobile.sytator.api.pojo.PayCard;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class ActivateTrialSheet extends BottomSheetDialogFragment {

    /**
     * Set only by the two-argument constructor; the no-argument constructor leaves this and
     * context null.
     */
    @Nullable private OnClickActivateTrialListener listener;
    @Nullable private CardListInstallmentSheet cardListInstallmentSheet;
    @Nullable private Context context;

    /**
     * Replaced in place by getAddedBankCardList and onRefreshCardList; its emptiness decides which
     * screen the connect button opens.
     */
    private final List<PayCard> currentUserPayCards = new ArrayList<>();

    private CardView cardView;
    private TextView trialBottomHint;
    private Button btnConnectFree;
    private LinearLayout bottomConfirm;
    private ImageView cardsImage;
    private TextView oneRubelText;
    private Button oneRubelNextBtn;

    /**
     * True only between showOneRubleScreen and the next showFirstScreen; the Back key handler
     * reads it.
     */
    private boolean isOneRubleScreenShow = false;

    /**
     * Stays null until setDevcode is called, and is passed as-is to connectTrial when a card is
     * chosen.
     */
    private String devcode;

    /**
     * Fragments recreated by the system are built through this public no-argument constructor,
     * which sets no listener.
     */
    public ActivateTrialSheet(){}

    public ActivateTrialSheet(Context context, OnClickActivateTrialListener listener){
        this.listener = listener;
        this.context = context;
    }

    public void setDevcode(String devcode) {
        this.devcode = devcode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trial_pay_popup, container, false);
        // Views are bound before the card request starts, so its callback always finds the list
        // field ready.
        init(view);
        getAddedBankCardList();
        onCreateAnimation(0,false,0);
        return view;
    }

    private void init(View view){
        cardView = view.findViewById(R.id.cardView);
        trialBottomHint = view.findViewById(R.id.trial_bottom_hint);
        btnConnectFree = view.findViewById(R.id.btn_connect_free);
        btnConnectFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the card list callback has not yet filled the list, it is empty, so this
                // branch shows the one-ruble screen.
                if(currentUserPayCards.isEmpty()){
                    showOneRubleScreen();
                }else {
                    showUserCardList();
                }
            }
        });
        bottomConfirm = view.findViewById(R.id.bottom_confirm);
        cardsImage = view.findViewById(R.id.cards_image);
        oneRubelText = view.findViewById(R.id.one_rubel_text);
        oneRubelNextBtn = view.findViewById(R.id.one_rubel_next_btn);

        oneRubelNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebViewForPay();
            }
        });

        // The clickable part covers characters 23 to 33 of the string resource; setSpan throws
        // IndexOutOfBoundsException if the text is shorter than 33 characters.
        Spannable spannable = new SpannableString(getString(R.string.confirm_trial_auto_pay_agreement));
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Only this call checks the listener for null; the sheet is dismissed either way.
                if(listener != null)
                    listener.onShowTermsClick();
                dismiss();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        },23, 33,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = view.findViewById(R.id.trial_payment_agreement);
        textView.setText(spannable);
        // Without LinkMovementMethod the ClickableSpan would draw but never receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Restores the first screen; it must toggle the same seven views as showOneRubleScreen, in
     * reverse, and clear the flag.
     */
    private void showFirstScreen(){
        isOneRubleScreenShow = false;
        cardView.setVisibility(View.VISIBLE);
        trialBottomHint.setVisibility(View.VISIBLE);
        btnConnectFree.setVisibility(View.VISIBLE);
        bottomConfirm.setVisibility(View.VISIBLE);

        cardsImage.setVisibility(View.GONE);
        oneRubelText.setVisibility(View.GONE);
        oneRubelNextBtn.setVisibility(View.GONE);
    }

    private void showOneRubleScreen(){
        isOneRubleScreenShow = true;

        cardView.setVisibility(View.GONE);
        trialBottomHint.setVisibility(View.GONE);
        btnConnectFree.setVisibility(View.GONE);
        bottomConfirm.setVisibility(View.GONE);

        cardsImage.setVisibility(View.VISIBLE);
        oneRubelText.setVisibility(View.VISIBLE);
        oneRubelNextBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The payment page itself is opened by the host through onPayClick.
     */
    private void openWebViewForPay(){
        listener.onPayClick();
    }

    /**
     * Opens the card list as a non-cancelable nested sheet in trial mode on the activity's
     * fragment manager; every callback except onError and onRefreshCardList dismisses it.
     */
    public void showUserCardList(){
        (cardListInstallmentSheet = new CardListInstallmentSheet(requireActivity(), currentUserPayCards, new CardListInstallmentSheet.OnClickInstallmentListener() {
            // Resets this sheet to the first screen, then requests the trial with the stored
            // devcode.
            @Override
            public void onPayClick() {
                showFirstScreen();
                connectTrial(devcode);
                cardListInstallmentSheet.dismiss();
            }

            @Override
            public void onAddNewCard() {
                showOneRubleScreen();
                cardListInstallmentSheet.dismiss();
            }

            // Re-fetches the cards, since the nested sheet may have changed them.
            @Override
            public void onClose() {
                showFirstScreen();
                getAddedBankCardList();
                cardListInstallmentSheet.dismiss();
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }

            @Override
            public void onRefreshCardList(List<PayCard> payCards) {
                // An empty refreshed list triggers a new server fetch instead of clearing the
                // local list, so the old cards stay until that fetch replaces them.
                if(payCards.isEmpty())
                    getAddedBankCardList();
                else{
                    currentUserPayCards.clear();
                    currentUserPayCards.addAll(payCards);
                }
            }
        })).setCancelable(false);
        cardListInstallmentSheet.setTrialMode();
        cardListInstallmentSheet.show(requireActivity().getSupportFragmentManager(), "TAG");
    }

    /**
     * Reads "message" from the JSON response for both outcomes. On SUCCESS it notifies the host,
     * shows a toast through the application context and dismisses. Any other state shows the
     * message in an error dialog. A null or non-JSON response, or one without "message", falls
     * into the catch and shows the generic error string.
     */
    private void connectTrial(String devcode){
        MobileRetrofitService.getInstance().connectTrial(devcode, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(@NonNull RestState restState, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String message = jsonObject.getString("message");
                    if(restState == RestState.SUCCESS) {
                        listener.onEnableTrial();
                        Toast.makeText(SYTATORApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else {
                        showError(message);
                    }
                } catch (Exception e){
                    showError(getString(R.string.error_trial_connect));
                    Log.e("ActivateTrialSheet", "Error connectTrial",e);
                }
            }
        });
    }

    /**
     * Builds an error dialog whose custom title holds the message and an OK button. The key
     * listener returns true for every Back event, and outside touches are off. So only OK, which
     * calls listener.onClose and then closes the dialog, can end it. The sheet itself is also made
     * non-cancelable here.
     */
    private void showError(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);

        View v = View.inflate(requireActivity(), R.layout.error_dialog_view, null);
        builder.setCustomTitle(v);
        TextView tv_message = v.findViewById(R.id.tv_error_message);
        tv_message.setText(message);

        AlertDialog dialog = builder.create();
        TextView okButton = v.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(view -> {
            listener.onClose();
            dialog.dismiss();
        });
        this.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_BACK);
        dialog.show();
    }

    /**
     * The list is replaced only when the response has a non-null payCards; a null field or an
     * error leaves the current contents as they are.
     */
    private void getAddedBankCardList(){
        MobileRetrofitService mobileRetrofitService = MobileRetrofitService.getInstance();
        mobileRetrofitService.getCardList(new MobileRetrofitService.OnMobileRestHandler.OnGetCardListCallback() {
            @Override
            public void onCallback(@NonNull CardListResponse cardListResponse) {
                if(cardListResponse.payCards != null){
                    currentUserPayCards.clear();
                    currentUserPayCards.addAll(cardListResponse.payCards);
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set in onCreate, before onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The bottom sheet container exists only once the dialog is shown, so sizing and the key
        // listener are set up here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                setupFullHeight(bottomSheetDialog);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        // Acts only on ACTION_UP, so one press triggers it once; from the
                        // one-ruble screen it goes back to the first screen, otherwise it tells
                        // the host to close.
                        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            if(isOneRubleScreenShow){
                                showFirstScreen();
                            }else {
                                listener.onClose();
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Fully extend bottom sheet
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {// Если кнопка оплатить не видна - возможно не правильно расчитывается высота bottomsheet
        // Height is the window height minus the status bar and toolbar: for a 2000 px window, 63
        // px status bar and 147 px toolbar, the sheet gets 1790 px. It is then expanded so it
        // opens fully rather than at peek height.
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        int toolbarHeight = getToolbarHeight();
        int statusBarHeight = getStatusBarHeight();

        // When layout params are null the height is left unchanged, but they are still set back.
        if (layoutParams != null) {
            layoutParams.height = windowHeight - statusBarHeight - toolbarHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Reads the platform dimension "status_bar_height"; returns 0 when that resource is not found.
     */
    private int getStatusBarHeight(){
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height","dimen","android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns the content view's top minus the top of the window's visible display frame.
     */
    private int getStatusBarHeight2() {
        Rect rectangle = new Rect();
        Window window = this.requireActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        int contentViewTop =
                window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = contentViewTop - statusBarHeight;
        return titleBarHeight;
    }

    private int getToolbarHeight(){
        int height = 0;
        // The fragment's context is its host activity; height is 0 if that activity has no
        // R.id.toolbar view or it has not been laid out yet.
        Toolbar toolbar = ((Activity) requireContext()).findViewById(R.id.toolbar);
        if(toolbar != null) {
            height = toolbar.getHeight();
        }
        return height;
    }

    /**
     * heightPixels is measured for the default display in its current orientation.
     */
    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) requireContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        return height;
    }

    /**
     * onPayClick comes from the one-ruble next button, onEnableTrial after a successful connect,
     * onError from the nested card sheet, onClose from Back or the error dialog's OK, and
     * onShowTermsClick from the agreement link.
     */
    public interface OnClickActivateTrialListener{
        void onPayClick();
        void onEnableTrial();
        void onError(String error);
        void onClose();
        void onShowTermsClick();
    }
}
