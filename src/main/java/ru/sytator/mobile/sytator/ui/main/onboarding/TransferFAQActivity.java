/*
 * Shows a scrollable set of formatted FAQ texts about moving to a partner app, and reports back to
 * the caller whether the user accepted. onCreate wires the back and accept buttons, then fills
 * four text views from HTML, mostly through setHtml. After that, setDocumentLinkClick replaces the
 * movement method on two of those views, so tapping one named link opens a locally generated
 * document instead of its href. That call must come after the text is set, because it reads the
 * spans of the current text and the last movement method assigned wins.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.sytator.mobile.sytator.R;

/**
 * Экран FAQ по переходу к партнеру.
 * Кнопка принятия возвращает RESULT_OK с флагом EXTRA_ACCEPT_TRANSFER.
 */
public class TransferFAQActivity extends AppCompatActivity {

    /**
     * Key of the boolean extra that is set to true only when the user presses accept; callers read
     * it from the result intent alongside RESULT_OK.
     */
    public static final String EXTRA_ACCEPT_TRANSFER = "accept_transfer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_transfer_faq);

        ImageView backArrow = findViewById(R.id.back_arrow);
        Button btnAccept = findViewById(R.id.btn_accept);
        TextView introFaq = findViewById(R.id.faq_intro);
        TextView moneyFaq = findViewById(R.id.faq_money);
        TextView tariffsFaq = findViewById(R.id.faq_tariffs);
        TextView questionsFaq = findViewById(R.id.questions);

        // Closing here never calls setResult, so the caller receives Android's default
        // RESULT_CANCELED with no intent and no accept flag.
        backArrow.setOnClickListener(v -> finish());

