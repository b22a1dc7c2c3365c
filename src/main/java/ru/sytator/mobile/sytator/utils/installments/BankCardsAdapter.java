/*
 * Shows a list of payment cards in a RecyclerView. Each row is labeled with the localized card
 * word, an asterisk and the last four characters of the card's masked number, on a background
 * chosen by whether auto payment is on. Row taps and long taps pass the row's PayCard to the
 * listener given at construction. The list is held by reference, so clearPayCards empties the very
 * list object that was passed to setPayCards.
 */
package ru.sytator.mobile.sytator.utils.installments;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.PayCard;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class BankCardsAdapter extends RecyclerView.Adapter<BankCardsAdapter.BankCardsVH>{
    public interface OnClickBankCardListener{
        void onClick(PayCard bankCard);
        void onLongClick(PayCard bankCard);
    }

    /**
     * getItemCount treats null as zero rows, and onBindViewHolder reads positions straight from
     * this list.
     */
    public List<PayCard> payCards;
    private final OnClickBankCardListener listener;

    /** Adopts the new list object; the previous one, which may be a caller's own, is left as it is. */
    public void setPayCards(List<PayCard> bankCards) {
        this.payCards = bankCards;
        notifyDataSetChanged();
    }

    /**
     * Calls clear on the held list rather than dropping it, so a list shared with the caller is
     * emptied as well; with no list set it does nothing and sends no change notice.
     */
    public void clearPayCards() {
        if(this.payCards!=null) {
            this.payCards.clear();
            notifyDataSetChanged();
        }
    }


    public BankCardsAdapter(OnClickBankCardListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public BankCardsVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.installment_item_credit_card, parent, false);
        return new BankCardsVH(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull BankCardsVH holder, int position) {
        // The check keeps get(position) off an empty or missing list.
        if (payCards != null && !payCards.isEmpty()) {
            holder.bind(payCards.get(position));
        }
    }


    @Override
    public int getItemCount() {
        return payCards == null ? 0 : payCards.size();
    }

    /**
     * Returns the last four characters: for a 16-character masked string ending in 1234 it takes
     * substring(12, 16), giving "1234". The input must be non-null and at least four characters
     * long, or substring throws.
     */
    private String getCardLastNumbers(String s){
        int strLenght = s.length();
        return s.substring(strLenght-4,strLenght);
    }

    public class BankCardsVH extends RecyclerView.ViewHolder{

        TextView cardNameField;
        OnClickBankCardListener listener;
        LinearLayout llCreditCard;

        @SuppressLint("ClickableViewAccessibility")
        public BankCardsVH(View itemView, OnClickBankCardListener _listener) {
            super(itemView);
            listener = _listener;
            cardNameField = itemView.findViewById(R.id.tv_card_name);
            llCreditCard = itemView.findViewById(R.id.ll_rv_credit_card);
        }

        /**
         * Called for each position shown, including when a row view is reused for another card.
         */
        public void bind(PayCard bankCard){

            String cardLastNumbers = getCardLastNumbers(bankCard.maskedPAN);
            // The label is the card string resource followed by " *" and the last digits, so a
            // card ending in 1234 shows the card word then " *1234".
            String cardName = SYTATORApplication.getAppContext().getString(R.string.card) + " *"+cardLastNumbers;
            cardNameField.setText(cardName);

            // Both branches set a background, so a reused row never keeps the previous card's
            // look: auto payment gives the cyan stroked one, anything else the grey one.
            if (bankCard.autoPayment){
                llCreditCard.setBackgroundResource(R.drawable.bg_light_cyan_rounded_stroke_solid);
            }else {
                llCreditCard.setBackgroundResource(R.drawable.bg_grey_rounded_no_stroke_solid);
            }

            // Listeners are replaced on every bind, so a reused row reports its current card, not
            // one it showed earlier.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null)
                        listener.onClick(bankCard);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(listener!=null)
                        listener.onLongClick(bankCard);
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });

        }
    }
}
