/*
 * Imitates the car side for tests. pair() registers a single bonded device and answers its RFCOMM
 * packets, replying to one request with a checksummed Wi-Fi details message (optionally preceded
 * by a corrupted copy). It also opens a server on loopback port 7000. tick() answers each new
 * network request and service lookup once, pointing both at loopback. The server replies 200 OK to
 * every request and opens a data port on SETUP. That port counts length-prefixed JPEG frames,
 * keeps the newest and optionally writes it to frameFile. touch() writes five-byte touch records
 * on it, and drop() closes it.
 */
package com.nornevo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;

/**
 * 替身：车机。它在蓝牙 RFCOMM 上的 iAP2 一侧（回 SYN，按 0x5702 回自己热点的 Wi-Fi 信息）；它的热点（应答应用的
 * Wi-Fi 网络请求，给一个地址和网关都是 127.0.0.1 的 Network）；服务发现应答（_airplay._tcp 在 127.0.0.1:7000）；
 * 以及 127.0.0.1:7000 上的 AirPlay 接收端（RTSP，收帧、留最新一帧并写文件、数帧、能发触摸、能掐断推流）。
 */
public class Car {

    public String name = System.getProperty("car", "DiLink 车机");
    public String ssid = System.getProperty("ssid", "DiLink-5G-8848");
    public String pass = System.getProperty("pass", "dilink2024");
    public int security = 2, channel = 149;
    /** 先发一个载荷校验和错的包，再发对的 */
    public boolean corruptFirst;
    public File frameFile;
    public final AtomicInteger frames = new AtomicInteger();
    public volatile byte[] lastFrame;

    private static final InetAddress HOST = InetAddress.getLoopbackAddress();
    private ServerSocket receiver;
    private volatile Socket data;
    private final Set<Object> answered = new HashSet<>();
    private final List<NsdServiceInfo> found = new ArrayList<>();

