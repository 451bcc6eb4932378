package com.nornevo.proto;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.nornevo.Session;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 蓝牙 RFCOMM 上的 iAP2：连上车机 → 链路 SYN → 要车机热点的 Wi-Fi 信息（0x5702 → 0x5703）。
 * 拿到后链路保持，逐包回 ACK，直到车机断开或 stop()。
 */
public final class ProbeSession {

    public interface Listener {
        void onLog(String line);
        void onStatus(String status);
        void onWifi(String ssid, String pass, int security, int channel);
        void onFinished(String reason);
    }

    static final UUID IAP2_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe");
    private static final int SYN = 0x80, ACK = 0x40;
    /** 链路版本 1 + 链路参数 + 一个控制会话（id 1，类型 0，版本 1） */
    private static final byte[] SYN_PAYLOAD = {1, 4, 0x10, 0x00, 0x05, (byte) 0xDC, 0x00, 0x16, 30, 3, 1, 0, 1};
    private static final int MSG_REQUEST_WIFI = 0x5702, MSG_WIFI_INFO = 0x5703;

    private final Listener listener;
    private final File logFile;
    private volatile boolean running;
    private volatile BluetoothSocket socket;
    private OutputStream out;
    private int seq = 0, ack = 0;

    public ProbeSession(Listener listener, File logFile) {
        this.listener = listener;
        this.logFile = logFile;
    }

    public boolean isRunning() { return running; }

    /** 后台线程里挨个试已配对设备，留下第一个连得上的。 */
    public void startAuto(final List<BluetoothDevice> devices) {
        running = true;
        new Thread(new Runnable() {
            public void run() {
                String why;
                try { why = link(devices); }
                catch (Throwable t) { why = "蓝牙链路出错：" + t.getMessage(); }
                boolean byUser = !running;
                running = false;
                close();
                log("iAP2 结束：" + why);
                if (!byUser) listener.onFinished(why);
            }
        }, "iap2").start();
    }

    /** 用户断开：关掉 socket，读线程随之退出（不再报 onFinished）。 */
    public void stop() {
        running = false;
        close();
    }

    private String link(List<BluetoothDevice> devices) throws IOException {
        BluetoothDevice car = null;
        for (BluetoothDevice d : devices) {
            if (!running) return "已停止";
            listener.onStatus("正在连 " + name(d) + "…");
            BluetoothSocket s = null;
            try {
                s = d.createRfcommSocketToServiceRecord(IAP2_UUID);
                s.connect();
                socket = s;
                car = d;
                break;
            } catch (IOException e) {
                log("连不上 " + name(d) + "：" + e.getMessage());
                if (s != null) try { s.close(); } catch (IOException ignored) {}
            }
        }
        if (car == null) return "没有车机应答（已配对设备都连不上）";
        Session.get().setCarName(name(car));
        Session.get().setState(Session.State.CONNECTED, "蓝牙已连上，正在要 Wi-Fi 信息…");
        listener.onStatus("已连上 " + name(car));

        DataInputStream in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        send(SYN, 0, SYN_PAYLOAD);
        while (running) {
            byte[] p = readPacket(in);
            if (p == null) return running ? "车机断开了连接" : "已停止";
            if (!valid(p)) { log("校验和不对，丢弃：" + hex(p)); continue; }
            log("← " + hex(p));
            handle(p);
        }
        return "已停止";
    }

