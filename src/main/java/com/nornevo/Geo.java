package com.nornevo;

import java.util.Locale;

/**
 * 坐标换算 + 瓦片源。
 * 高德：GCJ-02 上的标准 XYZ Web 墨卡托；百度：BD-09 上的百度墨卡托（原点 0°/0°，瓦片 y 向北增长）。
 * toWorldPixel 统一给出 256 像素瓦片空间里的像素坐标（y 向下），floor(px / 256) 就是 url 要的格子。
 */
public final class Geo {

    public enum Provider {
        AMAP("高德地图"),
        BAIDU("百度地图");

        public final String label;

        Provider(String label) { this.label = label; }

        /** x、y 是 y 向下的格子号；百度要翻回它自己的 y（向北）。 */
        public String url(int x, int y, int z) {
            if (this == AMAP) {
                return String.format(Locale.US, "http://webrd0%d.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=8&x=%d&y=%d&z=%d",
                        1 + Math.floorMod(x + y, 4), x, y, z);
            }
            return String.format(Locale.US, "http://online%d.map.bdimg.com/onlinelabel/?qt=tile&x=%d&y=%d&z=%d&styles=pl",
                    Math.floorMod(x + y, 4), x, -y - 1, z);
        }
    }

    private static final double A = 6378245.0;                   // 克拉索夫斯基椭球
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private static final double R = 6378137.0;                   // WGS-84 椭球
    private static final double E = 0.0818191908426215;

    private Geo() {}

    /** WGS-84 → GCJ-02，国外的点原样返回。返回 {lng, lat}。 */
    public static double[] wgs2gcj(double lng, double lat) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return new double[]{lng, lat};
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lng + dLng, lat + dLat};
    }

    /** GCJ-02 坐标（lng, lat）在该源 zoom 级下的世界像素 {x, y}，y 向下。 */
    public static double[] toWorldPixel(Provider p, double lng, double lat, int zoom) {
        if (p == Provider.AMAP) {
            double n = 256.0 * Math.pow(2, zoom);
            double s = Math.sin(Math.toRadians(lat));
            return new double[]{(lng + 180.0) / 360.0 * n, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * n};
        }
        // GCJ-02 → BD-09
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double t = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        double bdLng = z * Math.cos(t) + 0.0065, bdLat = z * Math.sin(t) + 0.006;
        // 百度墨卡托（米），18 级 1 像素 = 1 米
        double phi = Math.toRadians(bdLat), es = E * Math.sin(phi);
        double mx = R * Math.toRadians(bdLng);
        double my = R * Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), E / 2));
        double scale = Math.pow(2, zoom - 18);
        return new double[]{mx * scale, -my * scale};
    }
}
