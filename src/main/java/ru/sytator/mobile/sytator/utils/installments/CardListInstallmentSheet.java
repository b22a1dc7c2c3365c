/*
 * Shows the user's payment cards in a full-height bottom sheet. There a card can be made active,
 * deleted after confirmation or a new one requested, and the host can be told to pay or close. A
 * tap on a card posts its bindingId as the active card, and a confirmed long press posts a
 * removal. After either succeeds, the list is fetched again, passed to the host through
 * onRefreshCardList and put into the adapter. The progress bar is shown before each request and
 * hidden in its callback, and the host can push its own list through updateCardList.
 */
package ru.sytator.mobile.sytator.utils.installments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CardListResponse;
import ru.sytator.mobile.sytator.api.pojo.PayCard;

public class CardListInstallmentSheet extends BottomSheetDialogFragment {

    /**
     * onRefreshCardList receives the server's list after each successful select or delete; onError
     * receives a fixed text after a failed select and the server's response string after a failed
     * removal.
     */
    public interface OnClickInstallmentListener{
        void onPayClick();
        void onAddNewCard();
        void onClose();
        void onRefreshCardList(List<PayCard> payCards);
        void onError(String s);
    }

    /**
     * Used only for the RecyclerView's layout manager; dialogs, strings and the window size go
     * through the fragment's own activity instead.
     */
    private final Context context;
    private final List<PayCard> currentUserPayCards;
    /**
     * Chooses which flag cardSetActive sends. It starts false and setTrialMode can only turn it
     * on, so it must be called before the user taps a card to take effect.
     */
    private boolean isTrialMode;

    private BankCardsAdapter rvBankCardsAdapter;
    private ProgressBar progressBarActiveCard;
    /**
     * Routes a row tap to making the card active, and a long press to the delete confirmation.
     */
    private final BankCardsAdapter.OnClickBankCardListener bankCardListener = new BankCardsAdapter.OnClickBankCardListener() {
        @Override
        public void onClick(PayCard bankCard) {
            cardSetActive(bankCard);
        }

        @Override
        public void onLongClick(PayCard bankCard) {
            showDeleteCardDialog(bankCard);
        }
    };


    private final OnClickInstallmentListener listener;

    public CardListInstallmentSheet(Context _context, List<PayCard> _currentUserPayCards, OnClickInstallmentListener _listener){
        isTrialMode = false;
        listener = _listener;
        context = _context;
        currentUserPayCards = _currentUserPayCards;
    }

    /**
     * One-way switch: nothing in this class sets the flag back to false.
     */
    public void setTrialMode(){
        isTrialMode = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.installment_card_list_popup, container, false);
        init(v);
        onCreateAnimation(0,false,0);

