/*
 * Tests the start button's preconditions and the stop path on MainActivity. A missing Bluetooth
 * permission must fail synchronously inside the click, with the missing name in the detail. With
 * permissions but no paired car, the session must reach ERROR, and the screen must show the error
 * label. SessionController.stop() must then return to IDLE and restore the idle labels and the
 * start button.
 */
package com.nornevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nornevo.stubs.PhoneSystem;
import com.nornevo.stubs.RunApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void startNeedsBluetoothPermissionAndABondedCarAndStopShowsIdle() throws Exception {
        PhoneSystem phone = new PhoneSystem();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.grant("BLUETOOTH_CONNECT", "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT");

        RunApp.find(a.getWindow().getDecorView(), "开始转发").performClick();
        // There is no pump before this check, so the permission failure happens within the click
        // itself.
        assertEquals(Session.State.ERROR, Session.get().state());
        assertTrue(Session.get().detail(), Session.get().detail().startsWith("缺蓝牙权限：[BLUETOOTH_CONNECT]"));

        phone.grant("", "BLUETOOTH_CONNECT");
        phone.pump(500, null);
        RunApp.find(a.getWindow().getDecorView(), "开始转发").performClick();
        assertTrue(phone.pump(5000, new Callable<Boolean>() {
            public Boolean call() { return Session.get().state() == Session.State.ERROR; }
        }));
        // No Car paired this test, so the bonded list is empty.
        assertTrue(Session.get().detail().startsWith("没有已配对设备"));
        phone.pump(200, null);
        assertNotNull(RunApp.find(a.getWindow().getDecorView(), "连接出错"));

        SessionController.get().stop();
        phone.pump(200, null);
        assertEquals(Session.State.IDLE, Session.get().state());
        assertNotNull(RunApp.find(a.getWindow().getDecorView(), "未连接"));
        assertNotNull(RunApp.find(a.getWindow().getDecorView(), "开始转发"));
    }
}
