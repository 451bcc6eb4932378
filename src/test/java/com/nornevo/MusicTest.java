/*
 * Tests the now-playing card in MainActivity. The first test checks that the current song's title,
 * artist and playing state show. It then checks that the pause and next keys change what the card
 * shows. The card must stop all main-thread scheduling when detached and resume it when
 * reattached. The second test sets up the phone so the card reports it cannot read song names, and
 * expects a tap on its hint to open the notification-listener settings screen.
 */
package com.nornevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.nornevo.stubs.PhoneSystem;
import com.nornevo.stubs.RunApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    @Test public void phoneCardShowsTheSongAndItsKeysControlTheMusicApp() throws Exception {
        PhoneSystem phone = new PhoneSystem();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = a.getWindow().getDecorView();
        // Gives the card time to read the song before the texts are checked.
        phone.pump(300, null);
        assertNotNull(RunApp.find(card, "晴天"));
        assertNotNull(RunApp.find(card, "周杰伦"));
        assertNotNull(RunApp.find(card, "● 播放中"));

        // After pausing, the key turns into ▶ and the state line into the paused text.
        RunApp.find(card, "⏸").performClick();
        phone.pump(500, null);
        assertNotNull(RunApp.find(card, "▶"));
        assertNotNull(RunApp.find(card, "❚❚ 已暂停"));

        RunApp.find(card, "⏭").performClick();
        phone.pump(500, null);
        assertNotNull(RunApp.find(card, "七里香"));

        // 卡片离开屏幕后不再刷新也不再动画，重新挂上再接着跑
        ViewGroup panel = (ViewGroup) RunApp.find(card, "正在播放").getParent();
        ViewGroup screen = (ViewGroup) panel.getParent();
        screen.removeView(panel);
        // Runs everything due within 3 s. Afterwards ZERO means no refresh or animation step is
        // still queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        screen.addView(panel);
        // Reattaching must queue work again, so the card restarts on its own.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test public void withoutNotificationAccessTheCardAsksForIt() throws Exception {
        PhoneSystem phone = new PhoneSystem();
        phone.grant("NOTIFICATION_LISTENER");
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.pump(300, null);
        assertNotNull(RunApp.find(a.getWindow().getDecorView(), "未授权读取歌名"));
        RunApp.find(a.getWindow().getDecorView(), "点这里开「通知使用权」→ 就能显示歌名/歌手").performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a.getApplication()).getNextStartedActivity().getAction());
    }
}
