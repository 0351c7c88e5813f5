/*
 * Loads bitmaps for ImageViews on background threads and keeps them in a memory cache of soft
 * references, so the collector can reclaim them under memory pressure. display grabs a video
 * frame, while displayWithResource and displayWithFallbackAsync decode image files through
 * BitmapUtils and try a second path when the first fails. Each entry point checks the cache first
 * and answers at once on a hit. On a miss it clears the view, starts a Thread, stores the result
 * with putCache and posts the callback through mainHandler.
 */
package com.ralnozo.sdkjar.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 圖片载入器
 */
public class ImageLoader {

    private Context context;

    // 請求圖片寬高
    private int reqWidth;
    private int reqHeight;
    /**
     * Bound to the Looper of the thread that constructs the loader, so the loader must be built on
     * a Looper thread such as the main thread, and every posted callback runs there.
     */
    public Handler mainHandler = new Handler();
    /**
     * Also the lock object shared by display and putCache.
     */
    public final String tag = getClass().getSimpleName();
    /**
     * Soft references can be cleared at any time, so every read checks get() for null and treats
     * null as a miss.
     */
    private ConcurrentHashMap<String, SoftReference<Bitmap>> cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    public ImageLoader(Context context) {
        this.context = context;
    }

    // 非同步開關
    public boolean asyncEnabled = true;

    /**
     * 圖片加載回調
     */
    public interface ImageCallback {
        public void onLoaded(ImageView view, Bitmap bitmap, Object... params);
    }

    /**
     * Started once for each display miss while asyncEnabled is true; it captures the view, path
     * and callback and posts the result back through mainHandler.
     */
    private class LoadTask extends Thread {
        private ImageView view;
        private String path;
        private ImageCallback cb;
        private Bitmap bm;

        /**
         * 加載圖片
         */
        public LoadTask(ImageView view, String path, ImageCallback cb) {
            this.view = view;
            this.path = path;
            this.cb = cb;
        }