    private void handle(byte[] p) throws IOException {
        int control = p[4] & 0xFF;
        if ((control & SYN) != 0 && (control & ACK) != 0) {
            ack = p[5] & 0xFF;
            log("链路已建立，向车机要 Wi-Fi 信息");
            seq++;
            send(ACK, 1, new byte[]{0x40, 0x40, 0, 6, (byte) (MSG_REQUEST_WIFI >> 8), (byte) MSG_REQUEST_WIFI});
            return;
        }
        if (p.length == 9) return;   // 纯 ACK
        ack = p[5] & 0xFF;
        send(ACK, 0, new byte[0]);
        int m = 9, end = p.length - 1;
        if (end - m < 6 || p[m] != 0x40 || p[m + 1] != 0x40) return;
        int id = u16(p, m + 4);
        if (id != MSG_WIFI_INFO) { log("车机消息 0x" + Integer.toHexString(id) + "，不处理"); return; }
        String ssid = null, pass = null;
        int security = 0, channel = 0;
        for (int i = m + 6; i + 4 <= end; ) {
            int len = u16(p, i), param = u16(p, i + 2);
            if (len < 4 || i + len > end) break;
            if (param == 0) ssid = new String(p, i + 4, len - 4, StandardCharsets.UTF_8);
            else if (param == 1) pass = new String(p, i + 4, len - 4, StandardCharsets.UTF_8);
            else if (param == 2) security = p[i + 4] & 0xFF;
            else if (param == 3) channel = p[i + 4] & 0xFF;
            i += len;
        }
        listener.onStatus("拿到车机 Wi-Fi 信息");
        listener.onWifi(ssid, pass, security, channel);
    }

    // ---- 链路包：FF 5A 长度(2) 控制 序号 确认号 会话 头校验 [载荷 载荷校验] ----

    private void send(int control, int sessionId, byte[] payload) throws IOException {
        int n = 9 + (payload.length == 0 ? 0 : payload.length + 1);
        byte[] p = new byte[n];
        p[0] = (byte) 0xFF;
        p[1] = 0x5A;
        p[2] = (byte) (n >> 8);
        p[3] = (byte) n;
        p[4] = (byte) control;
        p[5] = (byte) seq;
        p[6] = (byte) ack;
        p[7] = (byte) sessionId;
        p[8] = checksum(p, 0, 8);
        if (payload.length > 0) {
            System.arraycopy(payload, 0, p, 9, payload.length);
            p[n - 1] = checksum(p, 9, n - 1);
        }
        log("→ " + hex(p));
        out.write(p);
        out.flush();
    }

    /** 找到 FF 5A 再按长度读完一整包；流结束返回 null */
    private static byte[] readPacket(DataInputStream in) throws IOException {
        int prev = 0, b;
        while ((b = in.read()) >= 0) {
            if (prev == 0xFF && b == 0x5A) {
                try {
                    int len = in.readUnsignedShort();
                    byte[] p = new byte[Math.max(len, 4)];
                    p[0] = (byte) 0xFF;
                    p[1] = 0x5A;
                    p[2] = (byte) (len >> 8);
                    p[3] = (byte) len;
                    in.readFully(p, 4, p.length - 4);
                    return p;
                } catch (EOFException e) {
                    return null;
                }
            }
            prev = b;
        }
        return null;
    }

    /** 头 9 字节、载荷连同它的校验字节，各自加起来都得是 0（mod 256） */
    private static boolean valid(byte[] p) {
        if (p.length < 9 || checksum(p, 0, 9) != 0) return false;
        return p.length == 9 || checksum(p, 9, p.length) == 0;
    }

    private static byte checksum(byte[] p, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) sum += p[i];
        return (byte) -sum;
    }

    private static int u16(byte[] p, int i) { return (p[i] & 0xFF) << 8 | (p[i + 1] & 0xFF); }

    private static String hex(byte[] p) {
        StringBuilder sb = new StringBuilder();
        for (byte b : p) sb.append(String.format("%02X ", b));
        return sb.toString().trim();
    }

    private void close() {
        BluetoothSocket s = socket;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }

    private synchronized void log(String line) {
        listener.onLog(line);
        try (FileWriter w = new FileWriter(logFile, true)) {
            w.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + "  " + line + "\n");
        } catch (IOException ignored) {}
    }

    private static String name(BluetoothDevice d) {
        try { String n = d.getName(); return n != null ? n : d.getAddress(); }
        catch (SecurityException e) { return d.getAddress(); }
    }
}
