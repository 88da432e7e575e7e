package app.clearad.android;

import app.clearad.android.browser.BrowserHolder;
import app.clearad.android.browser.MediaState;
import app.clearad.android.browser.PlayService;
import app.clearad.android.core.Blocklist;
import app.clearad.android.core.Favicons;
import app.clearad.android.core.Prefs;
import app.clearad.android.vpn.AdVpnService;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric keeps one class loader for every test, so the app's process-wide singletons and
 * statics would carry one test's state into the next; each test starts from a fresh process state.
 */
public final class Fresh {
    private Fresh() {}

    public static void process() throws Exception {
        set(Prefs.class, "instance", null);
        set(Prefs.class, "ent", null);
        set(Blocklist.class, "instance", null);
        set(BrowserHolder.class, "instance", null);
        set(PlayService.class, "instance", null);
        set(Ads.class, "ad", null);
        set(Ads.class, "loading", false);
        set(Ads.class, "started", false);
        AdVpnService.running = false;
        AdVpnService.tunnelUp = false;
        AdVpnService.total.set(0);
        AdVpnService.blocked.set(0);
        AdVpnService.listener = null;
        ((Collection<?>) field(AdVpnService.class, "recent").get(null)).clear();
        ((Map<?, ?>) field(Favicons.class, "MEMORY").get(null)).clear();
        MediaState.clear();
        MediaState.title = MediaState.artist = MediaState.id = "";
    }

    public static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
