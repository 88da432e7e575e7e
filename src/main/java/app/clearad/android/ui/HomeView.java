/*
 * Builds the home screen as one scrolling column: a header with a status pill, a card holding the
 * tappable shield, a label, time and hint with the main button, two blocked-count tiles, an earn
 * card with ad and plan buttons, and a footnote. The constructor only lays out views with blank or
 * zero text. refresh fills them from the entitlement state, the VPN service's static running flag
 * and blocked counter, and the stored total. So it must run after construction and again whenever
 * those inputs change, which is why the ad offer gets refresh as its callback.
 */
package app.clearad.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.clearad.android.Ads;
import app.clearad.android.MainActivity;
import app.clearad.android.core.Entitlement;
import app.clearad.android.core.Prefs;
import app.clearad.android.vpn.AdVpnService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Home: big shield, countdown, block counter, ads, plans. */
public class HomeView extends ScrollView {

    /**
     * Fetched once here; refresh queries it again with the current time on every call, so nothing
     * time-dependent is cached in this view.
     */
    private final Entitlement ent;
    private final ShieldView shield;
    private final TextView time, label, hint, mainBtn, adBtn, plansBtn;
    private final TextView blockedNow, blockedAll, pill;
    private final MainActivity act;

    public HomeView(MainActivity a) {
        super(a);
        act = a; ent = Prefs.ent(a);
        Ui.C c = Ui.c(a);
        setBackgroundColor(c.bg);
        // Stretches the column to at least the viewport height when the content is shorter than
        // the screen.
        setFillViewport(true);

        LinearLayout root = Ui.col(a);
        root.setPadding(Ui.dp(a, 20), Ui.dp(a, 20), Ui.dp(a, 20), Ui.dp(a, 24));
        addView(root);

        // ── Header ──
        LinearLayout head = Ui.row(a);
        TextView logo = Ui.text(a, "ClearAd", 22, c.text, true);
        logo.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        head.addView(logo, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Starts empty; setPill supplies its text, colour and tinted background on each refresh.
        pill = Ui.text(a, "", 12, c.sub, true);
        pill.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        head.addView(pill);
        root.addView(head, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 16));

        // ── Shield + timer card ──
        LinearLayout card = Ui.col(a);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{c.glow, c.card});
        bg.setCornerRadius(Ui.dp(a, 32));
        bg.setStroke(Ui.dp(a, 1), c.line);
        card.setBackground(bg);
        card.setPadding(Ui.dp(a, 20), Ui.dp(a, 8), Ui.dp(a, 20), Ui.dp(a, 24));

        shield = new ShieldView(a);
        card.addView(shield, Ui.lp(LayoutParams.MATCH_PARENT, Ui.dp(a, 230)));
        // The shield always toggles protection, even when out of time, whereas the main button
        // sends the user to tab 2 in that state.
        shield.setOnClickListener(v -> act.toggleProtection());

        label = Ui.text(a, "", 13, c.sub, true);
        label.setLetterSpacing(0.12f);
        card.addView(label, Ui.lp(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 6));

