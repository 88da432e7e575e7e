/*
 * Keeps one WebView alive for the whole process and lends it to whichever screen attaches,
 * swapping the base of its context wrapper and routing page events to that screen's Host. While
 * the VPN flag is set, it answers ad requests with empty responses and counts them, and it injects
 * cosmetic CSS and a blocking script at document start. Links to the desktop and short video hosts
 * are rewritten to the mobile host, both when the user navigates inside the page and when load is
 * called. Media state posted by the page goes to PlayService, and PlayService's controls come back
 * through cmd.
 */
package app.clearad.android.browser;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.clearad.android.core.Blocklist;
import app.clearad.android.vpn.AdVpnService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the single, app-lifetime WebView. While the VPN runs, ad blocking (URL patterns,
 * host blocklist and cosmetic CSS) applies to its requests and pages.
 */
public final class BrowserHolder {

    private static final String DESKTOP_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/130.0.0.0 Safari/537.36";

    /** URL fragments that identify ad or tracking requests. Matched against resource URLs. */
    private static final String[] PATTERNS = {
            "/pagead/", "/pcs/click", "/api/stats/ads", "/get_midroll_info", "/ptracking",
            "ad_break", "adsbygoogle", "/adserver", "doubleclick.net", "googlesyndication",
            "/ads/js/"
    };

    /**
     * Set once by get. cmd reads it directly, so commands before the first get are dropped.
     */
    private static BrowserHolder instance;

    /**
     * Wraps the application context rather than the caller's, so the shared WebView is never built
     * around an activity that may finish. It is synchronized so two first callers cannot create
     * two WebViews.
     */
    public static synchronized BrowserHolder get(Context any) {
        if (instance == null) instance = new BrowserHolder(any.getApplicationContext());
        return instance;
    }

    /**
     * Callbacks for the attached screen. Every call site checks for null, because host is cleared
     * by detach.
     */
    public interface Host {
        void url(String url);
        void pageDone(String url, String title);
        void progress(int percent);
        void showCustom(View view, WebChromeClient.CustomViewCallback callback);
        void hideCustom();
    }

    private final Context appContext;
    /**
     * The WebView's own context. attach points it at an activity, which dialogs and fullscreen
     * views need, and detach points it back at the application context so a finished activity is
     * not kept alive.
     */
    private final MutableContextWrapper ctx;
    public final WebView web;
    private Host host;
    /**
     * Both are non-null together only while the filtering scripts are installed. applyFiltering
     * uses adScript alone as that marker.
     */
    private ScriptHandler adScript, cssScript;

    /** Requests blocked on the current page. */
    public static final AtomicInteger blockedOnPage = new AtomicInteger();

