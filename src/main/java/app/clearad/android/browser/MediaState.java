package app.clearad.android.browser;

import org.json.JSONObject;

/**
 * What YouTube is playing, as reported through the browser bridge. Read by the
 * media service to drive the media session and notification.
 */
public final class MediaState {

    private MediaState() {}

    public static volatile boolean has, playing, hasNext;
    public static volatile double pos, dur;
    public static volatile String title = "", artist = "", id = "";

    /** @return true if the user-visible bits (playing, id, title) changed. */
    public static synchronized boolean update(String json) {
        try {
            JSONObject o = new JSONObject(json);
            boolean wasPlaying = playing;
            String wasId = id, wasTitle = title;
            playing = o.optBoolean("playing");
            pos = o.optDouble("pos", 0);
            dur = o.optDouble("dur", 0);
            title = o.optString("title", "");
            artist = o.optString("artist", "YouTube");
            id = o.optString("id", "");
            hasNext = o.optBoolean("hasNext");
            has = true;
            return wasPlaying != playing || !wasId.equals(id) || !wasTitle.equals(title);
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized void clear() {
        has = false;
        playing = false;
        pos = dur = 0;
    }
}
