/*
 * End-to-end Robolectric tests that drive MainActivity's buttons against simulated phone and car
 * components. The first test pairs the car and connects. It checks the Wi-Fi handshake log, the
 * exchanged bytes, the frame size, and taps the car relays into the canvas. It then cuts the
 * stream, waits for an automatic reconnect, and disconnects, checking that everything is torn
 * down. The second test shows that a car whose receiver port is closed leads to ERROR and can
 * still be reset to IDLE.
 */
package com.nornevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.nornevo.stubs.Car;
import com.nornevo.stubs.PhoneSystem;
import com.nornevo.stubs.RunApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    private PhoneSystem phone;
    private Car car;

    @Test public void linksOverBluetoothCastsTheCarScreenRecoversADropAndStops() throws Exception {
        phone = new PhoneSystem();
        phone.grant("", "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "ACCESS_FINE_LOCATION", "READ_CONTACTS", "CALL_PHONE");
        car = new Car();
        // The car first sends a copy of the Wi-Fi reply with a broken checksum, so the test can
        // see the rejection logged and the correct copy still accepted.
        car.corruptFirst = true;
        car.pair();
        phone.car = car;
        try {
            View phoneScreen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
            RunApp.find(phoneScreen, "开始转发").performClick();
            assertTrue(phone.pump(20000, new Callable<Boolean>() {
                public Boolean call() { return Session.get().state() == Session.State.STREAMING; }
            }));
            // The null condition only gives posted UI updates time to run before the texts are
            // read.
            phone.pump(200, null);
            assertTrue(RunApp.find(phoneScreen, "车机：" + car.name) != null && RunApp.find(phoneScreen, "正在投屏") != null);
            // These values match the Car defaults security 2 and channel 149, so the parsed reply
            // reached the log intact.
            assertTrue(logs().contains("SSID=" + car.ssid + "  加密=2  信道=149"));
            String exchange = new String(Files.readAllBytes(new File(phone.app.getExternalFilesDir(null), "session.log").toPath()),
                    StandardCharsets.UTF_8);
            // Requires the rejected packet, the phone's request bytes and the car's reply code all
            // to appear in session.log.
            assertTrue(exchange.contains("校验和不对") && exchange.contains("40 40 00 06 57 02") && exchange.contains("57 03"));

            // lastFrame is the newest JPEG the car received; decoding it proves the stream carries
            // the full 800×480 canvas.
            Bitmap frame = BitmapFactory.decodeByteArray(car.lastFrame, 0, car.lastFrame.length);
            assertEquals(800, frame.getWidth());
            assertEquals(480, frame.getHeight());

            Dialog screen = ShadowDialog.getLatestDialog();
            tapOnCar(screen.getWindow().getDecorView(), "音乐", "正在播放");
            // The row is added before the phone tab is opened, and the tap must show it.
            PhoneSystem.Contacts.rows.add(new String[]{"赵六", "10010"});
            tapOnCar(screen.getWindow().getDecorView(), "电话", "赵六");

            // Closing the car's data socket makes VideoSender's write fail while no stop is
            // requested, so it counts as lost and reconnects.
            car.drop();
            assertTrue(phone.pump(10000, new Callable<Boolean>() {
                public Boolean call() { return logs().contains("会话掉线"); }
            }));
            // The count is taken only after the drop is logged, so only frames from the new
            // session satisfy the next wait.
            final int frames = car.frames.get();
            assertTrue(phone.pump(20000, new Callable<Boolean>() {
                public Boolean call() { return car.frames.get() > frames && Session.get().state() == Session.State.STREAMING; }
            }));

            // After disconnecting, the display id must be back to -1, the canvas dialog dismissed,
            // and the frame count frozen over a further 500 ms.
            RunApp.find(phoneScreen, "断开").performClick();
            phone.pump(1000, null);
            assertEquals(Session.State.IDLE, Session.get().state());
            assertEquals(-1, Session.get().canvasDisplayId());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            int stopped = car.frames.get();
            phone.pump(500, null);
            assertEquals(stopped, car.frames.get());
        } finally {
            // Releases the receiver's port 7000 even when an assertion fails, so later tests can
            // bind it.
            car.close();
        }
    }

    @Test public void aCarWhoseReceiverIsOffEndsInErrorAndTheLinkCanStillBeClosed() throws Exception {
        phone = new PhoneSystem();
        phone.grant("", "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT");
        car = new Car();
        car.pair();
        // The receiver is closed before the phone starts, so the Bluetooth side still works but
        // the streaming stage cannot connect.
        car.close();
        phone.car = car;
        View phoneScreen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        RunApp.find(phoneScreen, "开始转发").performClick();
        assertTrue(phone.pump(10000, new Callable<Boolean>() {
            public Boolean call() { return Session.get().state() == Session.State.ERROR; }
        }));
        assertTrue(Session.get().detail(), Session.get().detail().startsWith("AirPlay 阶段异常"));
        phone.pump(200, null);
        RunApp.find(phoneScreen, "断开").performClick();
        // No pump comes first, so the stop must reach IDLE synchronously inside the click.
        assertEquals(Session.State.IDLE, Session.get().state());
    }

    /**
     * The tab label's centre in canvas pixels is sent as a down (0) then an up (1) from the car
     * side. The assertion then waits for text the tab should show, reporting the tab name if it
     * fails.
     */
    private void tapOnCar(final View screen, String tab, final String shows) throws Exception {
        int[] at = RunApp.centre(screen, tab);
        car.touch(0, at[0], at[1]);
        car.touch(1, at[0], at[1]);
        assertTrue(tab, phone.pump(3000, new Callable<Boolean>() {
            public Boolean call() { return RunApp.find(screen, shows) != null; }
        }));
    }

    /**
     * Joins every message under AppLog.TAG, one per line, so tests can match substrings.
     */
    private static String logs() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(AppLog.TAG)) sb.append(l.msg).append('\n');
        return sb.toString();
    }
}
