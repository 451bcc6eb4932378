package com.nornevo.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 替身：地图瓦片服务器（高德和百度的都由它答）。127.0.0.1 上的小 HTTP 服务，JVM 的 http 代理指向它；
 * 每张瓦片现画，上面写着源和 z/x/y。fail 为真时一律回 503。
 */
public class TileServer {

    /** 收到的请求，"AMAP/z/x/y" 或 "BAIDU/z/x/y"（各自 URL 里的 x、y） */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public volatile boolean fail;
    private final HttpServer server;

    public TileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> q = new HashMap<>();
                for (String kv : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
                    String[] p = kv.split("=", 2);
                    if (p.length == 2) q.put(p[0], p[1]);
                }
                boolean baidu = String.valueOf(ex.getRequestURI().getHost()).contains("bdimg");
                String tile = (baidu ? "BAIDU/" : "AMAP/") + q.get("z") + "/" + q.get("x") + "/" + q.get("y");
                requests.add(tile);
                if (fail) {
                    ex.sendResponseHeaders(503, -1);
                    ex.close();
                    return;
                }
                // Every reply is a newly drawn 256×256 PNG in one flat colour, with a grey border
                // and the tile key as text, where the real AMap and Baidu tile servers send map
                // imagery.
                byte[] png = draw(tile, baidu ? 0xFFEADFC8 : 0xFFD5E3F0);
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(png); }
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static byte[] draw(String tile, int color) {
        Bitmap bm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(color);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.GRAY);
        c.drawRect(0, 0, 255, 255, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLACK);
        p.setTextSize(22);
        c.drawText(tile, 12, 128, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
