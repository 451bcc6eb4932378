/*
 * Draws a map from 256-pixel tiles centred on the latest location fix, with a pulsing ring and a
 * heading arrow. onLocation converts WGS coordinates to GCJ02 through Geo. onDraw projects them to
 * world pixels, works out the visible tile grid, and takes each tile from memory or the disk cache
 * through get. On a miss, request downloads the tile on a four-thread pool, writes a PNG to the
 * cache directory, and posts back through ui. Worker threads never touch mem, memOrder, loading or
 * failed; they post their results instead. A self-reposting Handler runnable drives the pulse
 * until shutdown removes it.
 */
package com.nornevo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 瓦片地图 View：按 (z,x,y) 下载并缓存瓦片，定位点居中 + 朝向箭头。
 *
 * <p>实现要点：
 * <ul>
 *   <li>后台线程池下载瓦片，解码后回主线程 invalidate；失败的格子留占位，60 秒内不重试。</li>
 *   <li>磁盘缓存（getCacheDir/tiles）+ 内存 LRU。</li>
 * </ul>
 */
public class TileMapView extends View {

    /**
     * Tile edge in pixels, used both for the grid arithmetic and as the drawn tile size.
     */
    private static final int TS = 256;
    /**
     * When putMem goes past this count, it evicts and recycles the least recently used tiles.
     */
    private static final int MEM_MAX = 140;            // 内存里最多留多少张瓦片

    private Geo.Provider provider = Geo.Provider.AMAP;
    /**
     * setZoom keeps the value between 3 and 18.
     */
    private int zoom = 16;

    /**
     * These stay NaN until the first onLocation, and until then onDraw shows only the placeholder
     * text.
     */
    private double wgsLng = Double.NaN, wgsLat = Double.NaN;   // 原始 WGS 坐标
    private double gcjLng = Double.NaN, gcjLat = Double.NaN;   // 换到 GCJ02 后用来对齐瓦片
    private float bearing = 0f;
    /**
     * Stays true once a fix carried a bearing, so later fixes without one keep the last arrow
     * direction.
     */
    private boolean hasBearing = false;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Map<String, Bitmap> mem = new HashMap<String, Bitmap>();
    private final ArrayDeque<String> memOrder = new ArrayDeque<String>();
    private final Set<String> loading = new HashSet<String>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * A Handler built without a Looper binds to the constructing thread, so posted tile results
     * and pulse ticks run there.
     */
    private final Handler ui = new Handler();

    private float pulse = 0f;        // 定位点脉冲动画相位
    private boolean tilesDirty = true;

    public TileMapView(Context c) {
        super(c);
        setBackgroundColor(0xFF0E131B);
        // 定位点脉冲动画，每 60ms 刷新
        ui.postDelayed(new Runnable() {
            public void run() {
                // The phase wraps within [0, 1): about 22 ticks of 60 ms, roughly 1.3 s a cycle,
                // and the ring grows from radius 14 to 40.
                pulse += 0.045f;
                if (pulse > 1f) pulse -= 1f;
                invalidate();
                ui.postDelayed(this, 60);
            }
        }, 60);
    }

    public void setProvider(Geo.Provider p) {
        // Keys include the provider name, so memory is cleared and failed is emptied so the new
        // source's tiles load at once. Disk files of the old source stay under their own
        // directory.
        if (p == provider) return;
        provider = p;
        mem.clear();
        memOrder.clear();
        loading.clear();
        failed.clear();
        invalidate();
        AppLog.i("地图已切到：" + p.label);
    }

    public Geo.Provider getProvider() { return provider; }

    public void setZoom(int z) {
        // Example: at zoom 17, zoomBy(3) asks for 20, which is clamped to 18.
        zoom = Math.max(3, Math.min(18, z));
        invalidate();
    }

    public int getZoom() { return zoom; }

    public void zoomBy(int delta) { setZoom(zoom + delta); }