        /**
         * 運行
         */
        @Override
        public void run() {
            // Treats path as a video source; if extraction fails it returns null, nothing is
            // cached or posted, and the view stays cleared.
            bm = decodeVideoFrame(path);

            // 暫存到快取
            if (bm != null) {
                putCache(path, bm);

                // 傳遞回调，沒有回调時直接顯示
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When a callback is given, the callback alone decides what to show; the
                        // view is set directly only when there is none.
                        if (cb != null) {
                            cb.onLoaded(view, bm, path);
                        } else {
                            view.setImageBitmap(bm);
                        }
                    }
                });
            }
            super.run();
        }


    }

    /**
     * 解析視頻
     */
    public Bitmap decodeVideoFrame(String path) {
        Bitmap bm = null;
        // The frame is requested at 100 microseconds into the media, and release runs in finally
        // so the retriever is freed on success and on failure.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            bm = mmr.getFrameAtTime(100L);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) { // release() throws IOException on newer SDKs
                e.printStackTrace();
            }
        }
        return bm;
    }

    /**
     * 設置圖片請求高寬
     */
    public void setRequestSize(int width, int height) {
        // Landscape sizes, where width is greater than height, are ignored and the previous values
        // stay.
        if (width > height) {
            return;
        }
        this.reqWidth = width;
        this.reqHeight = height;
    }

    /**
     * 加載圖片
     */
    public synchronized void display(final ImageView view, final String path,
                                     final ImageCallback cb) {
        // Locks on tag inside an already synchronized method, so cache writes from worker threads
        // through putCache wait for display and the reverse.
        synchronized (this.tag) {
            // 判斷路徑
            if (TextUtils.isEmpty(path)) {
                Log.e(tag, "no paths pass in");
                return;
            }

            // 從快取讀取
            if (cache.containsKey(path)) {
                try {
                    Bitmap bitmap = cache.get(path).get();
                    if (bitmap != null) {
                        if (cb != null) {
                            cb.onLoaded(view, bitmap, path);
                        }
                        // On a hit the view is set even after a callback was invoked, unlike the
                        // worker path, which sets it only when there is no callback.
                        view.setImageBitmap(bitmap);
                        Log.d(tag, "hit cache");
                        return;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            view.setImageBitmap(null);

            // 非同步加載
            if (asyncEnabled) {
                // When asyncEnabled is false nothing is loaded, so the view stays empty.
                LoadTask task = new LoadTask(view, path, cb);
                task.start();
                return;
            }
        }
    }

    /**
     * 加載圖片，先讀 path，失敗時改讀 tel
     */
    public void displayWithFallback(final ImageView view, final String path, final String tel, final ImageCallback cb) {
        // Always passes false for async, so a fallback to tel is read with loadMedium rather than
        // loadSmall.
        displayWithFallbackAsync(view, path, tel, cb, false);
    }

    /**
     * 加载图片，失敗時加载缺省图片
     */
    public void displayWithResource(final ImageView view, final String path, final String tel, final ImageCallback cb, final int resDef) {
        // 判斷路徑
        if (TextUtils.isEmpty(path) && TextUtils.isEmpty(tel)) {
            // Unlike display, this method ignores asyncEnabled and always starts a thread on a
            // miss, and the thread never sets the view; only the callback receives the result.
            Log.e(tag, "no paths pass in");
            return;
        }

        // 選擇路徑
        boolean isFile = false;
        String key;
        // path wins as the cache key when both are given: for path a.jpg and tel b.jpg the key is
        // a.jpg, and tel is only the fallback file.
        if (!TextUtils.isEmpty(path)) {
            isFile = true;
            key = path;
        } else if (!TextUtils.isEmpty(tel)) {
            isFile = false;
            key = tel;
        } else {
            return;
        }

        // 從快取讀取
        if (cache.containsKey(key)) {
            Bitmap bitmap = cache.get(key).get();
            if (bitmap != null) {
                if (cb != null) {
                    // Callbacks from this method always receive tel as the extra parameter, even
                    // when path was the key.
                    cb.onLoaded(view, bitmap, tel);
                }
                view.setImageBitmap(bitmap);
                Log.d(tag, "hit cache");
                return;
            }
        }
        view.setImageBitmap(null);

        final boolean fromLocal = isFile;
        final String cacheKey = key;

        // 非同步處理
        new Thread() {
            Bitmap result;

            @Override
            public void run() {
                // 加載縮圖
                try {
                    if (fromLocal) {
                        // The local path is decoded at full size with decodeFile, while the
                        // fallback uses loadSmall; exceptions are swallowed so the
                        // default-resource step still runs.
                        result = BitmapFactory.decodeFile(path);
                        if (result == null) {
                            result = BitmapUtils.loadSmall(tel);
                        }
                    } else {
                        result = BitmapUtils.loadSmall(tel);
                    }
                } catch (Exception e) {
                }

                // 加载缺省图片
                if (result == null) {
                    // The default image is cached under the same key, so later calls for that key
                    // hit the cache and show the default without retrying the file.
                    result = BitmapFactory.decodeResource(context.getResources(), resDef);
                }

                // 緩存圖片数据
                putCache(cacheKey, result);

                // 通知回传
                if (cb != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onLoaded(view, result, tel);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 加載圖片，先讀 path，失敗時改讀 tel；async 為 true 時 tel 以小圖讀取
     */
    public void displayWithFallbackAsync(final ImageView view, final String path, final String tel, final ImageCallback cb, final boolean async) {
        // 判斷路徑
        if (TextUtils.isEmpty(path) && TextUtils.isEmpty(tel)) {
            Log.e(tag, "no paths pass in");
            return;
        }

        // 選擇路徑
        boolean isFile = false;
        String key;
        if (!TextUtils.isEmpty(path)) {
            isFile = true;
            key = path;
        } else if (!TextUtils.isEmpty(tel)) {
            isFile = false;
            key = tel;
        } else {
            return;
        }

        // 從快取讀取
        if (cache.containsKey(key)) {
            try {
                Bitmap bitmap = cache.get(key).get();
                if (bitmap != null) {
                    if (cb != null) {
                        // A hit passes tel to the callback, whereas the worker thread passes
                        // cacheKey.
                        cb.onLoaded(view, bitmap, tel);
                    }
                    view.setImageBitmap(bitmap);
                    Log.d(tag, "hit cache");
                    return;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        view.setImageBitmap(null);

        // 非同步處理
        if (asyncEnabled) {
            final boolean fromLocal = isFile;
            final String cacheKey = key;
            new Thread() {
                Bitmap result;

                @Override
                public void run() {
                    // 加載縮圖
                    try {
                        if (fromLocal) {
                            // 讀取本地原圖
                            try {
                                // loadSafely already retries with loadMedium on OutOfMemoryError;
                                // this catch retries again for any other Throwable, and a failure
                                // there goes to the outer catch.
                                result = BitmapUtils.loadSafely(path);
                            } catch (Throwable e) {
                                if (result == null) {
                                    result = BitmapUtils.loadMedium(path);
                                }
                                e.printStackTrace();
                            }

                            // 如果读取失败，则改读 tel
                            if (result == null) {
                                // Also reached when loadSafely returns null without throwing; tel
                                // is read with loadMedium whatever the async flag is.
                                result = BitmapUtils.loadMedium(tel);
                            }
                        } else if (async) {
                            // The async flag only picks the sample size here, 500 through
                            // loadSmall or 1000 through loadMedium; whether a thread runs is
                            // decided by asyncEnabled.
                            result = BitmapUtils.loadSmall(tel);
                        } else {
                            result = BitmapUtils.loadMedium(tel);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // 緩存圖片数据
                    if (result != null) {
                        putCache(cacheKey, result);

                        // 通知回传
                        if (cb != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cb.onLoaded(view, result, cacheKey);
                                }
                            });
                        }
                    }
                }
            }.start();
        }

    }

    /**
     * 加入快取
     */
    public void putCache(String key, Bitmap bm) {
        synchronized (this.tag) {
            // Empty keys and null bitmaps are dropped; an existing key is replaced by the new
            // bitmap.
            if (TextUtils.isEmpty(key) || bm == null) {
                return;
            }
            this.cache.put(key, new SoftReference<Bitmap>(bm));
        }
    }

    /**
     * 移除快取
     */
    public void removeCache(String key) {
        // Recycles the cached bitmap before removing it, so any ImageView still showing it must
        // get another bitmap first; keys not in the cache are ignored.
        try {
            if (cache.containsKey(key)) {
                try {
                    Bitmap bitmap = cache.get(key).get();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    cache.remove(key);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
