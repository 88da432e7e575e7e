/*
 * Wraps one private SharedPreferences file that holds toggles, the blocked counter, the exempt and
 * allowed sets and, as Entitlement's Store, the access keys. It also builds the formatted device
 * id and holds process-wide singletons of itself and of the Entitlement. Writes go through
 * apply(), which is asynchronous on disk but visible to later reads in the same process.
 */
package app.clearad.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/** Small persisted values: toggles, the counter, the allowlist, and the entitlement store. */
public final class Prefs implements Entitlement.Store {
    private static Prefs instance;
    /**
     * Shared Entitlement bound to this store, created on first use in ent().
     */
    private static Entitlement ent;

    private final SharedPreferences prefs;
    private final String deviceId;

    private Prefs(Context context) {
        prefs = context.getSharedPreferences("clearad", Context.MODE_PRIVATE);
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) id = "0000000000";
        // A null ANDROID_ID becomes ten zeros. The id is uppercased, padded with zeros to ten
        // characters and cut as XXXX-XXXX-XX, so "abc123" gives "ABC1-2300-00".
        id = id.toUpperCase();
        while (id.length() < 10) id += "0";
        deviceId = id.substring(0, 4) + "-" + id.substring(4, 8) + "-" + id.substring(8, 10);
    }

    public static synchronized Prefs get(Context context) {
        if (instance == null) instance = new Prefs(context.getApplicationContext());
        return instance;
    }

    public static synchronized Entitlement ent(Context context) {
        // localOffset is called on every day calculation, so a time-zone change takes effect on
        // the next call.
        if (ent == null) ent = new Entitlement(get(context), Prefs::localOffset);
        return ent;
    }

    public String deviceId() {
        return deviceId;
    }

    /** The device's current time-zone offset, so the day rolls at local midnight. */
    public static long localOffset() {
        // Offset at the current instant, so daylight saving time is included.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public long get(String key, long fallback) {
        return prefs.getLong(key, fallback);
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public String getS(String key, String fallback) {
        return prefs.getString(key, fallback);
    }

    public void putS(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean bool(String key, boolean fallback) {
        return prefs.getBoolean(key, fallback);
    }

    public void setBool(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public Set<String> exempt() {
        // Returns a copy, so callers can change it without touching the stored set.
        return new HashSet<>(prefs.getStringSet("exempt", new HashSet<>()));
    }

    public void setExempt(Set<String> set) {
        prefs.edit().putStringSet("exempt", set).apply();
    }

    public Set<String> allowed() {
        return new HashSet<>(prefs.getStringSet("allowed", new HashSet<>()));
    }

    public void setAllowed(Set<String> set) {
        prefs.edit().putStringSet("allowed", set).apply();
    }

    public int blockedTotal() {
        return prefs.getInt("blockedTotal", 0);
    }

    public void addBlocked(int count) {
        // Adds count to the stored running total.
        prefs.edit().putInt("blockedTotal", prefs.getInt("blockedTotal", 0) + count).apply();
    }
}
