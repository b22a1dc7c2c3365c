/*
 * Shows the help contact cards and turns each tap into an analytics event followed by an outside
 * intent, either a web page opened with ACTION_VIEW or a phone number handed to the dialer.
 * onCreateView inflates the layout and viewInit wires each of the six cards once per created view.
 * The listeners keep no state of their own, so every tap repeats the same event-then-launch
 * sequence.
 */
package ru.sytator.mobile.sytator.ui.camera.help;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class ContactsHelpFragment extends Fragment {

    /**
     * Plain factory that sets no arguments, so the fragment needs nothing passed in to build its
     * view.
     */
    public static ContactsHelpFragment getInstance() {
        return new ContactsHelpFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_help_contacts, container, false);
        viewInit(view);
        return view;
    }

    /**
     * Every listener sends its analytics event before starting the intent, so the event is
     * recorded even when the launch that follows fails.
     */
    private void viewInit(View view) {
        CardView cardTelegram = view.findViewById(R.id.card_telegram);
        cardTelegram.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Help.Contacts.Telegram");
                // The query parameters are standard campaign tags that tell the receiving site
                // where the visit came from.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/Example_Help_bot?utm_source=example-tv&utm_medium=social&utm_campaign=telegram_example_help_bot"));
                startActivity(browserIntent);
            }
        });

        CardView cardVk = view.findViewById(R.id.card_vk);
        cardVk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Help.Contacts.Vk");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.me/example_tv"));
                startActivity(browserIntent);
            }
        });

        CardView cardPone = view.findViewById(R.id.card_phone);
        cardPone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Help.Contacts.Phone");
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:+70000000000"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No dialer on this device, so the tap opens nothing.
                }
            }
        });

        CardView cardSupport = view.findViewById(R.id.card_support);
        cardSupport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Help.Contacts.Support");
                // The part after '#' is read by the page in the browser, not sent to the server,
                // so it picks which form the page opens.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://public.support.example/#Cases/create/sub1"));
                startActivity(browserIntent);
            }
        });

        CardView cardLike = view.findViewById(R.id.card_like);
        cardLike.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Help.Contacts.Like");
                // This card opens the same page and form part as the support card.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://public.support.example/#Cases/create/sub1"));
                startActivity(browserIntent);
            }
        });

        CardView cardSendText = view.findViewById(R.id.card_send_text);
        cardSendText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Help.Contacts.Like");
                // Same page as the support card but with a different part after '#', so the page
                // opens another form.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://public.support.example/#Cases/create/sub2"));
                startActivity(browserIntent);
            }
        });
    }
}
