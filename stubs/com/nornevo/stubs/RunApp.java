package com.nornevo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornevo.AppLog;
import com.nornevo.MainActivity;
import com.nornevo.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

/**
 * 本机启动器（stubs/run-app 跑它）：在 Robolectric 里启动应用，系统和车机由替身扮演；按顺序点参数给的字
 * （"车:字" 在车机画面上点，经推流连接由车机发触摸），存手机截图 target/phone.png 和车机最新一帧
 * target/car.jpg，打出应用日志和最终状态。-Ddeny=BLUETOOTH_CONNECT,… 拒掉权限。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class RunApp {

    @Test public void run() throws Exception {
        final PhoneSystem phone = new PhoneSystem();
        Car car = new Car();
        car.frameFile = new File("target/car.jpg");
        if (!car.name.isEmpty()) car.pair();
        phone.car = car;
        TileServer tiles = new TileServer();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.grant(System.getProperty("deny", ""), shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        phone.pump(1500, null);
        for (String tap : System.getProperty("taps", "").split("\n")) {
            if (tap.isEmpty()) continue;
            boolean onCar = tap.startsWith("车:");
            View root = onCar ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
            int[] at = centre(root, onCar ? tap.substring(2) : tap);
            if (at == null) { AppLog.i("[启动器] 找不到 “" + tap + "”"); continue; }
            int x = at[0], y = at[1];
            AppLog.i("[启动器] 点 “" + tap + "” @" + x + "," + y);
            if (onCar) {
                car.touch(0, x, y);
                car.touch(1, x, y);
            } else {
                root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            }
            phone.pump(25000, new Callable<Boolean>() {
                public Boolean call() {
                    Session.State s = Session.get().state();
                    return s != Session.State.CONNECTING && s != Session.State.CONNECTED;
                }
            });
            phone.pump(2000, null);
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(shot));
        try (FileOutputStream f = new FileOutputStream("target/phone.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, f); }
        try (PrintStream out = new PrintStream(new FileOutputStream("target/run-app.log"), true, "UTF-8")) {
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(AppLog.TAG)) out.println(l.msg);
            out.println("== 状态：" + Session.get().title() + "（" + Session.get().detail() + "）车机："
                    + Session.get().carName() + "  车机收到帧：" + car.frames.get());
            out.println("== 手机截图 target/phone.png" + (car.frames.get() > 0 ? "，车机画面 target/car.jpg" : ""));
        }
        tiles.stop();
        car.close();
    }

    /** 显示着的、字是 text 的视图在窗口里的中心点；没有就是 null */
    public static int[] centre(View root, String text) {
        View v = find(root, text);
        if (v == null) return null;
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        return new int[]{r.centerX(), r.centerY()};
    }

    public static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
