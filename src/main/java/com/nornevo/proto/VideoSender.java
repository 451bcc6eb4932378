/*
 * Shows the car canvas on an off-screen virtual display, streams snapshots of it to the receiver
 * and replays the receiver's touches on it, all over one socket. start() launches the "video"
 * thread and waits on a latch for the first frame. The video thread uses onMain to create the
 * display and CarScreen on the main thread, then starts the "touch" reader. It then loops,
 * capturing each frame on the main thread and writing it from its own thread. When the loop ends
 * it closes both connections and tears the canvas down on the main thread. If the end was not
 * requested, it starts AirPlayProbe.onSessionLost on a new thread.
 */
package com.nornevo.proto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nornevo.CarScreen;
import com.nornevo.Session;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * 画布模式推流：虚拟屏（800×480）上放车机画布 {@link CarScreen}，每 100ms 截一帧 JPEG 发给车机
 * （4 字节大端长度 + JPEG），同一连接上收车机的触摸（动作 1 + x 2 + y 2）交给画布。
 */
public final class VideoSender {

    /**
     * Static, so shared by every sender; start() refuses to stream unless it is set.
     */
    public static volatile boolean canvasMode = false;
    /**
     * Read once per frame, so a stop takes effect within about one frame. An exception thrown
     * after it is set is treated as a requested stop, not a lost session.
     */
    public static volatile boolean stopRequested = false;

    /**
     * One size is used for the display, the measure/layout pass and the bitmap, so every frame is
     * exactly 800×480.
     */
    public static final int W = 800, H = 480;

    private final Context ctx;
    private final Socket sock;
    private final Closeable control;
    private final AirPlayProbe.Logger log;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Counted down after every frame; only the first countdown releases start().
     */
    private final CountDownLatch firstFrame = new CountDownLatch(1);
    private VirtualDisplay display;
    private CarScreen screen;
    /**
     * Written only on the main thread, by the posted touch runnables. It keeps the time of the
     * last ACTION_DOWN so later moves and ups report the same gesture start.
     */
    private long downTime;

    VideoSender(Context ctx, Socket sock, Closeable control, AirPlayProbe.Logger log) {
        this.ctx = ctx;
        this.sock = sock;
        this.control = control;
        this.log = log;
    }

    /** 起推流线程，等第一帧发出（最多 10 秒）。 */
    boolean start() throws InterruptedException {
        if (!canvasMode) { log.log("!! 只支持画布模式推流"); return false; }
        new Thread(new Runnable() {
            public void run() { stream(); }
        }, "video").start();
        // Returns true once the first frame is flushed. If streaming fails before that, the latch
        // is never released, so this waits the full 10 s and returns false.
        return firstFrame.await(10, TimeUnit.SECONDS);
    }

    private void stream() {
        boolean lost = false;
        try {
            onMain(new Callable<Void>() {
                public Void call() {
                    // The surface is null, so the display's own output is not used; frames come
                    // from frame() drawing the window's views into a bitmap.
                    display = ctx.getSystemService(DisplayManager.class).createVirtualDisplay("car-canvas", W, H, 160, null,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
                    // Cleared back to -1 in the finally block.
                    Session.get().setCanvasDisplayId(display.getDisplay().getDisplayId());
                    screen = new CarScreen(ctx, display.getDisplay());
                    screen.show();
                    return null;
                }
            });
            log.log("画布已上虚拟屏 #" + Session.get().canvasDisplayId() + "，开始推流");
            // Started only after the screen exists, because the runnables it posts dereference
            // screen.
            new Thread(new Runnable() {
                public void run() { readTouches(); }
            }, "touch").start();
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            while (!stopRequested) {
                // Measuring and drawing views must happen on the main thread, so this thread
                // blocks until the capture is done.
                byte[] jpeg = onMain(new Callable<byte[]>() {
                    public byte[] call() { return frame(); }
                });
                // A 35 000-byte JPEG is preceded by the big-endian header 00 00 88 B8.
                out.writeInt(jpeg.length);
                out.write(jpeg);
                out.flush();
                firstFrame.countDown();
                // The sleep comes on top of capture and send time, so the rate is at most about 10
                // frames a second.
                Thread.sleep(100);
            }
            log.log("推流已停止");
        } catch (Exception e) {
            lost = !stopRequested;
            log.log("推流中断：" + e);
        } finally {
            // Closing sock also makes the touch thread's blocking read fail, which ends that
            // thread.
            try { sock.close(); control.close(); } catch (IOException ignored) {}
            try {
                // Runs on the main thread, where the display and screen were created. The null
                // checks cover a failure before either existed.
                onMain(new Callable<Void>() {
                    public Void call() {
                        if (screen != null) screen.dismiss();
                        if (display != null) display.release();
                        Session.get().setCanvasDisplayId(-1);
                        return null;
                    }
                });
            } catch (Exception e) {
                log.log("收画布出错：" + e);
            }
        }
        // Read into a local once, so a concurrent change cannot clear it between the check and the
        // use.
        Runnable again = AirPlayProbe.onSessionLost;
        if (lost && again != null) new Thread(again, "airplay-again").start();
    }

    /** 画布截一帧 JPEG（主线程） */
    private byte[] frame() {
        // Measuring and laying out explicitly at exactly W×H makes the capture independent of any
        // layout pass the display itself would run.
        View v = screen.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, W, H);
        Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 80. The bitmap is recycled right away because a new one is allocated for every
        // frame.
        bm.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        bm.recycle();
        return jpeg.toByteArray();
    }

    /** 车机发来的触摸 → 画布上的 MotionEvent；连接断了就关 socket，让推流循环收尾 */
    private void readTouches() {
        try {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            while (true) {
                // The byte is used directly as the MotionEvent action, so 0, 1 and 2 arrive as
                // DOWN, UP and MOVE. x and y are unsigned, ranging from 0 to 65535.
                final int action = in.readUnsignedByte();
                final int x = in.readUnsignedShort(), y = in.readUnsignedShort();
                main.post(new Runnable() {
                    public void run() {
                        long now = SystemClock.uptimeMillis();
                        if (action == MotionEvent.ACTION_DOWN) downTime = now;
                        // A move or up that arrives before any down uses a downTime of 0.
                        MotionEvent ev = MotionEvent.obtain(downTime, now, action, x, y, 0);
                        screen.getWindow().getDecorView().dispatchTouchEvent(ev);
                        ev.recycle();
                    }
                });
            }
        } catch (IOException e) {
            // Closing on EOF or a read error makes the video loop's next write fail, which runs
            // its teardown.
            try { sock.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Blocks the caller until the main looper runs the work. A failure surfaces as an
     * ExecutionException. Calling this from the main thread would deadlock, because get() would
     * wait on a task queued behind itself.
     */
    private <T> T onMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        main.post(task);
        return task.get();
    }
}