    /** 收到一个定位刷新。 */
    public void onLocation(Location loc) {
        wgsLat = loc.getLatitude();
        wgsLng = loc.getLongitude();
        // Returns the pair in longitude, latitude order, matching the arguments.
        double[] gcj = Geo.wgs2gcj(wgsLng, wgsLat);
        gcjLng = gcj[0];
        gcjLat = gcj[1];
        if (loc.hasBearing()) {
            bearing = loc.getBearing();
            hasBearing = true;
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (Double.isNaN(gcjLng)) {
            paint.setColor(0xFF8A93A3);
            paint.setTextSize(20);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("定位中…", w / 2f, h / 2f, paint);
            return;
        }

        double[] cw = Geo.toWorldPixel(provider, gcjLng, gcjLat, zoom);
        // left and top are the world-pixel coordinates of the view's top-left corner, which puts
        // the fix at the centre.
        double left = cw[0] - w / 2.0;
        double top  = cw[1] - h / 2.0;

        // Example: left 1,670,000.5 and width 1080 give tx0 6523 and tx1 floor(1,671,080.5/256) =
        // 6527, so five columns. floor also keeps negative values on the correct tile.
        int tx0 = (int) Math.floor(left / TS);
        int ty0 = (int) Math.floor(top / TS);
        int tx1 = (int) Math.floor((left + w) / TS);
        int ty1 = (int) Math.floor((top + h) / TS);

        for (int ty = ty0; ty <= ty1; ty++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                String k = provider.name() + "/" + zoom + "/" + tx + "/" + ty;
                Bitmap bm = get(k);
                // With the numbers above, column 6523 starts at round(-112.5) = -112, so it is
                // partly off screen to the left.
                int px = (int) Math.round(tx * TS - left);
                int py = (int) Math.round(ty * TS - top);
                if (bm != null) {
                    canvas.drawBitmap(bm, null, new Rect(px, py, px + TS, py + TS), paint);
                } else {
                    // Called for every missing tile on every frame. The loading and failed checks
                    // in request stop this from causing repeated downloads.
                    request(k, tx, ty);
                    paint.setColor(0xFF161C26);
                    canvas.drawRect(px, py, px + TS, py + TS, paint);
                }
            }
        }

        float cx = w / 2f, cy = h / 2f;

        // 脉冲光圈
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setColor(0x883B82F6);
        float r = 14 + pulse * 26;
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);