    /** 和手机配对（成为它唯一的已配对设备），起 iAP2 一侧和 AirPlay 接收端 */
    public void pair() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice d = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(d).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(d));
        final BluetoothSocket s = d.createRfcommSocketToServiceRecord(UUID.fromString("00000000-deca-fade-deca-deafdecacafe"));
        thread(new Runnable() {
            public void run() { iap2(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder()); }
        });
        receiver = new ServerSocket();
        receiver.setReuseAddress(true);
        receiver.bind(new InetSocketAddress(HOST, 7000));
        thread(new Runnable() {
            public void run() {
                try { while (true) serve(receiver.accept()); } catch (IOException closed) {}
            }
        });
    }

    public void close() throws IOException {
        if (receiver != null) receiver.close();
        drop();
    }

    // ---- iAP2 ----

    private void iap2(InputStream sink, OutputStream out) {
        try {
            DataInputStream in = new DataInputStream(sink);
            int seq = 0x30;
            while (true) {
                if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != 0x5A) continue;
                int len = in.readUnsignedShort();
                byte[] p = new byte[len];
                p[0] = (byte) 0xFF;
                p[1] = 0x5A;
                p[2] = (byte) (len >> 8);
                p[3] = (byte) len;
                in.readFully(p, 4, len - 4);
                if (sum(p, 0, 9) != 0 || (len > 9 && sum(p, 9, len) != 0)) continue;
                int control = p[4] & 0xFF, theirSeq = p[5] & 0xFF;
                if ((control & 0x80) != 0) {
                    byte[] params = new byte[len - 10];
                    System.arraycopy(p, 9, params, 0, params.length);
                    out.write(packet(0xC0, seq, theirSeq, 0, params));
                } else if (len > 15 && p[9] == 0x40 && p[10] == 0x40 && p[13] == 0x57 && p[14] == 0x02) {
                    out.write(packet(0x40, seq, theirSeq, 0, new byte[0]));
                    byte[] info = packet(0x40, ++seq, theirSeq, 1, wifiInfo());
                    if (corruptFirst) {
                        byte[] bad = info.clone();
                        bad[bad.length - 1]++;
                        out.write(bad);
                    }
                    out.write(info);
                }
                out.flush();
            }
        } catch (IOException phoneGone) {}
    }

    /** AccessoryWiFiConfigurationInformation（0x5703）：0 SSID，1 口令，2 加密类型，3 信道 */
    private byte[] wifiInfo() {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(0x40);
        m.write(0x40);
        m.write(0);
        m.write(0);
        m.write(0x57);
        m.write(0x03);
        param(m, 0, ssid.getBytes(StandardCharsets.UTF_8));
        param(m, 1, pass.getBytes(StandardCharsets.UTF_8));
        param(m, 2, new byte[]{(byte) security});
        param(m, 3, new byte[]{(byte) channel});
        byte[] b = m.toByteArray();
        b[2] = (byte) (b.length >> 8);
        b[3] = (byte) b.length;
        return b;
    }

    private static void param(ByteArrayOutputStream m, int id, byte[] value) {
        int len = value.length + 4;
        m.write(len >> 8);
        m.write(len);
        m.write(0);
        m.write(id);
        m.write(value, 0, value.length);
    }

    private static byte[] packet(int control, int seq, int ack, int session, byte[] payload) {
        int n = payload.length == 0 ? 9 : 10 + payload.length;
        byte[] p = new byte[n];
        p[0] = (byte) 0xFF;
        p[1] = 0x5A;
        p[2] = (byte) (n >> 8);
        p[3] = (byte) n;
        p[4] = (byte) control;
        p[5] = (byte) seq;
        p[6] = (byte) ack;
        p[7] = (byte) session;
        p[8] = (byte) -sum(p, 0, 8);
        if (payload.length > 0) {
            System.arraycopy(payload, 0, p, 9, payload.length);
            p[n - 1] = (byte) -sum(p, 9, n - 1);
        }
        return p;
    }

    private static int sum(byte[] p, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += p[i];
        return s & 0xFF;
    }

    // ---- 热点 + 服务发现（由手机系统替身的 tick 在主线程上调） ----

    public void tick(Context app) throws IOException {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (!answered.add(cb)) continue;
            Network net = ShadowNetwork.newInstance(100 + answered.size());
            shadowOf(net).setSocketFactory(SocketFactory.getDefault());
            LinkProperties lp = new LinkProperties();
            lp.addLinkAddress(new LinkAddress(HOST, 8));
            lp.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), HOST));
            shadowOf(cm).setLinkProperties(net, lp);
            cb.onAvailable(net);
        }
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        for (NsdManager.DiscoveryListener l : Objects.requireNonNullElse(nsd.getDiscoveryListeners("_airplay._tcp"),
                Collections.<NsdManager.DiscoveryListener>emptyList())) {
            if (!answered.add(l)) continue;
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(name);
            info.setServiceType("_airplay._tcp");
            found.add(info);
            l.onServiceFound(info);
        }
        for (NsdServiceInfo info : found) {
            for (NsdManager.ResolveListener r : Objects.requireNonNullElse(nsd.getResolveListeners(info),
                    Collections.<NsdManager.ResolveListener>emptyList())) {
                if (!answered.add(r)) continue;
                info.setHost(HOST);
                info.setPort(7000);
                r.onServiceResolved(info);
            }
        }
    }

    // ---- AirPlay 接收端 ----

    private void serve(final Socket c) {
        thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                    OutputStream out = c.getOutputStream();
                    for (String line; (line = in.readLine()) != null; ) {
                        String cseq = "", extra = "";
                        for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                            if (h.startsWith("CSeq:")) cseq = h.substring(5).trim();
                        }
                        if (line.startsWith("SETUP")) {
                            final ServerSocket ds = new ServerSocket(0, 1, HOST);
                            extra = "Transport: RTP/AVP/TCP;unicast;mode=record;server_port=" + ds.getLocalPort() + "\r\n";
                            thread(new Runnable() {
                                public void run() { receive(ds); }
                            });
                        }
                        out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + extra + "\r\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                } catch (IOException gone) {}
            }
        });
    }

    private void receive(ServerSocket ds) {
        try {
            data = ds.accept();
            ds.close();
            DataInputStream in = new DataInputStream(data.getInputStream());
            while (true) {
                byte[] jpeg = new byte[in.readInt()];
                in.readFully(jpeg);
                lastFrame = jpeg;
                frames.incrementAndGet();
                if (frameFile != null) {
                    try (FileOutputStream f = new FileOutputStream(frameFile)) { f.write(jpeg); }
                }
            }
        } catch (IOException streamEnded) {}
    }

    /** 车机屏上的触摸：0 按下 1 抬起 2 移动，坐标是画布像素 */
    public synchronized void touch(int action, int x, int y) throws IOException {
        DataOutputStream out = new DataOutputStream(data.getOutputStream());
        out.writeByte(action);
        out.writeShort(x);
        out.writeShort(y);
        out.flush();
    }

    /** 车机掐断推流 */
    public void drop() throws IOException {
        Socket s = data;
        if (s != null) s.close();
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "car");
        t.setDaemon(true);
        t.start();
    }
}
