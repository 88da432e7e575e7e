/*
 * Builds the More tab as a scrolling column of grouped, tappable rows. Each row either pushes a
 * detail screen onto the hosting MainActivity or opens an outside link. Detail screens are built
 * with Page.Builder only when a row is tapped, so each tap makes a fresh view. The apps screen
 * loads launcher apps on a background thread, adds its rows later on the UI thread, and saves
 * choices to Prefs through a drawn Pill switch. The recently-blocked screen reads AdVpnService's
 * list and the allowed set from Prefs, and rebuilds itself after each Allow or Block again tap so
 * both lists stay current.
 */
package app.clearad.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.clearad.android.BuildConfig;
import app.clearad.android.MainActivity;
import app.clearad.android.core.Blocklist;
import app.clearad.android.core.Prefs;
import app.clearad.android.vpn.AdVpnService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The More tab: links to the protection and about screens, plus help.
 */
public class MoreView extends ScrollView {
    /**
     * Kept so row click handlers can push screens, and so the apps loader can post its results
     * back to the UI thread.
     */
    private final MainActivity act;

    /**
     * Lays out a title, two grouped sections and a centred version line. The last row of each
     * group passes true so that no divider trails it.
     */
    public MoreView(MainActivity a) {
        super(a);
        this.act = a;
        Ui.C c = Ui.c(a);
        setBackgroundColor(c.bg);
        LinearLayout col = Ui.col(a);
        col.setPadding(Ui.dp(a, 20), Ui.dp(a, 28), Ui.dp(a, 20), Ui.dp(a, 28));
        addView(col);

        col.addView(Ui.text(a, "More", 28, c.text, true),
                Ui.lp(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 16));

        section(col, "Protection");
        LinearLayout g1 = group(col);
        // The screen lambda runs only on tap, so the screen is rebuilt each time it is opened.
        row(g1, IconView.Icon.APPS, "Apps left out of protection",
                "These apps use your normal connection",
                () -> act.push("Apps left out", appsScreen()), false);
        row(g1, IconView.Icon.LIST, "Recently blocked",
                "See what was blocked and allow a site",
                () -> act.push("Recently blocked", recentScreen()), false);
        row(g1, IconView.Icon.INFO, "How blocking works",
                "What it can and cannot remove",
                () -> act.push("How blocking works", howScreen()), true);

        section(col, "About");
        LinearLayout g2 = group(col);
        row(g2, IconView.Icon.DOC, "Block list sources", "Where the lists come from",
                () -> act.push("Block list sources", sourcesScreen()), false);
        row(g2, IconView.Icon.LOCK, "Privacy", "What stays on your phone",
                () -> act.push("Privacy", privacyScreen()), false);
        row(g2, IconView.Icon.HELP, "Help on WhatsApp", "Ask us anything", this::help, true);

        // The footer shows the build version and the device id from Prefs, the same values that
        // help() puts into its message.
        TextView ver = Ui.text(a, "ClearAd " + BuildConfig.VERSION_NAME + "  ·  Device "
                + Prefs.get(a).deviceId(), 12, c.sub, false);
        ver.setGravity(Gravity.CENTER);
        col.addView(ver, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 24, 0, 0));
    }

    private void section(LinearLayout col, String name) {
        Context a = getContext();
        col.addView(Ui.text(a, name.toUpperCase(), 12, Ui.c(a).sub, true),
                Ui.lp(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 4, 8, 0, 8));
    }

    /**
     * Creates a rounded, outlined card and appends it to col with a 12 dp gap below. It returns
     * the card so that rows can be added into it.
     */
    private LinearLayout group(LinearLayout col) {
        Context a = getContext();
        Ui.C c = Ui.c(a);
        LinearLayout g = Ui.col(a);
        g.setBackground(Ui.stroke(c.card, c.line, 24, a));
        col.addView(g, Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));
        return g;
    }

    /**
     * Builds one tappable row: an icon, a title and subtitle column that takes the spare width,
     * and a trailing chevron. The content description joins title and subtitle, for example
     * "Privacy. What stays on your phone", so screen readers read both.
     */
    private void row(LinearLayout g, IconView.Icon ic, String title, String sub,
                     Runnable click, boolean last) {
        Context a = getContext();
        Ui.C c = Ui.c(a);
        LinearLayout r = Ui.row(a);
        r.setPadding(Ui.dp(a, 16), Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14));
        r.setClickable(true);
        r.setContentDescription(title + ". " + sub);
        r.setOnClickListener(v -> click.run());
        r.addView(new IconView(a, ic, c.accent),
                Ui.lp(Ui.dp(a, 24), Ui.dp(a, 24)));
        LinearLayout txt = Ui.col(a);
        txt.addView(Ui.text(a, title, 15, c.text, true));
        txt.addView(Ui.text(a, sub, 12, c.sub, false),
                Ui.lp(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        // A width of 0 with weight 1 lets the text fill whatever width the icon and chevron leave.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(Ui.dp(a, 14), 0, Ui.dp(a, 8), 0);
        r.addView(txt, lp);
        r.addView(new IconView(a, IconView.Icon.CHEVRON, c.sub),
                Ui.lp(Ui.dp(a, 20), Ui.dp(a, 20)));
        g.addView(r);
        // The divider's 54 dp start margin equals 16 dp padding plus the 24 dp icon plus the 14 dp
        // text margin, so the line begins under the text. The last row skips it.
        if (!last) {
            View div = new View(a);
            div.setBackgroundColor(c.line);
            g.addView(div, Ui.lp(a, LayoutParams.MATCH_PARENT, 1, 54, 0, 0, 0));
        }
    }

    /**
     * Builds a prefilled message with the device id and app version, URL-encodes it into a chat
     * link and opens it with ACTION_VIEW. Any exception, such as no app to handle the link, is
     * swallowed, so the tap then does nothing.
     */
    private void help() {
        String msg = "Hi, I need help with ClearAd.\n"
                + "My device ID: " + Prefs.get(getContext()).deviceId()
                + "\nApp version " + BuildConfig.VERSION_NAME;
        try {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://wa.me/" + BuildConfig.WHATSAPP_NUMBER + "?text=" + Uri.encode(msg)));
            getContext().startActivity(in);
        } catch (Exception e) { }
    }

    /**
     * Reads a bundled asset as UTF-8 text and closes the stream through try-with-resources. Any
     * failure, such as a missing file, yields an empty string.
     */
    private String asset(String name) {
        try (InputStream is = getContext().getAssets().open(name)) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A static explanatory page. Badge colours set apart what works (accent), its limits (warn)
     * and the remedy (ok).
     */
    private View howScreen() {
        Context a = getContext();
        Ui.C c = Ui.c(a);
        Page.Builder b = new Page.Builder(a, "How blocking works",
                "ClearAd filters ads in two places. Here is what it does, "
                        + "and what it cannot do.");
        b.section("What it does");
        b.item(IconView.Icon.SHIELD, c.accent, "Filters other apps",
                "Your phone asks for the address of each server an app wants. "
                        + "If it belongs to a known ad or tracking company, the "
                        + "answer is \"no such address\" and the ad never loads. "
                        + "Only these lookups pass through ClearAd, and nothing "
                        + "leaves your phone.");
        b.item(IconView.Icon.GLOBE, c.accent, "Cleans the browser",
                "In the ClearAd browser, ad requests are blocked and ad boxes "
                        + "are hidden. YouTube opens as its normal phone site "
                        + "and keeps playing when you leave the app.");
        b.section("What it cannot do");
        b.item(IconView.Icon.INFO, c.warn, "Same-address ads",
                "Ads that come from the same address as the content cannot be "
                        + "told apart from it. That includes video ads inside the "
                        + "YouTube app and sponsored posts in social feeds.");
        b.item(IconView.Icon.INFO, c.warn, "Apps with their own lookups",
                "A few apps use their own lookup method and skip the filter. "
                        + "Websites also change how they show ads, so some can slip through.");
        b.section("If something breaks");
        b.item(IconView.Icon.LIST, c.ok, "Allow it",
                "Open Recently blocked and allow the address, or leave that app "
                        + "out under Apps left out of protection.");
        return b.scroll;
    }

    /**
     * A static privacy page. Its last element is a button that opens the full policy in a browser.
     */
    private View privacyScreen() {
        Context a = getContext();
        Ui.C c = Ui.c(a);
        Page.Builder b = new Page.Builder(a, "Privacy",
                "ClearAd has no account and does not read your contacts, messages or location.");
        b.section("Stays on your phone");
        b.item(IconView.Icon.LOCK, c.ok, "Address lookups",
                "Checked on your phone and never stored or sent to us. Only a "
                        + "count of blocked lookups is kept.");
        b.item(IconView.Icon.GLOBE, c.ok, "Browser data",
                "History, cookies and pages stay in the browser on your phone. "
                        + "Recent pages can be cleared on the browser home page.");
        b.item(IconView.Icon.INFO, c.warn, "Site icons",
                "The popular-site icons on the browser home page are fetched once "
                        + "from Google's icon service, for that fixed list only, and "
                        + "kept on your phone. The pages you visit are never sent.");
        b.section("Leaves your phone");
        b.item(IconView.Icon.INFO, c.warn, "Lookups that are not blocked",
                "They go to the public DNS service 1.1.1.1 (Cloudflare) so apps "
                        + "and pages can load, as a phone's normal DNS does.");
        b.item(IconView.Icon.INFO, c.warn, "Ads for free time",
                "A rewarded ad comes from Google AdMob, which may use your advertising "
                        + "ID under its own policy and your consent choice.");
        b.item(IconView.Icon.HELP, c.warn, "WhatsApp messages",
                "If you message us, we see what you send, such as your device ID "
                        + "and plan. WhatsApp is a separate service with its own terms.");
        // If no app can open the link, the exception is caught and nothing happens.
        b.add(Ui.iconButton(a, "Read the full policy", false, IconView.Icon.DOC, v -> {
                    try {
                        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://app.example/privacy.html")));
                    } catch (Exception e) { /* no browser */ }
                }),
                Ui.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
        return b.scroll;
    }

    /**
     * The subtitle's domain count is read from Blocklist at the moment the screen is built.
     */
    private View sourcesScreen() {
        Context a = getContext();
        Page.Builder b = new Page.Builder(a, "Block list sources",
                Blocklist.get(a).size()
                        + " domains in this release. We only use lists whose licence allows it.");
        b.section("Lists");
        b.source("Steven Black hosts", "MIT", "github.com/StevenBlack/hosts");
        b.source("AdAway default blocklist", "CC BY 3.0",
                "adaway.org. Credit is given here as the licence asks.");
        b.source("ClearAd own list", "Ours", "Domains for the main ad networks, written and checked by us.");
        b.note("Lists that forbid commercial use or have no licence are not used.");
        return b.scroll;
    }

    /**
     * Returns the page at once with an empty card, which is filled after the launcher app list
     * loads. The excluded set is read once and shared by every toggle on this screen, and each
     * toggle writes the whole set back to Prefs.
     */
    private View appsScreen() {
        Context a = getContext();
        Ui.C c = Ui.c(a);
        Page.Builder b = new Page.Builder(a, "Apps left out",
                "Apps you switch on here are not filtered. Use it for an app "
                        + "that stops working with protection on. It applies the next time protection starts.");
        LinearLayout col = Ui.col(a);
        col.setBackground(Ui.stroke(c.card, c.line, 24, a));
        b.add(col, Ui.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Set<String> excluded = Prefs.get(a).exempt();

        // The work happens off the UI thread; rows appear once it is ready.
        new Thread(() -> {
            // Only activities in the launcher category are queried, so apps without a home-screen
            // entry are not listed.
            PackageManager pm = a.getPackageManager();
            Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> all = new ArrayList<>(pm.queryIntentActivities(q, 0));
            // Sorts by visible label, ignoring case, so the list reads alphabetically.
            Collections.sort(all, (x, y) -> x.loadLabel(pm).toString()
                    .compareToIgnoreCase(y.loadLabel(pm).toString()));
            Set<String> seen = new HashSet<>();
            List<Object[]> apps = new ArrayList<>();
            for (ResolveInfo ri : all) {
                String pkg = ri.activityInfo.applicationInfo.packageName;
                // Skips this app itself. seen.add returns false for a package already taken, so an
                // app with two launcher entries appears once, under the label that sorts first.
                if (pkg.equals(a.getPackageName()) || !seen.add(pkg)) continue;
                // Each entry is {package, label, icon}. Loading labels and icons here keeps that
                // work off the UI thread.
                apps.add(new Object[]{pkg, ri.loadLabel(pm).toString(), ri.loadIcon(pm)});
            }
            // Views may only be touched on the UI thread, so the rows are built in a posted task.
            act.runOnUiThread(() -> {
                for (int i = 0; i < apps.size(); i++) {
                    Object[] ap = apps.get(i);
                    String pkg = (String) ap[0];
                    LinearLayout r = Ui.row(a);
                    r.setPadding(Ui.dp(a, 16), Ui.dp(a, 10), Ui.dp(a, 14), Ui.dp(a, 10));
                    ImageView icon = new ImageView(a);
                    icon.setImageDrawable((Drawable) ap[2]);
                    r.addView(icon, Ui.lp(Ui.dp(a, 36), Ui.dp(a, 36)));
                    TextView name = Ui.text(a, (String) ap[1], 15, c.text, true);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                    lp.setMargins(Ui.dp(a, 14), 0, Ui.dp(a, 8), 0);
                    r.addView(name, lp);
                    // The switch starts in the saved state, and its description names the app for
                    // screen readers.
                    View tog = toggle(a, excluded.contains(pkg), "Leave out " + ap[1], on -> {
                        if (on) excluded.add(pkg);
                        else excluded.remove(pkg);
                        Prefs.get(a).setExempt(excluded); // takes effect on next start
                    });
                    r.addView(tog);
                    col.addView(r);
                    // The 66 dp start inset is 16 dp padding plus the 36 dp icon plus the 14 dp
                    // margin, which lines the divider up with the app name.
                    if (i < apps.size() - 1) {
                        View div = new View(a);
                        div.setBackgroundColor(c.line);
                        col.addView(div, Ui.lp(a, LayoutParams.MATCH_PARENT, 1, 66, 0, 0, 0));
                    }
                }
            });
        }).start();
        return b.scroll;
    }

    /**
     * Callback that receives the new switch state after each tap.
     */
    private interface OnToggle { void on(boolean on); }

    /** An on/off switch drawn by Ui, so it matches the rest of the app. */
    private static View toggle(Context a, boolean initial, String desc, OnToggle cb) {
        Ui.C c = Ui.c(a);
        // A one-element array holds the state because the click lambda cannot reassign a captured
        // local. Each tap flips it, animates the pill, then reports the new value.
        final boolean[] on = {initial};
        Pill pill = new Pill(a, c);
        pill.setContentDescription(desc);
        // The first state is applied without animation, so the knob is already in place when the
        // switch is shown.
        pill.set(on[0], false);
        pill.setOnClickListener(v -> {
            on[0] = !on[0];
            pill.set(on[0], true);
            cb.on(on[0]);
        });
        return pill;
    }

    /** The track of the switch, with a knob that slides between its ends. */
    private static final class Pill extends FrameLayout {
        /**
         * The knob is the sliding white view; colors supplies the on and off track colours.
         */
        private final View knob;
        private final Ui.C colors;

        /**
         * A 52 by 30 dp track holds a 24 dp knob. LinearLayout params are set here because the
         * pill is added to its row without explicit params.
         */
        Pill(Context a, Ui.C c) {
            super(a);
            this.colors = c;
            setClickable(true);
            knob = new View(a);
            knob.setBackground(Ui.round(Color.WHITE, 12, a));
            addView(knob, new FrameLayout.LayoutParams(Ui.dp(a, 24), Ui.dp(a, 24)));
            setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 52), Ui.dp(a, 30)));
        }

        /**
         * Repaints the track (accent when on, card2 when off) and moves the knob. x is 3 dp when
         * off and 25 dp when on, so a 24 dp knob ends 3 dp from the right of the 52 dp track (25 +
         * 24 + 3 = 52). y is fixed at 3 dp, which centres the knob in the 30 dp height. Animated
         * moves take 160 ms.
         */
        void set(boolean on, boolean animated) {
            setBackground(Ui.round(on ? colors.accent : colors.card2, 15, getContext()));
            float x = on ? Ui.dp(getContext(), 25) : Ui.dp(getContext(), 3);
            knob.setY(Ui.dp(getContext(), 3));
            if (animated) knob.animate().x(x).setDuration(160).start();
            else knob.setX(x);
        }
    }

    /**
     * The subtitle is non-null, so the header is exactly two children, which fillRecent relies on.
     */
    private View recentScreen() {
        Context a = getContext();
        Page.Builder b = new Page.Builder(a, "Recently blocked",
                "If an app or site stopped working, find its address here and tap Allow. "
                        + "Names stay in memory and disappear when protection stops.");
        fillRecent(b.col);
        return b.scroll;
    }

    /**
     * Rebuilds everything below the header. It removes all children past index 1, then adds the
     * recent-list card and, if any domains are allowed, a second card. It runs again after each
     * Allow or Block again tap.
     */
    private void fillRecent(LinearLayout col) {
        Context a = getContext();
        Ui.C c = Ui.c(a);
        while (col.getChildCount() > 2) col.removeViewAt(2);

        List<String> recent = AdVpnService.recentBlocked();
        LinearLayout list = Ui.col(a);
        list.setBackground(Ui.stroke(c.card, c.line, 24, a));
        // With nothing to list, the message depends on AdVpnService.running: "Nothing blocked yet"
        // while running, "Protection is off" otherwise.
        if (recent.isEmpty()) {
            LinearLayout empty = Ui.col(a);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(Ui.dp(a, 20), Ui.dp(a, 32), Ui.dp(a, 20), Ui.dp(a, 32));
            empty.addView(Page.badge(a, IconView.Icon.SHIELD,
                            AdVpnService.running ? c.ok : c.sub),
                    Ui.lp(Ui.dp(a, 40), Ui.dp(a, 40)));
            empty.addView(Ui.text(a, AdVpnService.running
                                    ? "Nothing blocked yet" : "Protection is off", 16, c.text, true),
                    Ui.lp(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 12, 0, 4));
            TextView sub = Ui.text(a, AdVpnService.running
                    ? "Blocked addresses will appear here."
                    : "Turn on protection to see blocked addresses here.", 13, c.sub, false);
            sub.setGravity(Gravity.CENTER);
            empty.addView(sub);
            list.addView(empty);
        }
        // Puts a divider after every row but the last; for three domains, dividers follow rows 0
        // and 1.
        for (int i = 0; i < recent.size(); i++) {
            list.addView(domainRow(col, recent.get(i), "Allow", true));
            if (i < recent.size() - 1) list.addView(divider(a, 16));
        }
        col.addView(list, Ui.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The allowed section, with Block again buttons, is drawn only when the set has entries.
        Set<String> allowed = Prefs.get(a).allowed();
        if (!allowed.isEmpty()) {
            col.addView(Ui.text(a, "ALLOWED BY YOU", 12, c.sub, true),
                    Ui.lp(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 4, 22, 0, 8));
            LinearLayout al = Ui.col(a);
            al.setBackground(Ui.stroke(c.card, c.line, 24, a));
            int i = 0;
            for (String d : allowed) {
                al.addView(domainRow(col, d, "Block again", false));
                // ++i counts the rows added so far, so no divider follows the last entry. Row
                // order follows the set's iteration order.
                if (++i < allowed.size()) al.addView(divider(a, 16));
            }
            col.addView(al, Ui.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A line of height 1 in the theme's line colour, inset by startDp at the start.
     */
    private static View divider(Context a, int startDp) {
        View v = new View(a);
        v.setBackgroundColor(Ui.c(a).line);
        v.setLayoutParams(Ui.lp(a, LayoutParams.MATCH_PARENT, 1, startDp, 0, 0, 0));
        return v;
    }

    /**
     * Builds a row with the domain and an action button. col is the page column to rebuild after
     * the tap. toAllow picks whether the button adds the domain to the allowed set or removes it.
     */
    private View domainRow(LinearLayout col, String domain, String action, boolean toAllow) {
        Context a = getContext();
        Ui.C c = Ui.c(a);
        LinearLayout r = Ui.row(a);
        r.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8));
        TextView d = Ui.text(a, domain, 14, c.text, false);
        d.setSingleLine();
        // Long names are cut in the middle, so both the start and the end of the domain stay
        // visible.
        d.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        r.addView(d, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView btn = Ui.text(a, action, 13, c.accent, true);
        btn.setPadding(Ui.dp(a, 14), Ui.dp(a, 8), Ui.dp(a, 14), Ui.dp(a, 8));
        btn.setBackground(Ui.round(Ui.alpha(c.accent, 36), 16, a));
        btn.setClickable(true);
        btn.setContentDescription(action + " " + domain);
        // Updates Prefs first, then hands the same set to Blocklist, then rebuilds the page so the
        // domain shows in its new section.
        btn.setOnClickListener(v -> {
            Set<String> allowed = Prefs.get(a).allowed();
            if (toAllow) allowed.add(domain);
            else allowed.remove(domain);
            Prefs.get(a).setAllowed(allowed);
            Blocklist.get(a).setAllowed(allowed);
            fillRecent(col);
        });
        r.addView(btn);
        return r;
    }
}
