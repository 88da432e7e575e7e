/*
 * Checks the in-app browser's ad blocking and its media path in a running app: the bundled
 * Blocklist, the WebViewClient installed on BrowserHolder's WebView, the warning and get-time flow
 * on the Browser tab, and the PlayService notification that mirrors playback the page reports.
 * Protection is switched on by setting the static AdVpnService.running flag rather than by
 * starting the service. Screens are driven through Screens by their visible labels.
 */
package app.clearad.android.browser;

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

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;

import app.clearad.android.Fresh;
import app.clearad.android.MainActivity;
import app.clearad.android.core.Blocklist;
import app.clearad.android.core.Entitlement;
import app.clearad.android.core.Prefs;
import app.clearad.android.vpn.AdVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserHolderTest {
    private Application app;

    @Before public void setUp() throws Exception {
        // Runs before the application is read, so each test starts from whatever process state
        // Fresh.process prepares.
        Fresh.process();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a sub-frame GET with no headers; only the URL changes between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void theBundledListBlocksAdDomainsAndTheNamesUnderThem() {
        Blocklist list = Blocklist.get(app);
        assertTrue(list.isBlocked("doubleclick.net"));
        assertTrue(list.isBlocked("Stats.G.DoubleClick.net"));
        assertFalse(list.isBlocked("youtube.com"));
        assertFalse(list.isBlocked("www.google.com"));
        // A bare top-level suffix is not blocked, even though listed names end in it.
        assertFalse(list.isBlocked("net"));
        // An allowed name passes, but a listed name under it stays blocked.
        list.setAllowed(new HashSet<>(Arrays.asList("googlesyndication.com")));
        assertFalse(list.isBlocked("tpc.googlesyndication.com"));
        assertTrue(list.isBlocked("pagead2.googlesyndication.com"));
    }

    @Test public void adRequestsAreAnsweredEmptyAndCountedWhileProtectionIsOn() {
        BrowserHolder holder = BrowserHolder.get(app);
        WebViewClient client = shadowOf(holder.web).getWebViewClient();
        String listed = "https://securepubads.g.doubleclick.net/tag/js/gpt.js";
        String pattern = "https://m.youtube.com/api/stats/ads?ver=2";
        // Null is the WebViewClient answer for letting the WebView load normally, so with
        // protection off even a listed script passes.
        assertNull(client.shouldInterceptRequest(holder.web, request(listed)));

        AdVpnService.running = true;
        // With protection on, a listed host gets an empty 204 response, and so does a URL matched
        // by its path on an unlisted host, while a plain watch page on that same host still
        // passes.
        assertEquals(204, client.shouldInterceptRequest(holder.web, request(listed)).getStatusCode());
        assertEquals(204, client.shouldInterceptRequest(holder.web, request(pattern)).getStatusCode());
        assertNull(client.shouldInterceptRequest(holder.web, request("https://m.youtube.com/watch?v=abc")));
        // Only the two blocked requests count; the request that passed adds nothing.
        assertEquals(2, BrowserHolder.blockedOnPage.get());
        // Starting a new page resets the per-page count to zero.
        client.onPageStarted(holder.web, "https://m.youtube.com/", null);
        assertEquals(0, BrowserHolder.blockedOnPage.get());
    }

    @Test public void aPageShownWithoutProtectionWarnsAndOffersAFix() {
        MainActivity a = launch(1).get();
        EditText address = (EditText) view(a, "Address bar");
        address.setText("example.org");
        // onEditorAction submits the address as the keyboard's action key would.
        address.onEditorAction(0);
        assertTrue(texts(a).contains("Shield is off. Ads are not being blocked.\nTurn on\n"));
        tap(a, "Turn on");
        // Turn on starts an activity for a result rather than switching protection on directly.
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());

        Entitlement ent = Prefs.ent(a);
        long now = System.currentTimeMillis();
        // Starting the trial and then using the whole daily free amount leaves no time, so Get
        // time leads to a screen that offers Activate.
        ent.startTrialIfNew(now);
        ent.use(Entitlement.DAILY_FREE_MS, now);
        tap(a, "Browser");
        tap(a, "Get time");
        assertNotNull(view(a, "Activate"));

        // With the running flag set, going back to the Browser tab replaces the warning with the
        // Shield on label.
        AdVpnService.running = true;
        tap(a, "Browser");
        assertNull(view(a, "Turn on"));
        assertNotNull(view(a, "Shield on"));
    }

    @Test public void playbackReportedByThePageGetsMediaControlsThatDriveThePage() {
        ActivityController<MainActivity> c = launch(1);
        tap(c.get(), "Open YouTube");
        BrowserHolder holder = BrowserHolder.get(app);
        // Title and artist from this report come back as the notification's title and text;
        // hasNext is true here.
        String playing = "{\"playing\":true,\"pos\":12.5,\"dur\":200,\"title\":\"Song\",\"artist\":\"Band\",\"id\":\"abc\",\"hasNext\":true}";
        PlayService.onMedia(app, MediaState.update(playing));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PlayService.class.getName(), start.getComponent().getClassName());

        // The service is built from the exact intent onMedia sent, as the system would deliver it
        // on the first start command.
        ServiceController<PlayService> service = Robolectric.buildService(PlayService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", n.extras.getString(Notification.EXTRA_TEXT));
        String[] labels = new String[n.actions.length];
        for (int i = 0; i < labels.length; i++) labels[i] = n.actions[i].title.toString();
        // The order is fixed: index 1 is Back 10 seconds, index 2 toggles play and pause, and
        // index 4 is Next.
        assertEquals(Arrays.asList("Previous", "Back 10 seconds", "Pause", "Forward 10 seconds", "Next"), Arrays.asList(labels));

        // The replace flips only the playing flag, because "true,\"pos" occurs once: hasNext's
        // true is followed by the closing brace, not by pos.
        PlayService.onMedia(app, MediaState.update(playing.replace("true,\"pos", "false,\"pos")));
        // Pausing leaves the foreground, but the notification stays posted under id 7 and now
        // offers Play.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        Notification paused = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Play", paused.actions[2].title.toString());

        // Each action's saved intent goes back in as a start command, which the service turns into
        // a JavaScript call on the page: Next becomes ('next',0.0) and Back 10 seconds becomes
        // ('skip',-10.0).
        service.withIntent(shadowOf(n.actions[4].actionIntent).getSavedIntent()).startCommand(0, 2);
        idle();
        assertEquals("window.__clearadCmd&&window.__clearadCmd('next',0.0)", shadowOf(holder.web).getLastEvaluatedJavascript());
        service.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, 3);
        idle();
        assertEquals("window.__clearadCmd&&window.__clearadCmd('skip',-10.0)", shadowOf(holder.web).getLastEvaluatedJavascript());

        // Opening the notification opens the Browser tab.
        tap(c.get(), "Home");
        // Going Home first gives the check its meaning: the address bar comes back only if the
        // content intent switches to the Browser tab.
        c.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        idle();
        assertNotNull(view(c.get(), "Address bar"));

        // Paused before a new service's first start command: it still goes foreground, as a start requires.
        service.destroy();
        PlayService.onMedia(app, MediaState.update(playing));
        Intent again = shadowOf(app).getNextStartedService();
        // update is called without onMedia, so the state is already paused before the new service
        // gets its first start command.
        MediaState.update(playing.replace("true,\"pos", "false,\"pos"));
        ServiceController<PlayService> late = Robolectric.buildService(PlayService.class, again).create().startCommand(0, 1);
        assertNotNull(shadowOf(late.get()).getLastForegroundNotification());
        assertTrue(shadowOf(late.get()).isForegroundStopped());
    }
}
