package app.clearad.android;

import static app.clearad.android.Screens.idle;
import static app.clearad.android.Screens.launch;
import static app.clearad.android.Screens.tap;
import static app.clearad.android.Screens.texts;
import static app.clearad.android.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.clearad.android.browser.BrowserHolder;
import app.clearad.android.core.Blocklist;
import app.clearad.android.core.Entitlement;
import app.clearad.android.core.Prefs;
import app.clearad.android.vpn.AdVpnService;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before public void setUp() throws Exception {
        Fresh.process();
        app = RuntimeEnvironment.getApplication();
    }

    private static ShadowWebView web(MainActivity a) {
        return shadowOf(BrowserHolder.get(a).web);
    }

    @Test public void protectionTurnsOnAndOffFromHome() {
        MainActivity a = launch(0).get();
        tap(a, "Turn on protection");
        // The system's VPN dialog is asked for; refused, it leaves protection for the browser only.
        Intent dialog = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(dialog, Activity.RESULT_CANCELED, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AdVpnService.class.getName(), start.getComponent().getClassName());

        ServiceController<AdVpnService> service = Robolectric.buildService(AdVpnService.class, start).create().startCommand(0, 1);
        idle();
        assertTrue(AdVpnService.running);
        android.os.Bundle shown = shadowOf(service.get()).getLastForegroundNotification().extras;
        assertEquals("ClearAd protection is on", shown.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("15 min left today", shown.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        AdVpnService.blocked.set(4);
        tap(a, "Home");
        assertTrue(texts(a).contains("PROTECTED\n"));
        assertTrue(texts(a).contains("4\nBlocked this time\n4\nBlocked in total\n"));
        assertTrue(texts(a).contains("Counting down while protection is on."));

        tap(a, "Pause protection");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AdVpnService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        idle();
        assertFalse(AdVpnService.running);
        assertNotNull(view(a, "Turn on protection"));
        assertTrue(texts(a).contains("Paused. Time only counts while protection is on."));
        assertEquals(4, Prefs.get(app).blockedTotal());
        assertTrue(texts(a).contains("4\nBlocked this time\n4\nBlocked in total\n"));
    }

    @Test public void homeShowsTheTimeLeftAndSendsAnExpiredUserToPlans() {
        MainActivity a = launch(0).get();
        assertTrue(texts(a).contains("FREE TIME TODAY\n15:00\n"));

        long now = System.currentTimeMillis();
        Entitlement ent = Prefs.ent(a);
        ent.startTrialIfNew(now);
        ent.use(5 * Entitlement.MINUTE, now);
        tap(a, "Home");
        assertTrue(texts(a).contains("TIME LEFT TODAY\n10:00\n"));
        assertTrue(texts(a).contains(" Resets in "));

        ent.use(10 * Entitlement.MINUTE, now);
        tap(a, "Home");
        assertTrue(texts(a).contains("OUT OF TIME\n00:00\n"));
        assertTrue(texts(a).contains("Free time returns in "));
        tap(a, "Get more time");
        assertTrue(texts(a).contains("Plans\n"));
        assertNotNull(view(a, "Activate"));
    }

    @Test public void aWatchedAdAddsFifteenMinutesUpToTheDailyCap() {
        MainActivity a = launch(0).get();
        Entitlement ent = Prefs.ent(a);
        long now = System.currentTimeMillis();
        ent.startTrialIfNew(now);
        assertTrue(Ads.ready());

        tap(a, "Watch an ad  +15 min  (20 left today)");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("+15 minutes added", ShadowToast.getTextOfLatestToast());
        assertEquals(30 * Entitlement.MINUTE, ent.balanceMs(now));
        assertTrue(texts(a).contains("30:00"));

        // The next ad is still on its way.
        tap(a, "Watch an ad  +15 min  (19 left today)");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No ad is ready."));
        assertTrue(Ads.ready());

        for (int i = 0; i < 19; i++) ent.rewardAdWatched(now);
        tap(a, "Home");
        assertFalse(view(a, "No more ads today").isEnabled());
        Ads.offer(a, null);
        assertEquals("No more ads today. You can pick a plan instead.", ShadowToast.getTextOfLatestToast());
        assertEquals(Entitlement.MAX_BALANCE_MS, ent.balanceMs(now));
    }

    /** The consent SDK's side: the update fails, and the consent already given does not allow ads. */
    @Implements(ConsentInformation.class)
    public static class NoConsent {
        @Implementation protected void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                ConsentInformation.OnConsentInfoUpdateSuccessListener success,
                ConsentInformation.OnConsentInfoUpdateFailureListener failure) {
            failure.onConsentInfoUpdateFailure(null);
        }

        @Implementation protected boolean canRequestAds() {
            return false;
        }
    }

    @Config(shadows = NoConsent.class, instrumentedPackages = "com.google.android.ump")
    @Test public void noAdIsLoadedWhenTheConsentUpdateFailsAndConsentDoesNotAllowAds() {
        launch(0);
        assertFalse(Ads.ready());
    }

    @Test public void homeCountsBlockedLookupsThisTimeAndInTotal() {
        Prefs.get(app).addBlocked(10);
        AdVpnService.blocked.set(3);
        AdVpnService.running = true;
        MainActivity a = launch(0).get();
        assertTrue(texts(a).contains("3\nBlocked this time\n13\nBlocked in total\n"));
    }

    @Test public void theBrowserLoadsWhatIsTypedAndNavigates() {
        MainActivity a = launch(1).get();
        EditText search = (EditText) view(a, "Search or type URL");
        search.setText("cat videos");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://duckduckgo.com/?q=cat%20videos", web(a).getLastLoadedUrl());

        EditText address = (EditText) view(a, "Address bar");
        address.setText("youtube.com/watch?v=abc");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://m.youtube.com/watch?v=abc", web(a).getLastLoadedUrl());
        address.setText("https://youtu.be/xyz");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://m.youtube.com/watch?v=xyz", web(a).getLastLoadedUrl());
        address.setText("example.org");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org", web(a).getLastLoadedUrl());

        tap(a, "Reload");
        assertEquals(1, web(a).getReloadInvocations());
        web(a).setCanGoBack(true);
        tap(a, "Back");
        assertEquals(1, web(a).getGoBackInvocations());
        a.onBackPressed();
        assertEquals(2, web(a).getGoBackInvocations());

        tap(a, "Browser home");
        assertNotNull(view(a, "Open YouTube"));
        // On the start screen, back leaves the Browser tab to the system.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void theStartScreenOpensSitesAndListsRecentPages() throws Exception {
        // A site icon from the file cache replaces the tile's letter.
        File fav = new File(app.getFilesDir(), "fav/google.com.png");
        fav.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(fav)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity a = launch(1).get();
        for (int i = 0; i < 100 && texts(a).contains("G\nGoogle"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(texts(a).contains("POPULAR\nY\nYouTube\nGoogle\nf\nFacebook\n"));
        tap(a, "Open YouTube");
        assertEquals("https://m.youtube.com", web(a).getLastLoadedUrl());

        for (int i : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 3}) {
            WebView page = new WebView(a) {
                @Override public String getTitle() { return "Page " + i; }
            };
            web(a).getWebViewClient().onPageFinished(page, (i == 0 ? "http://plain" : "https://site" + i) + ".example/");
        }
        tap(a, "Browser home");
        String shown = texts(a);
        assertTrue(shown.contains("Continue\n"));
        // Newest first, each page once, https only, at most 8: site1 is the one dropped.
        assertTrue(shown, shown.contains("RECENT\nClear\nPage 3\nsite3.example\nPage 9\nsite9.example\nPage 8\n"));
        assertTrue(shown.contains("Page 2\nsite2.example\nTip:"));
        assertFalse(shown.contains("site1.example"));
        assertFalse(shown.contains("plain.example"));
        tap(a, "Page 9");
        assertEquals("https://site9.example/", web(a).getLastLoadedUrl());
        tap(a, "Browser home");
        tap(a, "Clear recent pages");
        assertFalse(texts(a).contains("RECENT"));
    }

    @Test public void fullScreenVideoCoversTheAppUntilBackOrThePageHidesIt() {
        MainActivity a = launch(1).get();
        WebChromeClient chrome = web(a).getWebChromeClient();
        View video = new View(a);
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.isShown());
        a.onBackPressed();
        assertTrue(hidden[0]);
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertFalse(a.isFinishing());
    }

    @Test public void appsLeftOutAreListedAndSaved() {
        ResolveInfo reader = new ResolveInfo();
        reader.activityInfo = new ActivityInfo();
        reader.activityInfo.packageName = "com.example.reader";
        reader.activityInfo.name = "com.example.reader.Main";
        reader.activityInfo.applicationInfo = new ApplicationInfo();
        reader.activityInfo.applicationInfo.packageName = "com.example.reader";
        reader.nonLocalizedLabel = "Reader";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), reader);
        MainActivity a = launch(3).get();
        tap(a, "Apps left out of protection. These apps use your normal connection");
        for (int i = 0; i < 100 && view(a, "Reader") == null; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
        tap(a, "Leave out Reader");
        assertEquals(Collections.singleton("com.example.reader"), Prefs.get(a).exempt());
        tap(a, "Leave out Reader");
        assertTrue(Prefs.get(a).exempt().isEmpty());
        tap(a, "Back");
        assertNotNull(view(a, "Help on WhatsApp"));
    }

    @Test public void moreExplainsBlockingAndItsSources() {
        MainActivity a = launch(3).get();
        tap(a, "How blocking works. What it can and cannot remove");
        assertTrue(texts(a).contains("What it cannot do".toUpperCase()));
        a.onBackPressed();
        tap(a, "Block list sources. Where the lists come from");
        int size = Blocklist.get(a).size();
        assertTrue(size > 50);
        assertTrue(texts(a).contains(size + " domains in this release."));
        a.onBackPressed();
        tap(a, "Privacy. What stays on your phone");
        tap(a, "Read the full policy");
        assertEquals("https://app.example/privacy.html", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void helpGoesToWhatsAppWithTheDeviceId() {
        MainActivity a = launch(3).get();
        String id = Prefs.get(a).deviceId();
        assertTrue(texts(a).contains("ClearAd 1.0.1  ·  Device " + id));
        tap(a, "Help on WhatsApp. Ask us anything");
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertTrue(sent.getDataString().startsWith("https://wa.me/" + BuildConfig.WHATSAPP_NUMBER + "?text="));
        assertTrue(sent.getData().getQueryParameter("text").contains("My device ID: " + id));
    }
}
