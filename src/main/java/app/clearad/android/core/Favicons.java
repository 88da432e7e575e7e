/*
 * Gets an icon bitmap for a host from three places in turn: the in-memory map, then a PNG under
 * files/fav, then a 128-pixel download from the public favicon endpoint, which is then saved to
 * that file. A memory hit calls back at once on the caller's thread. Otherwise a new thread does
 * the lookup, stores the result in memory and posts the callback to the main thread. If decoding
 * or the download fails, the callback is not called at all.
 */
package app.clearad.android.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Site icons from Google's public favicon service, cached in files and memory. */
public final class Favicons {
    /**
     * Icons are kept for the life of the process and read and written under its lock.
     */
    private static final Map<String, Bitmap> MEMORY = new HashMap<>();
    /**
     * Used to hand results from worker threads back to the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Favicons() {
    }

    public interface Callback {
        void got(Bitmap icon);
    }

    public static void load(Context context, String host, Callback callback) {
        Context app = context.getApplicationContext();
        Bitmap memory;
        synchronized (MEMORY) {
            memory = MEMORY.get(host);
        }
        if (memory != null) {
            callback.got(memory);
            return;
        }
        // Each uncached request starts its own thread.
        new Thread(() -> {
            File file = new File(new File(app.getFilesDir(), "fav"), host + ".png");
            Bitmap bitmap = null;
            try {
                // A cached file is decoded without any network use, and a file that cannot be
                // decoded yields null.
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                } else {
                    URL url = new URL("https://www.google.com/s2/favicons?domain=" + host + "&sz=128");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    // Only successful decodes are written. The directory is created first, and
                    // quality 100 has no effect because PNG is lossless.
                    if (bitmap != null) {
                        //noinspection ResultOfMethodCallIgnored
                        file.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // A null bitmap ends the thread silently.
            if (bitmap != null) {
                Bitmap result = bitmap;
                synchronized (MEMORY) {
                    MEMORY.put(host, result);
                }
                MAIN.post(() -> callback.got(result));
            }
        }).start();
    }
}
