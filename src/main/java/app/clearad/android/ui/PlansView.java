package app.clearad.android.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.clearad.android.BuildConfig;
import app.clearad.android.MainActivity;
import app.clearad.android.core.License;
import app.clearad.android.core.Plans;
import app.clearad.android.core.Prefs;

import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The Plans tab: prices, buying on WhatsApp, and redeeming the code we send back. */
public class PlansView extends ScrollView {

    private final TextView status, outcome;
    private final EditText code;

    public PlansView(MainActivity a) {
        super(a);
        Ui.C c = Ui.c(a);
        setBackgroundColor(c.bg);
        LinearLayout col = Ui.col(a);
        col.setPadding(Ui.dp(a, 20), Ui.dp(a, 28), Ui.dp(a, 20), Ui.dp(a, 28));
        addView(col);

        col.addView(Ui.text(a, "Plans", 28, c.text, true), Ui.lp(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 6));
        status = Ui.text(a, "", 15, c.sub, false);
        col.addView(status, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 18));
        showStatus();

        for (Plans.Plan plan : Plans.ALL) {
            LinearLayout card = Ui.row(a);
            card.setBackground(Ui.stroke(c.card, c.line, 22, a));
            card.setPadding(Ui.dp(a, 16), Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14));
            card.addView(Page.badge(a, IconView.Icon.TAG, c.accent), Ui.lp(Ui.dp(a, 40), Ui.dp(a, 40)));
            LinearLayout txt = Ui.col(a);
            txt.addView(Ui.text(a, plan.name + "  ·  " + plan.price, 16, c.text, true));
            txt.addView(Ui.text(a, plan.note, 13, c.sub, false), Ui.lp(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(Ui.dp(a, 14), 0, Ui.dp(a, 8), 0);
            card.addView(txt, lp);
            TextView buy = Ui.text(a, "Buy", 13, c.accent, true);
            buy.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 8));
            buy.setBackground(Ui.round(Ui.alpha(c.accent, 36), 16, a));
            buy.setClickable(true);
            buy.setContentDescription("Buy " + plan.name);
            buy.setOnClickListener(v -> buy(plan));
            card.addView(buy);
            col.addView(card, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
        }

        LinearLayout how = Ui.row(a);
        how.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 4), Ui.dp(a, 18));
        how.addView(new IconView(a, IconView.Icon.CHAT, c.ok), Ui.lp(Ui.dp(a, 22), Ui.dp(a, 22)));
        how.addView(Ui.text(a, "Buy sends us a WhatsApp message with the plan and your device ID. "
                + "After payment we send a code made for this phone.", 13, c.sub, false),
                Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 12, 0, 0, 0));
        col.addView(how);

        LinearLayout id = Ui.card(a);
        LinearLayout idRow = Ui.row(a);
        idRow.addView(Page.badge(a, IconView.Icon.USER, c.accent), Ui.lp(Ui.dp(a, 40), Ui.dp(a, 40)));
        LinearLayout idTxt = Ui.col(a);
        idTxt.addView(Ui.text(a, "Your device ID", 13, c.sub, false));
        idTxt.addView(Ui.text(a, Prefs.get(a).deviceId(), 18, c.text, true));
        idRow.addView(idTxt, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 14, 0, 0, 0));
        id.addView(idRow);
        col.addView(id, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 22));

        col.addView(Ui.text(a, "REDEEM A CODE", 12, c.sub, true), Ui.lp(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 4, 0, 0, 8));
        code = new EditText(a);
        code.setHint("CA1.…");
        code.setHintTextColor(c.sub);
        code.setTextColor(c.text);
        code.setTextSize(14);
        code.setBackground(Ui.stroke(c.card, c.line, 16, a));
        code.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
        code.setContentDescription("Code");
        col.addView(code, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
        LinearLayout actions = Ui.row(a);
        actions.addView(Ui.iconButton(a, "Paste", false, IconView.Icon.PASTE, v -> paste()),
                new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams go = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        go.setMargins(Ui.dp(a, 10), 0, 0, 0);
        actions.addView(Ui.button(a, "Activate", true, v -> redeem()), go);
        col.addView(actions, Ui.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        outcome = Ui.text(a, "", 14, c.text, true);
        col.addView(outcome, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 4, 12, 4, 0));
    }

    private static String date(long ms) {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(ms));
    }

    private void showStatus() {
        long until = Prefs.ent(getContext()).paidUntil(System.currentTimeMillis());
        status.setText(until > 0 ? "Your plan is active until " + date(until) + ". A new code adds to it."
                : "No daily limit, no ads. Pay once, nothing renews by itself.");
    }

    private void buy(Plans.Plan plan) {
        String msg = "Hi, I want to buy the ClearAd " + plan.name + " plan (" + plan.price + ").\n"
                + "My device ID: " + Prefs.get(getContext()).deviceId();
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://wa.me/" + BuildConfig.WHATSAPP_NUMBER + "?text=" + Uri.encode(msg))));
        } catch (Exception e) { /* no app for the link */ }
    }

    private void paste() {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) code.setText(clip.getItemAt(0).coerceToText(getContext()));
    }

    private void redeem() {
        Context a = getContext();
        Ui.C c = Ui.c(a);
        long now = System.currentTimeMillis();
        PublicKey key;
        try {
            key = License.key(BuildConfig.LICENSE_PUBKEY);
        } catch (Exception e) {
            key = null; // a key that does not parse verifies nothing, so verify refuses the code
        }
        License.Result r = License.verify(code.getText().toString(), Prefs.get(a).deviceId(), now, key);
        if (!r.ok()) {
            outcome.setText(r.error);
            outcome.setTextColor(c.warn);
        } else if (!Prefs.ent(a).redeem(r.grant, now)) {
            outcome.setText("This code was already used.");
            outcome.setTextColor(c.warn);
        } else {
            outcome.setText("Activated. Protected until " + date(Prefs.ent(a).paidUntil(now)) + ".");
            outcome.setTextColor(c.ok);
            code.setText("");
            showStatus();
        }
    }
}
