/*
 * Runs a foreground media service that mirrors MediaState into a MediaSession and a media
 * notification, and turns session callbacks and notification buttons into player commands sent
 * through BrowserHolder.cmd. onMedia is called for every update the page reports. It renders
 * through the running instance, or starts the service when playback begins and none exists.
 * onStartCommand either handles a button action or, for an action-less start, goes foreground at
 * once and renders. While paused, the service leaves foreground but keeps its notification and
 * stops itself after an idle delay. Thumbnails load on a worker thread and trigger one more render
 * when they arrive.
 */
package app.clearad.android.browser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.clearad.android.MainActivity;
import app.clearad.android.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Mirrors YouTube media state into a lock-screen / notification-shade media
 * notification, and routes its transport controls back into the page.
 */
public class PlayService extends Service {

    /**
     * Channel id, created in onCreate and used by every notification built here.
     */
    static final String CH = "media";
    /**
     * Intent actions carried by the notification buttons and matched in onStartCommand.
     */
    static final String A_PLAY = "play", A_PAUSE = "pause", A_PREV = "prev", A_NEXT = "next",
            A_BACK = "back", A_FWD = "fwd", A_STOP = "stop";

    /**
     * 5 × 60,000 = 300,000 ms.
     */
    private static final long IDLE_MS = 5 * 60_000; //Give up after five minutes paused
    /**
     * Set in onCreate and cleared in onDestroy. onMedia uses it to choose between rendering and
     * starting the service.
     */
    private static PlayService instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending idle stop.
     */
    private final Runnable idleStop = this::stopSelf;

    private MediaSession session;
    private Bitmap art;
    /**
     * Id of the video whose thumbnail was last requested. It prevents refetching and lets late
     * results for an old id be dropped.
     */
    private String artId = "";
    /**
     * Whether the last rebuild put the service in the foreground. render compares it with the
     * playing state to catch play and pause changes.
     */
    private boolean foreground;

    /**
     * Called every time the page reports media state. Updates the session, and only
     * rebuilds the notification when something it shows has changed.
     *
     * When no service is running, starts it once playback begins.
     */
    public static void onMedia(Context c, boolean changed) {
        // Nothing has been reported yet, or state was cleared when the service was destroyed.
        if (!MediaState.has) return;
        PlayService s = instance;
        if (s != null) {
            s.render(changed);
        } else if (MediaState.playing) {
            // A paused report with no service running starts nothing. A refused start is ignored,
            // leaving no notification.
            try { c.getApplicationContext().startForegroundService(
                    new Intent(c.getApplicationContext(), PlayService.class)); }
            catch (Exception ignored) {}
        }
    }

