/*
 * Builds the browser tab: a toolbar with back, forward and home buttons around an address field
 * that holds a shield icon and a reload/stop button, then a warning banner, a thin progress bar,
 * and a frame that shows either a scrollable start screen or the shared web view owned by
 * BrowserHolder. Navigation goes through go, which hides the keyboard, moves the web view into the
 * frame and hands the text to the holder to load. onProgress, onUrl and onPageDone take page
 * events and update the loading state, the address text and a recent-pages list kept in prefs as
 * tab-separated lines. The showingStart and loading flags decide what reload, back and the banner
 * do. refresh re-reads the VPN running flag and the entitlement state on every call.
 */
package app.clearad.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.clearad.android.MainActivity;
import app.clearad.android.browser.BrowserHolder;
import app.clearad.android.core.Entitlement;
import app.clearad.android.core.Favicons;
import app.clearad.android.core.Prefs;
import app.clearad.android.vpn.AdVpnService;

/**
 * Browser tab. The shield sits in the address bar.
 */
public class BrowserView extends LinearLayout {

    /**
     * Owns the web view, which is re-parented into body rather than created here, plus the load
     * and host helpers.
     */
    private final BrowserHolder holder;
    private final Prefs prefs;

    /**
     * lead is the shield inside the address field; refresh recolours it and reload swaps between
     * reload and stop icons in onProgress.
     */
    private final IconView lead, back, fwd, reload;
    private final EditText address;
    private final ProgressBar progress;
    private final LinearLayout banner, startCol;
    private final TextView bannerText, bannerBtn;
    private final FrameLayout body;
    private final ScrollView start;

    /**
     * Starts true so the first display is the start screen; reload, goBack, onUrl and the banner
     * all check it.
     */
    private boolean showingStart = true;
    /**
     * True while the last reported progress was below 100, which turns the reload button into a
     * stop button.
     */
    private boolean loading;

    /** name, url, first letter, brand colour, host for the real favicon. */
    private static final String[][] SITES = {
        {"YouTube", "https://www.youtube.com", "Y", "#FF3B3B", "youtube.com"},
        {"Google", "https://www.google.com", "G", "#4285F4", "google.com"},
        {"Facebook", "https://m.facebook.com", "f", "#1877F2", "facebook.com"},
        {"Instagram", "https://www.instagram.com", "I", "#E1306C", "instagram.com"},
        {"X", "https://x.com", "X", "#2B2F3A", "x.com"},
        {"Reddit", "https://www.reddit.com", "R", "#FF4500", "reddit.com"},
        {"Wikipedia", "https://www.wikipedia.org", "W", "#7A869E", "wikipedia.org"},
        {"DuckDuckGo", "https://duckduckgo.com", "D", "#FF8A3D", "duckduckgo.com"},
        {"Dawn", "https://www.dawn.com", "D", "#2E7DFF", "dawn.com"},
        {"Daraz", "https://www.daraz.pk", "D", "#F57224", "daraz.pk"},
        {"GitHub", "https://github.com", "G", "#6E5494", "github.com"},
        {"WhatsApp", "https://web.whatsapp.com", "W", "#25D366", "whatsapp.com"},
    };