        time = Ui.text(a, "", 52, c.text, true);
        time.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        time.setGravity(Gravity.CENTER);
        card.addView(time, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));

        hint = Ui.text(a, "", 14, c.sub, false);
        hint.setGravity(Gravity.CENTER);
        hint.setLineSpacing(Ui.dp(a, 2), 1f);
        card.addView(hint, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 8, 0, 8, 18));

        // This text and listener are placeholders; refresh replaces both.
        mainBtn = Ui.button(a, "Turn on protection", true, v -> act.toggleProtection());
        card.addView(mainBtn, Ui.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        root.addView(card, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));

        // ── Stats row ──
        LinearLayout stats = Ui.row(a);
        // The two stat calls must stay in this order, because stat picks each tile's margins from
        // how many tiles the row already holds.
        blockedNow = stat(stats, "Blocked this time");
        blockedAll = stat(stats, "Blocked in total");
        root.addView(stats, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));

        // ── Earn card ──
        LinearLayout earn = Ui.card(a);
        earn.addView(Ui.text(a, "Need more time?", 16, c.text, true));
        adBtn = Ui.iconButton(a, "Watch an ad", false, IconView.Icon.PLAY,
                v -> Ads.offer(act, this::refresh));
        earn.addView(adBtn, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 12, 0, 8));
        plansBtn = Ui.iconButton(a, "See plans", false, IconView.Icon.TAG,
                v -> act.selectTab(2));
        earn.addView(plansBtn, Ui.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        root.addView(earn, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));

        // ── Footnote ──
        LinearLayout foot = Ui.col(a);
        foot.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
        TextView f1 = Ui.text(a,
                "Blocks ads and trackers in most apps and sites. Ads served from the same "
                        + "address as the content, like video ads inside the YouTube app, cannot "
                        + "be removed this way. For YouTube, use the Browser tab.",
                12, c.sub, false);
        f1.setLineSpacing(Ui.dp(a, 3), 1f);
        foot.addView(f1);
        root.addView(foot, Ui.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a tile with width 0 and weight 1, so tiles share the row equally, and returns the
     * number view for refresh to update. The first tile gets a 7dp right margin and later tiles a
     * 7dp left margin, giving a 14dp gap between the two.
     */
    private TextView stat(LinearLayout row, String caption) {
        Context c = getContext();
        Ui.C colors = Ui.c(c);
        LinearLayout box = Ui.card(c);
        TextView n = Ui.text(c, "0", 28, colors.text, true);
        n.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        box.addView(n);
        box.addView(Ui.text(c, caption, 12, colors.sub, false),
                Ui.lp(c, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(row.getChildCount() == 0 ? 0 : Ui.dp(c, 7), 0,
                row.getChildCount() == 0 ? Ui.dp(c, 7) : 0, 0);
        row.addView(box, p);
        return n;
    }

    /**
     * Clamps negatives to zero and drops leftover milliseconds, e.g. 61,999 ms gives 61 s, shown
     * as "01:01". Minutes are not capped at 59, so 3,600,000 ms shows as "60:00".
     */
    private static String mmss(long ms) {
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private void setPill(String text, int color) {
        pill.setText(text);
        pill.setTextColor(color);
        // The background is the same colour at alpha 36 with a corner radius of 20.
        pill.setBackground(Ui.round(Ui.alpha(color, 36), 20, getContext()));
    }

    /**
     * Floors to whole minutes but never shows fewer than 1. For example, 125 min gives "2 h 5
     * min", 45 min gives "45 min", and 30 s gives "1 min".
     */
    private String untilReset(long now) {
        long mins = Math.max(1, ent.msUntilReset(now) / Entitlement.MINUTE);
        return (mins >= 60 ? (mins / 60) + " h " : "") + (mins % 60) + " min";
    }

    public void refresh() {
        Context a = getContext();
        Ui.C c = Ui.c(a);
        long now = System.currentTimeMillis();
        boolean running = AdVpnService.running;
        Entitlement.State st = ent.state(now);
        long until = ent.paidUntil(now);
        // Out of time only when the state is expired and the service is not running; an expired
        // state while still running falls through to the countdown branch.
        boolean outTime = st == Entitlement.State.EXPIRED && !running;

        shield.setMode(outTime ? ShieldView.Mode.OUT
                : running ? ShieldView.Mode.ON : ShieldView.Mode.OFF);

        // A paid-until date takes priority over every entitlement state. It is shown at 36sp, so
        // the other branches must set 52sp again because the same view is reused.
        if (until > 0) {
            label.setText("PLAN ACTIVE");
            time.setText(new SimpleDateFormat("d MMM yyyy", Locale.getDefault())
                    .format(new Date(until)));
            time.setTextSize(36);
            hint.setText(running ? "Unlimited protection until this date."
                    : "Unlimited protection, ready when you are.");
        } else if (st == Entitlement.State.NEW) {
            label.setText("FREE TIME TODAY");
            // 15 minutes of daily free time
            time.setText(mmss(Entitlement.DAILY_FREE_MS));
            time.setTextSize(52);
            hint.setText("15 free minutes every day. Time only counts while protection is on.");
        } else if (outTime) {
            label.setText("OUT OF TIME");
            time.setText("00:00");
            time.setTextSize(52);
            hint.setText("Watch a short ad for 15 more minutes, or choose a plan. "
                    + "Free time returns in " + untilReset(now) + ".");
        } else {
            label.setText("TIME LEFT TODAY");
            // The live balance for today, clamped to 00:00 by mmss if it runs negative.
            time.setText(mmss(ent.balanceMs(now)));
            time.setTextSize(52);
            hint.setText((running ? "Counting down while protection is on."
                    : "Paused. Time only counts while protection is on.")
                    + " Resets in " + untilReset(now) + ".");
        }
        // Only the out-of-time case uses the warning colour; every refresh sets the colour so it
        // resets after time is regained.
        time.setTextColor(outTime ? c.warn : c.text);

        if (running) setPill("PROTECTED", c.ok);
        else if (outTime) setPill("OUT OF TIME", c.warn);
        else setPill("OFF", c.sub);

        mainBtn.setText(running ? "Pause protection"
                : outTime ? "Get more time" : "Turn on protection");
        // Set after the text so screen readers announce the current label.
        mainBtn.setContentDescription(mainBtn.getText());
        // The listener captures this refresh's outTime, so it stays correct only until the next
        // refresh replaces it.
        mainBtn.setOnClickListener(v -> {
            if (outTime) act.selectTab(2);
            else act.toggleProtection();
        });

        blockedNow.setText(String.valueOf(AdVpnService.blocked.get()));
        // While running, the live session count is added to the stored total; when stopped, only
        // the stored total is shown.
        blockedAll.setText(String.valueOf(
                Prefs.get(a).blockedTotal() + (running ? AdVpnService.blocked.get() : 0)));

        int left = ent.adsLeftToday(now);
        boolean canAd = ent.canWatchAd(now);
        // With a plan the label changes, but the enabled state below still follows canWatchAd
        // alone.
        adBtn.setText(until > 0 ? "No ads needed on your plan"
                : canAd ? "Watch an ad  +15 min  (" + left + " left today)" : "No more ads today");
        // Dimmed to 45% opacity when ads are unavailable today, in step with the enabled flag.
        adBtn.setAlpha(canAd ? 1f : 0.45f);
        adBtn.setEnabled(canAd);
        plansBtn.setText(until > 0 ? "Extend my plan" : "See plans");
        // Descriptions are copied after the final texts are set, so they match what is displayed.
        adBtn.setContentDescription(adBtn.getText());
        plansBtn.setContentDescription(plansBtn.getText());
    }
}