        return v;
    }

    private void init(View v) {

        RecyclerView rvBankCards = v.findViewById(R.id.bank_cards_rv);
        rvBankCards.setLayoutManager(new LinearLayoutManager(context));
        rvBankCardsAdapter = new BankCardsAdapter(bankCardListener);
        // The adapter keeps this same list object until a refreshed list replaces it.
        rvBankCardsAdapter.setPayCards(currentUserPayCards);
        rvBankCards.setAdapter(rvBankCardsAdapter);

        progressBarActiveCard = v.findViewById(R.id.progressBankCardList);

        Button btnPay = v.findViewById(R.id.btn_pay);
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPayClick();
            }
        });

        LinearLayout btnAddNewCard = v.findViewById(R.id.btn_add_new_bank_card);
        btnAddNewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAddNewCard();
                // The bar shown here is hidden again only by the callback of a later select or
                // delete request in this class; updateCardList does not touch it.
                if(progressBarActiveCard!=null){
                    progressBarActiveCard.setVisibility(View.VISIBLE);
                }
            }
        });

        TextView tvBack = v.findViewById(R.id.btn_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back and close behave the same way: the host hears onClose before the sheet is
                // dismissed.
                listener.onClose();
                dismiss();
            }
        });

        ImageView ivClose = v.findViewById(R.id.btn_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClose();
                dismiss();
            }
        });
    }

    private void cardSetActive(PayCard bankCard) {
        if(progressBarActiveCard!=null){
            progressBarActiveCard.setVisibility(View.VISIBLE);
        }

        Gson gson = new Gson();
        Map<String, Object> payloadData = new HashMap<>();
        payloadData.put("bindingId", bankCard.bindingId);
        // The JSON always carries bindingId plus one flag, trial in trial mode and autoPayment
        // otherwise, both set to true. For binding "b1" in normal mode the body holds bindingId
        // "b1" and autoPayment true.
        if (isTrialMode) {
            payloadData.put("trial", true);
        }else{
            payloadData.put("autoPayment", true);
        }

        String payLoad = gson.toJson(payloadData);
        MobileRetrofitService.getInstance().cardSetActive(payLoad, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String responseStr) {
                if(progressBarActiveCard!=null){
                    progressBarActiveCard.setVisibility(View.GONE);
                }
                // A state that is neither SUCCESS nor ERROR only hides the progress bar.
                if(restState==RestState.SUCCESS){
                    getBankCardList();
                }else if(restState==RestState.ERROR){
                    // The host gets a fixed message here, not the server's response.
                    listener.onError("Не удалось выбрать карту, попробуйте позже");
                }
            }
        });
    }

    /**
     * Fetches the card list again after a change. A response with a null payCards list is ignored
     * and the error callback is empty, so on failure the sheet keeps the old list and the host is
     * not told.
     */
    private void getBankCardList() {
        MobileRetrofitService.getInstance().getCardList(new MobileRetrofitService.OnMobileRestHandler.OnGetCardListCallback() {
            @Override
            public void onCallback(CardListResponse cardListResponse) {
                if(cardListResponse.payCards!=null){
                    // The host is told first; the adapter then switches to the response's list,
                    // which from then on is the list it holds.
                    listener.onRefreshCardList(cardListResponse.payCards);
                    if(rvBankCardsAdapter!=null) {
                        rvBankCardsAdapter.setPayCards(cardListResponse.payCards);
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    /**
     * Before onCreateView has run, the adapter does not exist and this call does nothing; the list
     * is not kept for later.
     */
    public void updateCardList(List<PayCard> payCards){
        if(rvBankCardsAdapter!=null) {
            rvBankCardsAdapter.setPayCards(payCards);
        }
    }

    /**
     * The custom title layout holds the message and both buttons. The dialog is created before
     * their listeners are set because each listener dismisses it.
     */
    private void showDeleteCardDialog(PayCard bankCard) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);

        @SuppressLint("InflateParams") View customAlertLayout = View.inflate(requireActivity(), R.layout.before_delete_bank_card_alert_dialog, null);
        builder.setCustomTitle(customAlertLayout);

        // The message joins the first text, the full masked card number and the end text, with no
        // separators added here.
        String textFirst = getString(R.string.delete_bank_card_first_text) + bankCard.maskedPAN + getString(R.string.delete_bank_card_end_text);
        TextView tvTitle = customAlertLayout.findViewById(R.id.you_want_delete_card_title);
        tvTitle.setText(textFirst);

        AlertDialog dialog = builder.create();

        TextView btnDeleteCard = customAlertLayout.findViewById(R.id.delete_btn);
        btnDeleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The removal request is started first and the dialog closes at once; the result
                // arrives later through onDeleteCardClick's callback.
                onDeleteCardClick(bankCard.bindingId);
                dialog.dismiss();
            }
        });

        TextView btnCancel = customAlertLayout.findViewById(R.id.cancel_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Posts a JSON body holding just the bindingId: on SUCCESS the list is reloaded, and on ERROR
     * the raw response string goes to the host.
     */
    private void onDeleteCardClick(String bindingId) {
        if(progressBarActiveCard!=null){
            progressBarActiveCard.setVisibility(View.VISIBLE);
        }
        Gson gson = new Gson();
        Map<String, Object> payloadData = new HashMap<>();
        payloadData.put("bindingId",bindingId);
        String payLoad = gson.toJson(payloadData);
        MobileRetrofitService.getInstance().cardRemove(payLoad, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String responseStr) {
                if(progressBarActiveCard!=null){
                    progressBarActiveCard.setVisibility(View.GONE);
                }
                if(restState == RestState.SUCCESS){
                    getBankCardList();
                }else if(restState == RestState.ERROR){
                    listener.onError(responseStr);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle runs in onCreate so the theme is in place before onCreateDialog builds the
        // dialog.
        int theme = R.style.BottomSheetDialogTheme;
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, theme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The height is set on each show, when the fragment's view is already inside the dialog's
        // bottom sheet container.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            setupFullHeight(d);
        });

        return dialog;
    }

    /**
     * Makes the sheet container as tall as the display and sets the behavior to expanded, so the
     * sheet opens fully instead of at its collapsed height.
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
     * Returns the default display's height in pixels, read through the fragment's context; that
     * context must be an Activity or the cast throws.
     */
    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) requireContext()).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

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
}
