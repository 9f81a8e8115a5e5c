/* Stand-in for xUtils 2 (not served by Maven Central), written from the app's callers: loads an http(s) URL or a file path into a view. */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads each uri anew on two daemon threads, with no memory or disk cache, and decodes at full
 * size; xUtils BitmapUtils caches bitmaps in memory and on disk and scales them down.
 */
public class BitmapUtils {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BitmapUtils");
            t.setDaemon(true);
            return t;
        }
    });
    /** The last uri asked for each view, so a late load never overwrites a newer one. */
    private static final Map<View, String> WANTED = new WeakHashMap<View, String>();
    private final Context context;
    private Drawable loading;
    private Drawable failed;

    public BitmapUtils(Context context) {
        this.context = context;
    }

    public BitmapUtils configDefaultLoadingImage(int resId) {
        loading = context.getResources().getDrawable(resId);
        return this;
    }

    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        failed = context.getResources().getDrawable(resId);
        return this;
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, null);
    }

    public <T extends View> void display(final T container, String uri, BitmapDisplayConfig config) {
        final String key = uri == null ? "" : uri;
        // Of the config only the failure drawable is used here; its loading drawable and size
        // settings are ignored, unlike xUtils.
        final Drawable onFail = config != null && config.getLoadFailedDrawable() != null ? config.getLoadFailedDrawable() : failed;
        final Handler main = new Handler(Looper.getMainLooper());
        synchronized (WANTED) {
            WANTED.put(container, key);
        }
        if (loading != null) show(container, loading);
        EXECUTOR.execute(new Runnable() {
            public void run() {
                Bitmap b = load(key);
                final Drawable d = b != null ? new BitmapDrawable(context.getResources(), b) : onFail;
                main.post(new Runnable() {
                    public void run() {
                        synchronized (WANTED) {
                            if (!key.equals(WANTED.get(container))) return;
                            WANTED.remove(container);
                        }
                        if (d != null) show(container, d);
                    }
                });
            }
        });
    }

    private static Bitmap load(String uri) {
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                try (InputStream in = c.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    c.disconnect();
                }
            }
            File f = new File(uri.startsWith("file://") ? uri.substring(7) : uri);
            return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void show(View v, Drawable d) {
        if (v instanceof ImageView) ((ImageView) v).setImageDrawable(d);
        else v.setBackground(d);
    }
}