        // 方向箭头（若有朝向）
        canvas.save();
        // Rotates about the centre so the arrow points along the bearing. Without a bearing, it
        // points straight up.
        if (hasBearing) canvas.rotate(bearing, cx, cy);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        Path arrow = new Path();
        arrow.moveTo(cx, cy - 20);
        arrow.lineTo(cx + 14, cy + 16);
        arrow.lineTo(cx, cy + 7);
        arrow.lineTo(cx - 14, cy + 16);
        arrow.close();
        canvas.drawPath(arrow, paint);
        // Restores the unrotated canvas so the watermark below stays level.
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);

        // 左下角小水印：源 + 缩放级别
        paint.setColor(0xCC0E131B);
        canvas.drawRoundRect(new RectF(14, h - 44, 190, h - 14), 10, 10, paint);
        paint.setColor(0xFFF2F5F9);
        paint.setTextSize(15);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(provider.label + "  ·  z" + zoom, 26, h - 23, paint);
    }

    // ---------------- 瓦片获取 ----------------

    // 失败的格子缓存一会儿（别每帧都去打 404/网络）
    private final Map<String, Long> failed = new HashMap<String, Long>();

    private Bitmap get(String key) {
        Bitmap b = mem.get(key);
        if (b != null) {
            // ArrayDeque.remove scans the deque linearly. Moving the key to the tail marks the
            // tile as most recently used.
            memOrder.remove(key);
            memOrder.addLast(key);
            return b;
        }
        // 内存没有 → 看磁盘缓存
        File f = cacheFile(key);
        if (f.exists()) {
            try {
                // A disk hit is decoded synchronously inside onDraw.
                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bm != null) {
                    putMem(key, bm);
                    return bm;
                }
            } catch (Throwable ignored) {}
        }
        // A decode error or a null decode falls through to null, and the caller then downloads the
        // tile again and overwrites the file.
        return null;
    }

    private void putMem(String key, Bitmap bm) {
        mem.put(key, bm);
        memOrder.addLast(key);
        while (memOrder.size() > MEM_MAX) {
            String old = memOrder.pollFirst();
            if (old == null) break;
            Bitmap evict = mem.remove(old);
            if (evict != null && !evict.isRecycled()) evict.recycle();
        }
    }

    private File cacheFile(String key) {
        // key 形如 "AMAP/15/6510/3027"
        File root = new File(getContext().getCacheDir(), "tiles");
        File dir = new File(root, key.substring(0, key.lastIndexOf('/')));       // AMAP/15/6510
        // Creates the directories even for a plain lookup, so the later write in request has a
        // place to go.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, key.substring(key.lastIndexOf('/') + 1) + ".png");   // 3027.png
    }

    private void request(final String key, final int tx, final int ty) {
        if (loading.contains(key)) return;
        // 失败的 60s 内不重试
        Long lastFail = failed.get(key);
        // Example: a tile that failed at t = 0 s is skipped on every frame until t = 60 s, then
        // requested again.
        if (lastFail != null && System.currentTimeMillis() - lastFail < 60_000L) return;
        loading.add(key);
        // Provider and zoom are captured now, so a switch during the download does not change the
        // URL, and the result is stored under the key it was requested with.
        final Geo.Provider p = provider;
        final int z = zoom;

        pool.execute(new Runnable() {
            public void run() {
                InputStream in = null;
                HttpURLConnection conn = null;
                try {
                    String url = p.url(tx, ty, z);
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36");
                    conn.setRequestProperty("Referer",
                            p == Geo.Provider.AMAP ? "https://www.amap.com/" : "https://map.baidu.com/");
                    int code = conn.getResponseCode();
                    // Any status other than 200 goes to the failure path and starts the 60 s
                    // back-off.
                    if (code != 200) throw new IOException("HTTP " + code);
                    in = conn.getInputStream();
                    final Bitmap bm = BitmapFactory.decodeStream(in);
                    if (bm == null) throw new IOException("解不出图");
                    try {
                        // A failed cache write is ignored, and the tile is still kept in memory
                        // and shown.
                        FileOutputStream fos = new FileOutputStream(cacheFile(key));
                        bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                    } catch (Throwable ignored) {}
                    // The maps are changed only on the ui thread, never on the pool threads.
                    ui.post(new Runnable() {
                        public void run() {
                            loading.remove(key);
                            putMem(key, bm);
                            invalidate();
                        }
                    });
                } catch (Throwable t) {
                    ui.post(new Runnable() {
                        public void run() {
                            loading.remove(key);
                            // This timestamp is what request compares against for the 60 s
                            // back-off.
                            failed.put(key, System.currentTimeMillis());
                        }
                    });
                } finally {
                    try { if (in != null) in.close(); } catch (Throwable ignored) {}
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    /** 释放资源（脉冲动画 + 下载线程池 + 内存瓦片）。 */
    public void shutdown() {
        // Removes the pulse loop and any tile results already posted.
        ui.removeCallbacksAndMessages(null);
        try { pool.shutdownNow(); } catch (Throwable ignored) {}
        // Only memory tiles are released; loading and failed keep their entries.
        for (Bitmap bm : mem.values()) if (bm != null && !bm.isRecycled()) bm.recycle();
        mem.clear();
        memOrder.clear();
    }

    /** 调试用：当前源、缩放、缓存/下载中/失败张数。 */
    public String debugInfo() {
        return String.format(Locale.US, "%s z%d  缓存 %d 张  下载中 %d  失败 %d",
                provider.label, zoom, mem.size(), loading.size(), failed.size());
    }
}