        btnAccept.setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra(EXTRA_ACCEPT_TRANSFER, true);
            // setResult has to run before finish so the result is delivered to the caller.
            setResult(RESULT_OK, result);
            finish();
        });

        // setHtml makes the link spans tappable, which the plain bold-and-break markup here does
        // not need but which is harmless.
        setHtml(introFaq,
                "Сервис «Альфа Камеры» прекращает работу с 01.12.2026 г. " +
                        "Трансляция с камер будет по-прежнему доступна, но уже в мобильном приложении нашего партнера." +
                        "<br/><br/>" +
                        "Что нужно сделать, чтобы сохранить доступ к камерам:" +
                        "<br/><br/>" +
                        "1. До <b>1 декабря 2026 года</b> дайте согласие на передачу данных нашему партнеру, " +
                        "компании «Бета», в «Альфа Камеры» — для этого приложение нужно будет обновить." +
                        "<br/><br/>" +
                        "2. После согласия на передачу данных скачайте приложение BetaCam в App Store или Google Play." +
                        "<br/><br/>" +
                        "3. Авторизуйтесь в приложении под номером телефона и паролем, " +
                        "которые использовали для входа в «Альфа Камеры».");

        // Unlike the other blocks, this one is set without setHtml, so it has no movement method
        // until setDocumentLinkClick installs one below; the mailto link only becomes tappable
        // through that.
        moneyFaq.setText(Html.fromHtml(
                "Если на вашем балансе есть остаток, <a href=\"transfer_documents\">скачайте бланк</a> " +
                        "и заполните заявление на возврат. Затем отправьте заполненное заявление " +
                        "на нашу электронную почту: <a href=\"mailto:doc@service.example\">doc@service.example</a>." +
                        "<br/><br/>" +
                        "Деньги поступят на указанный в заявлении счет в течение 10 дней с даты отправки письма.",
                Html.FROM_HTML_MODE_COMPACT
        ));
        // The link colour is applied by hand because setHtml, which normally does it, is not used
        // for this view.
        moneyFaq.setLinkTextColor(getColor(R.color.colorPrimary));

        setHtml(tariffsFaq,
                "Если у вас годовой или долгосрочный тариф — доступ к камерам в приложении BetaCam " +
                        "останется на весь оплаченный период. Владельцам помесячных тарифов, " +
                        "которые закончились или подходят к концу, BetaCam подарит 30 дней доступа к камерам " +
                        "<b>бесплатно</b>. Период активируется сразу после передачи согласия." +
                        "<br/><br/>" +
                        "Важно: остаток дней по действующему тарифу не переносится в приложение BetaCam " +
                        "и не суммируется с 30-дневным бесплатным периодом.");

        setHtml(questionsFaq,
                "<b>Придется ли заново добавлять камеры в приложение BetaCam?</b>" +
                        "<br/>Если вы дадите согласие на передачу данных нашему партнеру, " +
                        "то все камеры и пользовательские настройки автоматически подтянутся в приложение BetaCam." +
                        "<br/><br/>" +
                        "<b>Что будет с моим тарифом?</b>" +
                        "<br/>Владельцы годовых или долгосрочных тарифов сохранят доступ к камерам " +
                        "в приложении BetaCam на весь оплаченный период." +
                        "<br/>Если у вас помесячный тариф и он подходит или подошел к концу, " +
                        "вы получите бесплатный 30-дневный период от BetaCam." +
                        "<br/><br/>" +
                        "<b>Можно не давать согласие на передачу данных?</b>" +
                        "<br/>Без согласия доступ к камерам закроется с 1 декабря 2026 г. " +
                        "При этом остаток денег на балансе можно будет вернуть — для этого нужно " +
                        "<a href=\"https://service.example/app/transfer-money-back-blank\">заполнить заявление на возврат денежных средств</a>." +
                        "<br/><br/>" +
                        "<b>У меня остались вопросы — куда обращаться?</b>" +
                        "<br/>До 1 декабря 2026 г. по всем вопросам вы можете обратиться в нашу службу поддержки по телефону 8 (800) 0000 000." +
                        "<br/>После 1 декабря 2026 г. по всем вопросам проконсультирует наш партнер, компания «Бета» — телефон для связи 8 (800) 000-00-01."
        );

        // Each call matches the whole visible text of one anchor in the view passed to it; the
        // string must equal that anchor text exactly or the tap falls through to the span's own
        // href.
        setDocumentLinkClick(moneyFaq, "скачайте бланк");
        setDocumentLinkClick(questionsFaq, "заполнить заявление на возврат денежных средств");
    }

    /**
     * Parses the markup in compact mode, enables tapping of anchor spans and tints them; any later
     * setMovementMethod on the same view replaces the handler installed here.
     */
    private void setHtml(TextView textView, String html) {
        textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinkTextColor(getColor(R.color.colorPrimary));
    }

    /**
     * Installs a LinkMovementMethod subclass that intercepts taps on the span whose text equals
     * documentLinkText, while every other touch and span keeps the default link behaviour through
     * super.
     */
    private void setDocumentLinkClick(TextView textView, String documentLinkText) {
        textView.setMovementMethod(new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                // Only the finger-up event is inspected; down and move events go straight to the
                // default handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Converts view coordinates to layout coordinates, e.g. a touch at x=50 with
                    // 16 px total left padding and scrollX 0 gives x=34, which
                    // getOffsetForHorizontal then turns into a character offset.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();
                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    // The layout is null before the view has been laid out; the touch then falls
                    // to super.
                    if (layout != null) {
                        int line = layout.getLineForVertical(y);
                        int offset = layout.getOffsetForHorizontal(line, x);
                        // A zero-width range returns the clickable spans that cover the touched
                        // character, usually one anchor.
                        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
                        for (ClickableSpan span : spans) {
                            // The span's full text is compared, so a tap anywhere inside the
                            // matching anchor counts, while any other anchor is left alone.
                            CharSequence spanText = buffer.subSequence(
                                    buffer.getSpanStart(span),
                                    buffer.getSpanEnd(span)
                            );
                            // The document link opens the locally generated form instead of the span's URL
                            if (documentLinkText.contentEquals(spanText)) {
                                TransferDocumentsHelper.createAndOpen(TransferFAQActivity.this);
                                // Returning true consumes the event, so the span's own click (its
                                // href) never runs for this anchor.
                                return true;
                            }
                        }
                    }
                }
                // Unmatched taps and all non-up events get the standard behaviour, which opens the
                // span's URL on release.
                return super.onTouchEvent(widget, buffer, event);
            }
        });
    }
}
