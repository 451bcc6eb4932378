/*
 * Tests the coordinate conversion and the tile map view. Points inside China are shifted, while a
 * point outside comes back exactly unchanged. The map test lays out a 600×400 view at a fixed
 * location and draws it. It checks that the zoom-16 tile was requested, cached on disk and
 * painted. It then checks that switching provider requests that provider's different tile numbers.
 * Failing downloads must not be retried at once, and shutdown must leave no scheduled main-thread
 * work.
 */
package com.nornevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;

import com.nornevo.stubs.PhoneSystem;
import com.nornevo.stubs.TileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test public void wgs84BecomesGcj02InsideChinaOnly() {
        double[] beijing = Geo.wgs2gcj(116.404, 39.915);
        assertEquals(116.410244, beijing[0], 1e-6);
        assertEquals(39.916404, beijing[1], 1e-6);
        double[] paris = Geo.wgs2gcj(2.2945, 48.8584);
        // A delta of 0 requires the input back bit for bit, not merely close.
        assertEquals(2.2945, paris[0], 0);
        assertEquals(48.8584, paris[1], 0);
    }

    @Test public void mapFetchesTheFixsTilesPerProviderCachesThemAndBacksOffFailedOnes() throws Exception {
        PhoneSystem phone = new PhoneSystem();
        final TileServer tiles = new TileServer();
        try {
            final TileMapView map = new TileMapView(phone.app);
            map.layout(0, 0, 600, 400);
            Location fix = new Location("gps");
            fix.setLatitude(39.9087);
            fix.setLongitude(116.3975);
            map.onLocation(fix);

            Bitmap shown = settle(phone, map);
            assertTrue(tiles.requests.contains("AMAP/16/53958/24831"));
            assertTrue(new File(phone.app.getCacheDir(), "tiles/AMAP/16/53958/24831.png").exists());
            // The corner pixel must differ from this constant, showing that something was drawn
            // there.
            assertNotEquals(0xFF161C26, shown.getPixel(3, 3));

            map.setProvider(Geo.Provider.BAIDU);
            settle(phone, map);
            // The same point yields different tile indices (12654/4713 here versus 53958/24831)
            // because each provider numbers tiles its own way.
            assertTrue(tiles.requests.contains("BAIDU/16/12654/4713"));

            tiles.fail = true;
            map.zoomBy(-1);
            settle(phone, map);
            // The second settle draws again while downloads still fail. The request count must
            // stay the same, so failed tiles are held back instead of being fetched again right
            // away.
            int asked = tiles.requests.size();
            settle(phone, map);
            assertEquals(asked, tiles.requests.size());

            // 关掉后脉冲动画也停
            map.shutdown();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // ZERO means the main looper has nothing queued, so the pulse animation has not
            // rescheduled itself.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        } finally {
            tiles.stop();
        }
    }

    /** 画一帧，等它要的瓦片都回来（或失败）再画一帧 */
    private static Bitmap settle(PhoneSystem phone, final TileMapView map) throws Exception {
        // Draw, wait for the view to report no downloads in flight, and draw again so the arrived
        // tiles are painted. pump's result is ignored, so a timeout still returns the bitmap as
        // drawn.
        Bitmap bm = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bm));
        phone.pump(5000, new Callable<Boolean>() {
            public Boolean call() { return map.debugInfo().contains("下载中 0"); }
        });
        map.draw(new Canvas(bm));
        return bm;
    }
}
