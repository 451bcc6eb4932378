/*
 * A single process-wide controller turns the user's start and stop taps into a Bluetooth probe
 * session followed by a Wi-Fi and AirPlay phase, and mirrors each step into the shared Session
 * state. start checks permissions and starts CastingService, then a "cp-connect" thread builds a
 * ProbeSession over the bonded devices. ProbeSession calls back through the listener methods, and
 * onWifi starts startAirPlayPhase on an "airplay" thread and installs a reconnect hook in
 * AirPlayProbe.onSessionLost. session, appCtx and lastAirPlayPhaseAt are volatile because these
 * threads write and read them. onWifi depends on appCtx, which only start sets, and stop clears
 * the session state so the next start begins fresh.
 */
package com.nornevo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Network;
import android.os.Build;

import com.nornevo.proto.AirPlayProbe;
import com.nornevo.proto.ProbeSession;
import com.nornevo.proto.VideoSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 应用层会话：在 {@link Session} 状态之上驱动 {@link ProbeSession} 和 {@link CastingService}。
 * <p>
 * 对外：{@link #start(Context)} / {@link #stop()}（用户点断开）/ {@link #isRunning()}。
 * 实现 {@link ProbeSession.Listener}：拿到车机 Wi-Fi 凭据后进入 AirPlay 阶段，起流后转 STREAMING，
 * 会话结束时转 ERROR。
 */
public final class SessionController implements ProbeSession.Listener {

    /**
     * Created eagerly when the class loads, and get() is the only way to reach it.
     */
    private static final SessionController INSTANCE = new SessionController();

    private volatile ProbeSession session;
    private volatile Context appCtx;
    /** 上一次进入 AirPlay 阶段的时间戳（防抖用） */
    private volatile long lastAirPlayPhaseAt = 0;

    public static SessionController get() { return INSTANCE; }
    private SessionController() {}

    /**
     * Copies the volatile field once so that the null check and the isRunning call see the same
     * object.
     */
    public boolean isRunning() { ProbeSession s = session; return s != null && s.isRunning(); }

    /** 用户点"开始转发"：检查权限，起前台服务，后台线程里找已配对设备并开跑。 */
    public void start(final Context context) {
        // Repeated taps while a session runs or is still starting change nothing, not even the
        // displayed state.
        if (isRunning() || Session.get().isBusy()) { AppLog.i("已经在连接中，忽略这次点击"); return; }
        // This text shows only until the permission check finishes, because a missing permission
        // replaces it with ERROR straight away.
        Session.get().setState(Session.State.CONNECTING, "检查权限…");

        // 1) 必备权限（用户可能在系统弹窗里拒了），缺就报错别硬走流程
        List<String> missing = missingPermissions(context);
        // A missing permission ends start before the foreground service or any thread is started,
        // so stop has nothing extra to undo.
        if (!missing.isEmpty()) {
            AppLog.i("缺权限：" + missing + "（请在系统弹窗里允许，或到系统设置里手动给）");
            Session.get().setState(Session.State.ERROR, "缺蓝牙权限：" + missing);
            return;
        }

        // 2) canvas 模式推流 + 前台服务
        VideoSender.canvasMode = true;
        // Started on the calling thread before the worker exists, and stop() later stops it
        // through appCtx.
        CastingService.start(context);

        // The application context, not the caller's context, is what stop() and onWifi use later
        // on other threads.
        final Context app = appCtx = context.getApplicationContext();
        // 起后台工作线程
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<BluetoothDevice> devices = bondedDevices();
                    AppLog.i("已配对设备 " + devices.size() + " 台");
                    for (BluetoothDevice d : devices) AppLog.i("  · " + name(d) + "  " + d.getAddress());
                    if (devices.isEmpty()) {
                        Session.get().setState(Session.State.ERROR, "没有已配对设备 —— 请先在系统蓝牙里把车机配对");
                        return;
                    }
                    Session.get().setState(Session.State.CONNECTING, "等待车机连接…");
                    // Assigned before startAuto is called, so isRunning and stop can reach the
                    // session from the moment it starts.
                    ProbeSession s = new ProbeSession(SessionController.this, logFile(app));
                    session = s;
                    s.startAuto(devices);
                } catch (Throwable t) {
                    AppLog.i("启动会话失败：" + t);
                    // String.valueOf turns a null message into the text "null" instead of throwing
                    // again inside the handler.
                    Session.get().setState(Session.State.ERROR, String.valueOf(t.getMessage()));
                }
            }
        }, "cp-connect").start();
    }

    /** 用户点"断开"：停服务、停会话并回到 IDLE。 */
    public void stop() {
        AppLog.i("用户点了断开");
        CastingService.stop(appCtx);
        // Errors while stopping are logged and swallowed, so the state below always reaches IDLE.
        try { ProbeSession s = session; if (s != null) s.stop(); }
        catch (Throwable t) { AppLog.i("停止时出错：" + t); }
        session = null;
        // 下一轮的凭据不算重复
        lastAirPlayPhaseAt = 0;
        // 清掉上一轮的车机名和画布显示 ID
        Session.get().setCarName("");
        Session.get().setCanvasDisplayId(-1);
        Session.get().setState(Session.State.IDLE, "已断开");
    }

    private File logFile(Context c) {
        // getExternalFilesDir returns null when shared storage is unavailable, and the log then
        // goes to internal storage.
        File dir = c.getExternalFilesDir(null); if (dir == null) dir = c.getFilesDir();
        return new File(dir, "session.log");
    }

    // ---- ProbeSession.Listener ----

    public void onLog(String line) { AppLog.i(line); }

    public void onStatus(String status) {
        AppLog.i("状态：" + status);
        // Only status text that contains "推流" moves the state to STREAMING. Other text and null
        // are only logged.
        if (status != null && status.contains("推流")) Session.get().setState(Session.State.STREAMING, status);
    }

    /** 拿到车机 Wi-Fi 凭据 → 起 AirPlay 阶段线程（防抖）。 */
    public void onWifi(final String ssid, final String pass, int security, int channel) {
        AppLog.i("拿到车机 Wi-Fi 凭据：SSID=" + ssid + "  加密=" + security + "  信道=" + channel);
        // 防抖：12 秒内重复的凭据不再进 AirPlay 阶段
        long now = System.currentTimeMillis();
        // Example: credentials at t=0 s and t=5 s mean the second is skipped, while a repeat at
        // t=13 s runs again. Because lastAirPlayPhaseAt starts at 0, the first call always passes.
        if (now - lastAirPlayPhaseAt < 12_000) { AppLog.i("（凭据重复：AirPlay 阶段刚跑过，跳过本次）"); return; }
        // The time is stored before the context check, so a call that returns for lack of a
        // context still blocks repeats for the next 12 s.
        lastAirPlayPhaseAt = now;
        final Context ctx = appCtx;
        if (ctx == null) { AppLog.i("!! 没有 Context，起不了 AirPlay 阶段"); return; }

        Session.get().setState(Session.State.CONNECTING, "正在打通 AirPlay 通道…");

        // 会话掉线时先停推流，再重跑整条 AirPlay 阶段
        AirPlayProbe.onSessionLost = new Runnable() {
            // Replaced on every accepted onWifi and keeps that call's ssid and pass. It raises the
            // sender's stop flag for 2.5 s on the thread that runs it, then clears
            // lastAirPlayPhaseAt so credentials delivered during the rerun are not debounced.
            public void run() {
                AppLog.i("—— 会话掉线：先停掉当前推流，再重跑整条 AirPlay 阶段 ——");
                VideoSender.stopRequested = true;
                try { Thread.sleep(2500); } catch (InterruptedException ignored) {}
                VideoSender.stopRequested = false;
                lastAirPlayPhaseAt = 0;
                Session.get().setState(Session.State.CONNECTING, "正在重连车机…");
                startAirPlayPhase(ctx, ssid, pass);
            }
        };
        startAirPlayPhase(ctx, ssid, pass);
    }

    /**
     * Each call starts a new "airplay" thread that joins the network, logs addresses, and probes
     * RTSP. Every path, including exceptions, ends in STREAMING or ERROR.
     */
    private void startAirPlayPhase(final Context ctx, final String ssid, final String pass) {
        new Thread(new Runnable() {
            public void run() {
                final AirPlayProbe.Logger log = new AirPlayProbe.Logger() {
                    public void log(String line) { AppLog.i(line); }
                };
                try {
                    AppLog.i("—— 进入 AirPlay 阶段：加入车机网络 → 找 AirPlay 端口 ——");
                    Network net = AirPlayProbe.joinHotspot(ctx, ssid, pass, log, false);
                    if (net == null) {
                        AppLog.i("!! 加入车机网络失败");
                        Session.get().setState(Session.State.ERROR, "加入车机网络失败");
                        return;
                    }
                    AppLog.i("本机在车机网络里的地址: " + AirPlayProbe.ownAddresses(ctx, net));
                    // A null gateway is only logged as unknown and is still passed to rtspProbe.
                    String gateway = AirPlayProbe.gatewayOf(ctx, net);
                    AppLog.i("网关: " + (gateway == null ? "未知" : gateway) + "（只当线索，真正靠发现）");
                    boolean ok = AirPlayProbe.rtspProbe(ctx, net, gateway, 7000, log);
                    AppLog.i(ok ? "★ AirPlay 阶段完成（已起流）" : "!! AirPlay 阶段未完成");
                    if (ok) Session.get().setState(Session.State.STREAMING, "正在投屏");
                    else Session.get().setState(Session.State.ERROR, "AirPlay 阶段未完成");
                } catch (Throwable t) {
                    // Exceptions end this phase in ERROR as well.
                    AppLog.i("!! AirPlay 阶段异常: " + t);
                    Session.get().setState(Session.State.ERROR, "AirPlay 阶段异常：" + t.getMessage());
                }
            }
        }, "airplay").start();
    }

    public void onFinished(String reason) {
        AppLog.i("会话结束：" + reason);
        // 只在仍连着/连接中时转 ERROR —— 用户主动 stop 已经在 IDLE 了，别覆盖
        Session s = Session.get();
        // ERROR and IDLE are left unchanged. This keeps the message of an earlier failure and the
        // IDLE state set by the user's stop.
        if (s.state() == Session.State.CONNECTING || s.state() == Session.State.CONNECTED
                || s.state() == Session.State.STREAMING) s.setState(Session.State.ERROR, reason);
    }

    // ---- 权限 & 已配对 ----

    private List<String> missingPermissions(Context c) {
        List<String> miss = new ArrayList<>();
        // On API 31 and above, the two runtime Bluetooth permissions are required. Older releases
        // need only fine location.
        if (Build.VERSION.SDK_INT >= 31) {
            if (!granted(c, Manifest.permission.BLUETOOTH_SCAN)) miss.add("BLUETOOTH_SCAN");
            if (!granted(c, Manifest.permission.BLUETOOTH_CONNECT)) miss.add("BLUETOOTH_CONNECT");
        } else {
            if (!granted(c, Manifest.permission.ACCESS_FINE_LOCATION)) miss.add("ACCESS_FINE_LOCATION");
        }
        return miss;
    }

    private boolean granted(Context c, String p) { return c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED; }

    /**
     * Returns an empty list when there is no adapter or the bonded set is null, and start treats
     * an empty list as ERROR.
     */
    private List<BluetoothDevice> bondedDevices() {
        List<BluetoothDevice> out = new ArrayList<>();
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a == null) return out;
        Set<BluetoothDevice> bonded = a.getBondedDevices();
        if (bonded != null) out.addAll(bonded);
        return out;
    }

    /**
     * On API 31 and above, getName can throw SecurityException without BLUETOOTH_CONNECT. That
     * case and a null name both give "?".
     */
    private String name(BluetoothDevice d) { try { String n = d.getName(); return n != null ? n : "?"; } catch (SecurityException e) { return "?"; } }
}
