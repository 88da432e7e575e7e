/*
 * Loads a lowercase set of domains from the bundled blocklist.txt asset once per process and
 * decides whether a host is blocked by checking the host and then each shorter suffix. At each
 * level the allowed set is checked before the blocklist, so an allowed entry only wins if it
 * matches at or below the first listed suffix. The allowed set starts from Prefs and can be
 * replaced later through setAllowed.
 */
package app.clearad.android.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The bundled blocklist. Blocks a host if it or any parent domain is listed, unless allowed. */
public final class Blocklist {
    /**
     * Lazily created singleton, only touched inside the synchronized get.
     */
    private static Blocklist instance;
    private final Set<String> domains = new HashSet<>();
    /**
     * Volatile so that a set swapped in by setAllowed is seen by threads calling isBlocked without
     * taking a lock.
     */
    private volatile Set<String> allowed = new HashSet<>();

    private Blocklist(Context context) {
        // Each line is trimmed and lowercased, and blank lines or lines starting with # are
        // skipped. A read failure is swallowed and leaves whatever was loaded so far, which may be
        // nothing.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("blocklist.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String host = line.trim().toLowerCase(Locale.ROOT);
                if (!host.isEmpty() && !host.startsWith("#")) domains.add(host);
            }
        } catch (Exception ignored) {
        }
        allowed = Prefs.get(context).allowed();
    }

    public static synchronized Blocklist get(Context context) {
        // The application context is used so the singleton never holds on to an Activity.
        if (instance == null) instance = new Blocklist(context.getApplicationContext());
        return instance;
    }

    public int size() {
        return domains.size();
    }

    public void setAllowed(Set<String> set) {
        allowed = set;
    }

    public boolean isBlocked(String host) {
        if (host == null) return false;
        String current = host.toLowerCase(Locale.ROOT);
        // Strips one leading label per pass, so "a.ads.com" tests "a.ads.com", then "ads.com",
        // then "com", and returns false once no dot is left.
        while (true) {
            if (allowed.contains(current)) return false;
            if (domains.contains(current)) return true;
            int dot = current.indexOf('.');
            if (dot < 0) return false;
            current = current.substring(dot + 1);
        }
    }
}
