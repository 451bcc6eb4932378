package com.nornevo.proto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiNetworkSpecifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AirPlay 阶段：加入车机热点 → 找车机的 AirPlay 接收端（服务发现，找不到就用网关）→ RTSP 握手 →
 * 交给 {@link VideoSender} 推画布。
 */
public final class AirPlayProbe {

    /** 车机掉线时跑（SessionController 设置） */
    public static volatile Runnable onSessionLost;

    public interface Logger { void log(String line); }

    private static final String SERVICE = "_airplay._tcp";

    private AirPlayProbe() {}

    /** 请求连到车机热点（WPA2），最多等 30 秒；连不上返回 null。 */
    public static Network joinHotspot(Context ctx, String ssid, String pass, Logger log, boolean bindProcess) throws InterruptedException {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        WifiNetworkSpecifier spec = new WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(pass).build();
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(spec)
                .build();
        final Network[] got = new Network[1];
        final CountDownLatch done = new CountDownLatch(1);
        log.log("请求加入车机热点 " + ssid + " …");
        cm.requestNetwork(req, new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { got[0] = network; done.countDown(); }
            @Override public void onUnavailable() { done.countDown(); }
        });
        if (!done.await(30, TimeUnit.SECONDS) || got[0] == null) { log.log("热点没连上"); return null; }
        if (bindProcess) cm.bindProcessToNetwork(got[0]);
        log.log("已加入车机热点");
        return got[0];
    }

    public static List<String> ownAddresses(Context ctx, Network net) {
        List<String> out = new ArrayList<>();
        LinkProperties lp = ctx.getSystemService(ConnectivityManager.class).getLinkProperties(net);
        if (lp != null) for (LinkAddress a : lp.getLinkAddresses()) out.add(a.getAddress().getHostAddress());
        return out;
    }

    public static String gatewayOf(Context ctx, Network net) {
        LinkProperties lp = ctx.getSystemService(ConnectivityManager.class).getLinkProperties(net);
        if (lp == null) return null;
        for (RouteInfo r : lp.getRoutes()) {
            if (r.isDefaultRoute() && r.getGateway() != null) return r.getGateway().getHostAddress();
        }
        return null;
    }

    /** 找接收端、RTSP 握手、起推流；第一帧发出去才算成功。 */
    public static boolean rtspProbe(Context ctx, Network net, String gateway, int port, Logger log) throws IOException, InterruptedException {
        String host = gateway;
        NsdServiceInfo found = discover(ctx, log);
        if (found != null) {
            host = found.getHost().getHostAddress();
            port = found.getPort();
            log.log("发现 AirPlay 接收端 " + host + ":" + port);
        } else {
            log.log("没发现 " + SERVICE + "，改用网关 " + gateway + ":" + port);
        }
        if (host == null) { log.log("!! 不知道接收端地址"); return false; }

        Socket rtsp = net.getSocketFactory().createSocket(host, port);
        boolean ok = false;
        try {
            String base = "rtsp://" + host + "/canvas";
            BufferedReader in = new BufferedReader(new InputStreamReader(rtsp.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = rtsp.getOutputStream();
            if (request(in, out, "OPTIONS * RTSP/1.0", 1, "", log) == null) return false;
            String transport = request(in, out, "SETUP " + base + " RTSP/1.0", 2,
                    "Transport: RTP/AVP/TCP;unicast;mode=record\r\n", log);
            int at = transport == null ? -1 : transport.indexOf("server_port=");
            if (at < 0) { log.log("!! SETUP 没给 server_port"); return false; }
            int dataPort = Integer.parseInt(transport.substring(at + 12).split("[;\\-\\s]")[0]);
            if (request(in, out, "RECORD " + base + " RTSP/1.0", 3, "", log) == null) return false;
            Socket data = net.getSocketFactory().createSocket(host, dataPort);
            log.log("数据通道已连上 " + host + ":" + dataPort);
            ok = new VideoSender(ctx, data, rtsp, log).start();
            return ok;
        } finally {
            if (!ok) rtsp.close();
        }
    }

    /** 发一条 RTSP 请求；200 时返回 Transport 头（可能是空串），否则 null。 */
    private static String request(BufferedReader in, OutputStream out, String line, int cseq, String headers, Logger log) throws IOException {
        log.log("RTSP → " + line);
        out.write((line + "\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        String status = in.readLine(), transport = "";
        log.log("RTSP ← " + status);
        int length = 0;
        for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
            String lower = h.toLowerCase();
            if (lower.startsWith("transport:")) transport = h.substring(10).trim();
            if (lower.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        }
        for (int i = 0; i < length; i++) in.read();
        if (status == null || !status.matches("RTSP/1\\.0 200\\b.*")) { log.log("!! 车机没回 200"); return null; }
        return transport;
    }

    /** NSD 找 _airplay._tcp，最多等 4 秒 */
    private static NsdServiceInfo discover(Context ctx, Logger log) throws InterruptedException {
        final NsdManager nsd = ctx.getSystemService(NsdManager.class);
        final NsdServiceInfo[] got = new NsdServiceInfo[1];
        final CountDownLatch done = new CountDownLatch(1);
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            public void onServiceFound(NsdServiceInfo info) {
                nsd.resolveService(info, new NsdManager.ResolveListener() {
                    public void onServiceResolved(NsdServiceInfo r) { got[0] = r; done.countDown(); }
                    public void onResolveFailed(NsdServiceInfo r, int error) { log.log("解析 " + r.getServiceName() + " 失败：" + error); }
                });
            }
            public void onServiceLost(NsdServiceInfo info) {}
            public void onDiscoveryStarted(String type) { log.log("开始找 " + type); }
            public void onDiscoveryStopped(String type) {}
            public void onStartDiscoveryFailed(String type, int error) { log.log("服务发现起不来：" + error); done.countDown(); }
            public void onStopDiscoveryFailed(String type, int error) {}
        };
        nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, listener);
        done.await(4, TimeUnit.SECONDS);
        try { nsd.stopServiceDiscovery(listener); } catch (RuntimeException ignored) {}
        return got[0];
    }
}