    /**
     * Every view field is final and is assigned before buildStart and refresh run at the end,
     * because both read startCol, lead, banner, back, fwd and the holder's web view.
     */
    public BrowserView(Context c, BrowserHolder holder) {
        super(c);
        this.holder = holder;
        prefs = Prefs.get(c);
        setOrientation(VERTICAL);
        Ui.C x = Ui.c(c);
        setBackgroundColor(x.bg);

        // Toolbar, one row, address bar in the middle with the shield and the refresh button inside
        LinearLayout bar = Ui.row(c);
        bar.setPadding(Ui.dp(c, 6), Ui.dp(c, 8), Ui.dp(c, 6), Ui.dp(c, 8));
        // The guards make back and forward do nothing when there is no history that way; refresh
        // only dims them, it does not disable clicks.
        back = browserIcon(bar, IconView.Icon.BACK, "Back", v -> { if (holder.web.canGoBack()) holder.web.goBack(); });
        fwd = browserIcon(bar, IconView.Icon.FORWARD, "Forward", v -> { if (holder.web.canGoForward()) holder.web.goForward(); });

        LinearLayout field = Ui.row(c);
        field.setBackground(Ui.stroke(x.card, x.line, 22, c));
        lead = new IconView(c, IconView.Icon.SHIELD, x.sub);
        LayoutParams leadLp = new LayoutParams(Ui.dp(c, 18), Ui.dp(c, 18));
        leadLp.setMargins(Ui.dp(c, 14), 0, 0, 0);
        field.addView(lead, leadLp);

        address = new EditText(c);
        address.setSingleLine();
        address.setHint("Search or type URL");
        address.setHintTextColor(x.sub);
        address.setTextColor(x.text);
        address.setTextSize(15);
        address.setBackground(null);
        address.setPadding(Ui.dp(c, 10), 0, Ui.dp(c, 4), 0);
        address.setSelectAllOnFocus(true);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setContentDescription("Address bar");
        // The action id and key event are ignored, so the Go key and Enter both load the typed
        // text; returning true consumes the action.
        address.setOnEditorActionListener((v, a, e) -> { go(address.getText().toString()); return true; });
        field.addView(address, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        // Reload, or stop while a page is loading, inside the address bar
        reload = new IconView(c, IconView.Icon.RELOAD, x.sub);
        reload.setContentDescription("Reload");
        reload.setClickable(true);
        reload.setPadding(Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8));
        // While loading this stops the page; on the start screen with nothing loading the tap does
        // nothing.
        reload.setOnClickListener(v -> {
            if (loading) holder.web.stopLoading();
            else if (!showingStart) holder.web.reload();
        });
        field.addView(reload, Ui.lp(Ui.dp(c, 38), Ui.dp(c, 38)));

        LayoutParams fieldLp = new LayoutParams(0, Ui.dp(c, 44), 1);
        fieldLp.setMargins(Ui.dp(c, 4), 0, Ui.dp(c, 4), 0);
        bar.addView(field, fieldLp);

        browserIcon(bar, IconView.Icon.HOME, "Browser home", v -> showStart());
        addView(bar, Ui.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Warning banner shown while ads are not being blocked, with a button to fix it
        banner = Ui.row(c);
        banner.setBackground(Ui.round(Ui.alpha(x.warn, 40), 16, c));
        banner.setPadding(Ui.dp(c, 14), Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8));
        bannerText = Ui.text(c, "", 13, x.warn, true);
        banner.addView(bannerText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bannerBtn = Ui.text(c, "", 13, x.accentText, true);
        bannerBtn.setPadding(Ui.dp(c, 14), Ui.dp(c, 8), Ui.dp(c, 14), Ui.dp(c, 8));
        bannerBtn.setBackground(Ui.round(x.accent, 16, c));
        bannerBtn.setClickable(true);
        banner.addView(bannerBtn);
        // Hidden at first; refresh at the end of the constructor decides whether it shows.
        banner.setVisibility(GONE);
        addView(banner, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 12, 0, 12, 6));

        progress = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 matches the percentage passed to onProgress.
        progress.setMax(100);
        progress.setProgressTintList(android.content.res.ColorStateList.valueOf(x.accent));
        progress.setVisibility(INVISIBLE);
        addView(progress, Ui.lp(LayoutParams.MATCH_PARENT, Ui.dp(c, 2)));

        // The page and the start screen share the same frame
        body = new FrameLayout(c);
        // Zero height with weight 1 lets the frame take all height left below the toolbar, banner
        // and progress bar.
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        start = new ScrollView(c);
        start.setBackgroundColor(x.bg);
        startCol = Ui.col(c);
        startCol.setPadding(Ui.dp(c, 20), Ui.dp(c, 12), Ui.dp(c, 20), Ui.dp(c, 28));
        start.addView(startCol);
        // Only the start screen goes in now; showWeb adds the web view on first use.
        body.addView(start);

        buildStart();
        refresh();
    }

    private IconView browserIcon(LinearLayout r, IconView.Icon icon, String what, android.view.View.OnClickListener go) {
        Context c = getContext();
        IconView v = new IconView(c, icon, Ui.c(c).text);
        v.setContentDescription(what);
        v.setClickable(true);
        v.setOnClickListener(go);
        v.setPadding(Ui.dp(c, 9), Ui.dp(c, 9), Ui.dp(c, 9), Ui.dp(c, 9));
        r.addView(v, Ui.lp(Ui.dp(c, 40), Ui.dp(c, 40)));
        return v;
    }

    // ---------- Start screen ----------