    public static void stop(Context c) {
        c.getApplicationContext().stopService(
                new Intent(c.getApplicationContext(), PlayService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationManager nm = getSystemService(NotificationManager.class);
        //IMPORTANCE_LOW: shade-visible but no heads-up popping and no sound
        nm.createNotificationChannel(new NotificationChannel(CH, "Media playback",
                NotificationManager.IMPORTANCE_LOW));

        session = new MediaSession(this, "ClearAd");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { BrowserHolder.cmd("play", 0); }
            @Override public void onPause() { BrowserHolder.cmd("pause", 0); }
            @Override public void onSkipToNext() { BrowserHolder.cmd("next", 0); }
            @Override public void onSkipToPrevious() { BrowserHolder.cmd("prev", 0); }
            // Rewind and fast forward move 10 seconds, the same as the Back and Forward buttons.
            @Override public void onRewind() { BrowserHolder.cmd("skip", -10); }
            @Override public void onFastForward() { BrowserHolder.cmd("skip", 10); }
            // Milliseconds become seconds for the page, for example 95500 becomes 95.5.
            @Override public void onSeekTo(long ms) { BrowserHolder.cmd("seek", ms / 1000.0); }
            // Pauses the page before stopping, so audio does not outlive the notification.
            @Override public void onStop() { BrowserHolder.cmd("pause", 0); stopSelf(); }
        });
        session.setActive(true);
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        String a = i == null ? null : i.getAction();
        // Actions come from the PendingIntents built by act. An unknown action falls through and
        // only START_NOT_STICKY is returned.
        if (a != null) switch (a) {
            case A_PLAY -> BrowserHolder.cmd("play", 0);
            case A_PAUSE -> BrowserHolder.cmd("pause", 0);
            case A_PREV -> BrowserHolder.cmd("prev", 0);
            case A_NEXT -> BrowserHolder.cmd("next", 0);
            case A_BACK -> BrowserHolder.cmd("skip", -10);
            case A_FWD -> BrowserHolder.cmd("skip", 10);
            case A_STOP -> {
                BrowserHolder.cmd("pause", 0);
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        else {
            //Started without an action by onMedia: the system requires startForeground even if
            //playback paused meanwhile; render then shows the real notification
            startForeground(7, new Notification.Builder(this, CH).setSmallIcon(R.drawable.ic_stat_play)
                    .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            // When playback is already paused, render immediately drops foreground again.
            render(true);
        }
        return START_NOT_STICKY;
    }

    private PendingIntent act(String what, int code) {
        return PendingIntent.getService(this, code,
                new Intent(this, PlayService.class).setAction(what),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private void render(boolean rebuild) {
        boolean playing = MediaState.playing;
        // Seconds become milliseconds, for example 12.5 becomes 12500.
        long posMs = (long) (MediaState.pos * 1000);
        long durMs = (long) (MediaState.dur * 1000);

        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_REWIND
                        | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_SEEK_TO
                        | PlaybackState.ACTION_STOP)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        posMs, playing ? 1f : 0f)
                .build());
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, MediaState.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, MediaState.artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durMs)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
                .build());
        // art can still be null at this point. When the fetch finishes, render runs again with the
        // bitmap.
        loadArt();

        // The rebuild is skipped only when nothing shown changed and the foreground state already
        // matches. Example: changed false, playing true, foreground true returns here, while
        // playing false with foreground true rebuilds to leave foreground.
        if (!rebuild && foreground == playing) return;
        Notification.MediaStyle style = new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 2, 4);
        Notification.Builder b = new Notification.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_stat_play)
                .setContentTitle(MediaState.title)
                .setContentText(MediaState.artist)
                .setLargeIcon(art)
                .setStyle(style)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class).putExtra("tab", 1),
                        PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(playing)
                .setDeleteIntent(act(A_STOP, 9))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(null, "Previous",
                        act(A_PREV, 1)).build())
                .addAction(new Notification.Action.Builder(null, "Back 10 seconds",
                        act(A_BACK, 2)).build())
                .addAction(new Notification.Action.Builder(null, playing ? "Pause" : "Play",
                        act(playing ? A_PAUSE : A_PLAY, 3)).build())
                .addAction(new Notification.Action.Builder(null, "Forward 10 seconds",
                        act(A_FWD, 4)).build())
                .addAction(new Notification.Action.Builder(null, "Next",
                        act(A_NEXT, 5)).build());

        // Each rebuild cancels any pending idle stop. The paused branch schedules a new one.
        main.removeCallbacks(idleStop);
        if (playing) {
            startForeground(7, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            foreground = true;
        } else {
            //Paused: drop foreground but keep the notification, and wind down shortly
            //so a forgotten background player does not run indefinitely
            stopForeground(STOP_FOREGROUND_DETACH);
            foreground = false;
            // Posts the updated notification under the same id once the service no longer owns it.
            getSystemService(NotificationManager.class).notify(7, b.build());
            main.postDelayed(idleStop, IDLE_MS);
        }
    }

    /** Thumbnails are fetched off the main thread. Network errors just leave no art. */
    private void loadArt() {
        // The id is captured now, so the worker and its callback compare against the id that was
        // requested.
        String want = MediaState.id;
        if (want.isEmpty() || want.equals(artId)) return;
        artId = want;
        new Thread(() -> {
            try (InputStream in = new URL("https://i.ytimg.com/vi/" + want + "/hqdefault.jpg").openStream()) {
                Bitmap b = BitmapFactory.decodeStream(in);
                main.post(() -> {
                    // Applies the bitmap only if no newer id was requested and this service has
                    // not been destroyed.
                    if (want.equals(artId) && instance == this) {
                        art = b;
                        render(true);
                    }
                });
            } catch (Exception ignored) {}
        }).start();
    }

    @Override public void onDestroy() {
        // Cleared first, so a later onMedia starts a fresh service instead of rendering into this
        // one.
        instance = null;
        main.removeCallbacks(idleStop);
        getSystemService(NotificationManager.class).cancel(7);
        if (session != null) {
            session.setActive(false);
            session.release();
        }
        // Sets has to false, so onMedia ignores calls until the page reports again.
        MediaState.clear();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