    private BrowserHolder(Context appContext) {
        this.appContext = appContext;
        this.ctx = new MutableContextWrapper(appContext);
        web = new WebView(ctx) {
            //Always report as visible so playback keeps going when the view is hidden
            @Override protected void onWindowVisibilityChanged(int v) { super.onWindowVisibilityChanged(VISIBLE); }
            @Override protected void onVisibilityChanged(View c, int v) { super.onVisibilityChanged(c, VISIBLE); }
        };
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Pinch zoom without the on-screen zoom controls
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(false);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // The playback script is installed for the three exact origins and, unlike the ad scripts,
        // is never removed.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web,
                    asset(appContext, "yt-play.js"), YT_ORIGINS);
        }
        //Report media state to the session for the lock-screen notification
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The page posts a JSON string under this name. MediaState.update parses it and
            // reports whether playing, id or title changed, and onMedia uses that to decide
            // between a full notification rebuild and a session update.
            WebViewCompat.addWebMessageListener(web, "ClearAdBridge", YT_ORIGINS,
                    (v, msg, src, main, reply) -> {
                        String data = msg.getData();
                        if (data != null) {
                            PlayService.onMedia(appContext, MediaState.update(data));
                        }
                    });
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
                // Checking the VPN flag first skips the blocklist lookup while filtering is off.
                // WebView calls this method off the UI thread, which is why the counter is atomic.
                if (filtering() && shouldBlock(r.getUrl().getHost(), r.getUrl().toString())) {
                    blockedOnPage.incrementAndGet();
                    // An empty 204 stands in for the ad resource, so the page gets nothing to
                    // render or run.
                    return new WebResourceResponse("text/plain", "utf-8",
                            204, "No Content", new HashMap<>(),
                            new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                Uri u = r.getUrl();
                String scheme = u.getScheme();
                // Any scheme other than http or https, including a missing one, is consumed here
                // and never opened.
                if (scheme == null || !(scheme.equals("http") || scheme.equals("https"))) {
                    return true; //We're not an external app launcher
                }
                String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
                if (host.equals("www.youtube.com") || host.equals("youtube.com")
                        || host.equals("youtu.be")) {
                    Uri.Builder b = u.buildUpon().authority("m.youtube.com").scheme("https");
                    if (host.equals("youtu.be")) {
                        b.path("/watch").clearQuery().appendQueryParameter("v", u.getLastPathSegment());
                    }
                    // Returning true cancels the original navigation. load runs the rewrite again,
                    // but m.youtube.com is not in the host set, so it does not loop.
                    load(b.build().toString());
                    return true;
                }
                return false; //Our navigations stay in the WebView
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (host != null) host.pageDone(url, view.getTitle());
            }

            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                // Each page start zeroes the count that shouldInterceptRequest increments.
                blockedOnPage.set(0); //Reset from last time
                if (host != null) host.url(url);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                if (host != null) host.progress(progress);
            }

            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                if (host != null) host.showCustom(view, callback);
            }

            @Override public void onHideCustomView() {
                if (host != null) host.hideCustom();
            }
        });

        // Installs the scripts at construction to match the VPN state at startup.
        applyFiltering();
    }

    public void attach(Context activity, Host host) {
        this.ctx.setBaseContext(activity);
        this.host = host;
    }

    public void detach() {
        this.host = null;
        this.ctx.setBaseContext(appContext);
    }

    /**
     * Exact scheme-and-host origins with no wildcard, so the video scripts and bridge are active
     * only on these three sites.
     */
    private static final Set<String> YT_ORIGINS = new HashSet<>(Arrays.asList(
            "https://www.youtube.com", "https://m.youtube.com", "https://music.youtube.com"));

    private static boolean isYouTube(String host) {
        return host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be");
    }

    /**
     * Only a static flag is read and no toggle event reaches this class, so applyFiltering is run
     * again before every load.
     */
    private boolean filtering() {
        return AdVpnService.running;
    }

    private boolean shouldBlock(String host, String url) {
        if (Blocklist.get(appContext).isBlocked(host)) return true;
        String u = url.toLowerCase(Locale.ROOT);
        for (String p : PATTERNS) if (u.contains(p)) return true;
        return false;
    }

    /** Install or remove the ad-neutering scripts to match the current VPN state. */
    public void applyFiltering() {
        // Without document-start support, neither script set is installed and only request
        // blocking applies.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        boolean on = filtering();
        if (on && adScript == null) {
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled in turn. Newlines become spaces because the CSS is placed
            // inside a single-quoted JavaScript literal. Example: a'b\c becomes a\'b\\c.
            String css = asset(appContext, "cosmetic.css")
                    .replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
            // The style script runs on every origin, while the blocking script below is limited to
            // the three video origins.
            cssScript = WebViewCompat.addDocumentStartJavaScript(web,
                    "(function(){var s=document.createElement('style');s.textContent='"
                            + css + "';(document.head||document.documentElement).appendChild(s);})();",
                    Collections.singleton("*"));
            adScript = WebViewCompat.addDocumentStartJavaScript(web,
                    asset(appContext, "yt-block.js"), YT_ORIGINS);
        } else if (!on && adScript != null) {
            adScript.remove();
            cssScript.remove();
            adScript = null;
            cssScript = null;
        }
    }

    /**
     * Does the same host rewrite as shouldOverrideUrlLoading, for addresses typed in the bar or
     * passed in by code.
     */
    public void load(String urlOrSearch) {
        String target = normalise(urlOrSearch);
        Uri t = Uri.parse(target);
        String h = t.getHost() == null ? "" : t.getHost().toLowerCase(Locale.ROOT);
        if (h.equals("www.youtube.com") || h.equals("youtube.com") || h.equals("youtu.be")) {
            Uri.Builder b = t.buildUpon().authority("m.youtube.com").scheme("https");
            if (h.equals("youtu.be"))
                b.path("/watch").clearQuery().appendQueryParameter("v", t.getLastPathSegment());
            target = b.build().toString();
        }
        applyFiltering(); //Filtering may have been toggled since the last load
        web.loadUrl(target);
    }

    /** A bar entry is either a URL to load or a search query for the search engine. */
    public static String normalise(String input) {
        String s = input.trim();
        if (s.isEmpty()) return "https://www.youtube.com";
        if (s.startsWith("http://") || s.startsWith("https://")) return s;
        if (!s.contains(" ") && s.contains(".")) return "https://" + s;
        return "https://duckduckgo.com/?q=" + Uri.encode(s);
    }

    /**
     * Returns "" when the URL has no host, for example about:blank.
     */
    public static String hostOf(String url) {
        String h = Uri.parse(url).getHost();
        return h == null ? "" : h;
    }

    /** Drive the player from outside (lock screen, headset, notification). */
    public static void cmd(String what, double value) {
        // Commands come from the media session and notification actions. The script runs through
        // post on the WebView's thread.
        BrowserHolder h = instance;
        if (h == null) return; //No browser yet, so nothing to control
        // what is placed as-is between single quotes, so callers pass only fixed command words.
        // value prints as a double, for example -10.0. The guard skips the call on pages where the
        // playback script has not defined the hook.
        h.web.post(() -> h.web.evaluateJavascript(
                "window.__clearadCmd&&window.__clearadCmd('" + what + "'," + value + ")", null));
    }

    /**
     * Any failure yields "", so a missing asset installs an empty script or style instead of
     * throwing from the constructor.
     */
    private static String asset(Context c, String name) {
        try (InputStream in = c.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