    private void buildStart() {
        Context c = getContext();
        Ui.C x = Ui.c(c);
        // Clears the column first because buildStart runs again from showStart and from the Clear
        // link, and would otherwise stack duplicate content.
        startCol.removeAllViews();

        TextView hero = Ui.text(c, "ClearAd", 30, x.text, true);
        hero.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        hero.setGravity(Gravity.CENTER);
        startCol.addView(hero, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 20, 0, 4));
        // The running flag is read once here, so this line of text only changes on the next
        // rebuild.
        boolean on = AdVpnService.running;
        TextView protect = Ui.text(c, on ? "Private browsing, ads removed" : "Turn on protection in Home to remove ads",
            13, on ? x.ok : x.warn, true);
        protect.setGravity(Gravity.CENTER);
        startCol.addView(protect, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 18));

        // The search box
        LinearLayout searchRow = Ui.row(c);
        searchRow.setBackground(Ui.stroke(x.card, x.line, 28, c));
        searchRow.setPadding(Ui.dp(c, 18), 0, Ui.dp(c, 8), 0);
        searchRow.addView(new IconView(c, IconView.Icon.SEARCH, x.sub), Ui.lp(Ui.dp(c, 22), Ui.dp(c, 22)));
        EditText s = new EditText(c);
        s.setSingleLine();
        s.setHint("Search or type URL");
        s.setHintTextColor(x.sub);
        s.setTextColor(x.text);
        s.setTextSize(16);
        s.setBackground(null);
        s.setPadding(Ui.dp(c, 12), 0, Ui.dp(c, 8), 0);
        s.setImeOptions(EditorInfo.IME_ACTION_GO);
        s.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        s.setContentDescription("Search or type URL");
        // The box is emptied after submitting, since the address field takes over once the page
        // shows.
        s.setOnEditorActionListener((v, a, e) -> { go(s.getText().toString()); s.setText(""); return true; });
        searchRow.addView(s, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        startCol.addView(searchRow, Ui.lp(c, LayoutParams.MATCH_PARENT, Ui.dp(c, 56), 0, 0, 0, 22));

        // Pick up where you left off
        if (holder.web.getUrl() != null) {
            String title = holder.web.getTitle();
            LinearLayout cont = Ui.row(c);
            cont.setBackground(Ui.stroke(Ui.alpha(x.accent, 36), x.accent, 20, c));
            cont.setPadding(Ui.dp(c, 16), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12));
            cont.setClickable(true);
            cont.setContentDescription("Continue " + title);
            cont.setOnClickListener(v -> showWeb());
            LinearLayout text = Ui.col(c);
            text.addView(Ui.text(c, "Continue", 11, x.accent, true));
            TextView t = Ui.text(c, (title == null || title.isEmpty()) ? BrowserHolder.hostOf(holder.web.getUrl()) : title, 15, x.text, true);
            t.setSingleLine();
            t.setEllipsize(android.text.TextUtils.TruncateAt.END);
            text.addView(t, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
            cont.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            cont.addView(new IconView(c, IconView.Icon.CHEVRON, x.text), Ui.lp(Ui.dp(c, 20), Ui.dp(c, 20)));
            startCol.addView(cont, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 22));
        }

        startCol.addView(Ui.text(c, "POPULAR", 12, x.sub, true), Ui.lp(c, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 4, 0, 0, 12));
        LinearLayout row = null;
        // Four tiles per row: when i is 0, 4 or 8 a new row is started, so the 12 sites make three
        // rows, and row is never null when used because i starts at 0.
        for (int i = 0; i < SITES.length; i++) {
            if (i % 4 == 0) {
                row = Ui.row(c);
                row.setGravity(Gravity.TOP);
                startCol.addView(row, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));
            }
            row.addView(siteTile(SITES[i]), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        // Recently visited pages, kept in prefs and cleared from here
        java.util.List<String[]> hist = history();
        if (!hist.isEmpty()) {
            LinearLayout head = Ui.row(c);
            head.addView(Ui.text(c, "RECENT", 12, x.sub, true), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView clear = Ui.text(c, "Clear", 13, x.accent, true);
            clear.setPadding(Ui.dp(c, 12), Ui.dp(c, 8), Ui.dp(c, 4), Ui.dp(c, 8));
            clear.setClickable(true);
            clear.setContentDescription("Clear recent pages");
            // Writing an empty string makes history return an empty list, so the rebuild drops the
            // whole Recent section.
            clear.setOnClickListener(v -> { prefs.putS("history", ""); buildStart(); });
            head.addView(clear);
            startCol.addView(head, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 4, 8, 0, 4));
            LinearLayout list = Ui.col(c);
            list.setBackground(Ui.stroke(x.card, x.line, 22, c));
            for (int i = 0; i < hist.size(); i++) {
                String[] e = hist.get(i);
                LinearLayout rowItem = Ui.row(c);
                rowItem.setPadding(Ui.dp(c, 16), Ui.dp(c, 12), Ui.dp(c, 12), Ui.dp(c, 12));
                rowItem.setClickable(true);
                rowItem.setContentDescription(e[1]);
                // Each entry is {url, title}; e is captured per iteration, so each row opens its
                // own URL.
                rowItem.setOnClickListener(v -> go(e[0]));
                rowItem.addView(new IconView(c, IconView.Icon.CLOCK, x.sub), Ui.lp(Ui.dp(c, 20), Ui.dp(c, 20)));
                LinearLayout texts = Ui.col(c);
                TextView t = Ui.text(c, e[1], 14, x.text, true);
                t.setSingleLine();
                t.setEllipsize(android.text.TextUtils.TruncateAt.END);
                texts.addView(t);
                texts.addView(Ui.text(c, BrowserHolder.hostOf(e[0]).replace("www.", ""), 12, x.sub, false),
                    Ui.lp(c, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
                LayoutParams tp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                tp.setMargins(Ui.dp(c, 14), 0, 0, 0);
                rowItem.addView(texts, tp);
                list.addView(rowItem);
                // Dividers go only between rows, none after the last one.
                if (i < hist.size() - 1) {
                    android.view.View line = new android.view.View(c);
                    line.setBackgroundColor(x.line);
                    list.addView(line, Ui.lp(c, LayoutParams.MATCH_PARENT, 1, 50, 0, 0, 0));
                }
            }
            startCol.addView(list, Ui.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        TextView tip = Ui.text(c, "Tip: start a video on YouTube and leave the app. It keeps playing, with controls in your notifications.",
            12, x.sub, false);
        tip.setLineSpacing(Ui.dp(c, 3), 1f);
        startCol.addView(tip, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 4, 22, 4, 0));
    }

    /**
     * Each site shows its favicon once it has loaded. Until then (or if it never does) it shows its first letter in
     * the brand colour on a white badge.
     */
    private android.view.View siteTile(String[] s) {
        Context c = getContext();
        Ui.C x = Ui.c(c);
        LinearLayout tile = Ui.col(c);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setClickable(true);
        tile.setContentDescription("Open " + s[0]);
        tile.setOnClickListener(v -> go(s[1]));

        FrameLayout badge = new FrameLayout(c);
        badge.setBackground(Ui.round(Color.WHITE, 18, c));
        // The first letter in the brand colour stays visible until a favicon arrives.
        TextView letter = Ui.text(c, s[2], 22, Color.parseColor(s[3]), true);
        letter.setGravity(Gravity.CENTER);
        badge.addView(letter, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageView fav = new ImageView(c);
        fav.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fav.setVisibility(GONE);
        badge.addView(fav, new FrameLayout.LayoutParams(Ui.dp(c, 34), Ui.dp(c, 34), Gravity.CENTER));
        // When the callback delivers a bitmap the image replaces the letter; if it never runs, the
        // letter stays.
        Favicons.load(c, s[4], bmp -> {
            fav.setImageBitmap(bmp);
            fav.setVisibility(VISIBLE);
            letter.setVisibility(GONE);
        });
        tile.addView(badge, Ui.lp(Ui.dp(c, 56), Ui.dp(c, 56)));

        TextView name = Ui.text(c, s[0], 12, x.text, false);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine();
        tile.addView(name, Ui.lp(c, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 7, 0, 0));
        return tile;
    }

    // ---------- Navigation ----------

    public void go(String u) {
        // Hiding the keyboard and clearing focus come first because onUrl will not overwrite the
        // address text while the field has focus.
        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(getWindowToken(), 0);
        address.clearFocus();
        // showWeb runs before the load so showingStart is already false when the page's URL events
        // arrive.
        showWeb();
        holder.load(u);
    }

    private void showWeb() {
        // The web view is shared and may still sit in another parent; Android rejects adding a
        // view that already has a parent, so it is detached first.
        if (holder.web.getParent() != body) {
            if (holder.web.getParent() instanceof ViewGroup) ((ViewGroup) holder.web.getParent()).removeView(holder.web);
            body.addView(holder.web, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        start.setVisibility(GONE);
        holder.web.setVisibility(VISIBLE);
        showingStart = false;
        // Called after showingStart is set false, otherwise onUrl would skip filling the address
        // field.
        onUrl(holder.web.getUrl());
        refresh();
    }

    public void showStart() {
        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(getWindowToken(), 0);
        // The address is emptied since no page is in front; the web view stays attached behind the
        // start screen.
        address.setText("");
        buildStart();
        start.setVisibility(VISIBLE);
        // bringToFront puts the start screen above the web view in the frame, and scrollTo resets
        // it to the top after a rebuild.
        start.bringToFront();
        start.scrollTo(0, 0);
        showingStart = true;
        refresh();
    }

    /** Called when the tab is opened; shows whichever of the start screen or the page was showing. */
    public void onOpened() {
        // Rebuilds whichever view was last shown so the start screen and banner reflect the
        // current protection state.
        if (showingStart) showStart(); else showWeb();
    }

    // ---------- Callbacks from BrowserHolder ----------

    public void onProgress(int p) {
        // Below 100 counts as loading: 45 shows the bar at 45 with a Stop button, 100 hides the
        // bar and restores Reload.
        loading = p < 100;
        progress.setVisibility(loading ? VISIBLE : INVISIBLE);
        progress.setProgress(p);
        reload.set(loading ? IconView.Icon.CLOSE : IconView.Icon.RELOAD, Ui.c(getContext()).sub);
        reload.setContentDescription(loading ? "Stop" : "Reload");
        refresh();
    }

    public void onUrl(String u) {
        if (u != null && !address.hasFocus() && !showingStart) address.setText(u.replaceFirst("^https?://(www\\.)?", "").replaceFirst("/$", ""));
    }

    // ---------- Recent pages ----------
    // Stored in prefs, capped at 8, and cleared from the start screen.

    public void onPageDone(String url, String title) {
        // Only https pages are recorded; http and other schemes are ignored.
        if (url == null || !url.startsWith("https://")) return;
        // Tabs and newlines are replaced because they separate fields and entries in the stored
        // string.
        String t = (title == null || title.trim().isEmpty()) ? BrowserHolder.hostOf(url) : title.trim().replace("\t", " ").replace("\n", " ");
        java.util.List<String[]> hist = history();
        // Removes earlier entries for the same URL, walking backward so removals do not shift
        // indices still to be checked.
        for (int i = hist.size() - 1; i >= 0; i--) if (hist.get(i)[0].equals(url)) hist.remove(i);
        hist.add(0, new String[]{url, t});
        StringBuilder sb = new StringBuilder();
        // Newest first and capped at 8: with 8 stored and a new page added there are 9, so the
        // oldest is not written back.
        for (int i = 0; i < Math.min(8, hist.size()); i++) sb.append(hist.get(i)[0]).append('\t').append(hist.get(i)[1]).append('\n');
        prefs.putS("history", sb.toString());
    }

    private java.util.List<String[]> history() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        // Splitting an empty string gives one empty line, which the checks below drop, so no
        // stored history yields an empty list.
        for (String line : prefs.getS("history", "").split("\n")) {
            // The limit of 2 keeps everything after the first tab as the title; lines without a
            // tab or with an empty URL are skipped.
            String[] parts = line.split("\t", 2);
            if (parts.length == 2 && !parts[0].isEmpty()) out.add(parts);
        }
        return out;
    }

    /**
     * Returns false on the start screen so the caller can handle back itself; otherwise it steps
     * back in the page history or returns to the start screen and consumes the press.
     */
    public boolean goBack() {
        if (showingStart) return false;
        if (holder.web.canGoBack()) holder.web.goBack(); else showStart();
        return true;
    }

    // ---------- State ----------

    public void refresh() {
        Ui.C x = Ui.c(getContext());
        boolean on = AdVpnService.running;
        lead.set(IconView.Icon.SHIELD, on ? x.ok : x.sub);
        lead.setContentDescription(on ? "Shield on" : "Shield off");

        // The banner shows only while a page is in front and the VPN is not running.
        boolean warn = !showingStart && !on;
        banner.setVisibility(warn ? VISIBLE : GONE);
        if (warn) {
            // The cast requires the context to be MainActivity; it throws otherwise.
            MainActivity a = (MainActivity) getContext();
            // An expired entitlement sends the button to tab 2 with "Get time"; any other state
            // offers "Turn on", which toggles protection.
            boolean out = Prefs.ent(getContext()).state(System.currentTimeMillis()) == Entitlement.State.EXPIRED;
            bannerText.setText(out ? "Out of time. Ads are not being blocked." : "Shield is off. Ads are not being blocked.");
            bannerBtn.setText(out ? "Get time" : "Turn on");
            bannerBtn.setContentDescription(bannerBtn.getText());
            // The listener is replaced on each refresh so it captures the current value of out.
            bannerBtn.setOnClickListener(v -> {
                if (out) a.selectTab(2);
                else a.toggleProtection();
            });
        }
        // Back and forward drop to 35% opacity on the start screen or when the web view cannot
        // move that way.
        back.setAlpha(showingStart || !holder.web.canGoBack() ? 0.35f : 1f);
        fwd.setAlpha(showingStart || !holder.web.canGoForward() ? 0.35f : 1f);
    }
}
