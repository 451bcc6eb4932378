package com.nornevo;

import android.app.Presentation;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 车机画布：左边三个标签（地图/音乐/电话），右边一页一个。 */
public class CarScreen extends Presentation {

    private final View[] pages = new View[3];
    private final TextView[] tabs = new TextView[3];
    private TileMapView map;
    private PhonePanel phone;
    private LocationManager lm;

    private final LocationListener fix = new LocationListener() {
        @Override public void onLocationChanged(Location loc) { map.onLocation(loc); }
    };

    public CarScreen(Context outer, Display display) { super(outer, display); }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Context c = getContext();
        LinearLayout root = new LinearLayout(c);
        root.setBackgroundColor(Theme.BG);

        LinearLayout dock = new LinearLayout(c);
        dock.setOrientation(LinearLayout.VERTICAL);
        dock.setBackgroundColor(Theme.CARD);
        root.addView(dock, new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.MATCH_PARENT));
        FrameLayout body = new FrameLayout(c);
        root.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // ===== 地图页：地图 + 右上角 + / − / 切源 =====
        FrameLayout mapPage = new FrameLayout(c);
        map = new TileMapView(c);
        mapPage.addView(map);
        LinearLayout tools = new LinearLayout(c);
        tools.setOrientation(LinearLayout.VERTICAL);
        tools.addView(button("+", new View.OnClickListener() {
            @Override public void onClick(View v) { map.zoomBy(1); }
        }));
        tools.addView(button("−", new View.OnClickListener() {
            @Override public void onClick(View v) { map.zoomBy(-1); }
        }));
        tools.addView(button(map.getProvider().label, new View.OnClickListener() {
            @Override public void onClick(View v) {
                map.setProvider(map.getProvider() == Geo.Provider.AMAP ? Geo.Provider.BAIDU : Geo.Provider.AMAP);
                ((TextView) v).setText(map.getProvider().label);
            }
        }));
        FrameLayout.LayoutParams lpTools = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        lpTools.setMargins(Theme.GAP, Theme.GAP, Theme.GAP, Theme.GAP);
        mapPage.addView(tools, lpTools);

        phone = new PhonePanel(c);
        pages[0] = mapPage;
        // 全尺寸音乐卡比画布高：按页面（680×480）的 4/3 排版，再缩到 3/4
        FrameLayout musicPage = new FrameLayout(c);
        MusicPanel music = new MusicPanel(c, false);
        music.setPivotX(0);
        music.setPivotY(0);
        music.setScaleX(0.75f);
        music.setScaleY(0.75f);
        musicPage.addView(music, new FrameLayout.LayoutParams(906, 640));
        pages[1] = musicPage;
        pages[2] = phone;
        String[] names = {"地图", "音乐", "电话"};
        for (int i = 0; i < 3; i++) {
            body.addView(pages[i]);
            final int page = i;
            tabs[i] = button(names[i], new View.OnClickListener() {
                @Override public void onClick(View v) { select(page); }
            });
            dock.addView(tabs[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        select(0);
        setContentView(root);
    }

    private void select(int page) {
        for (int i = 0; i < 3; i++) {
            pages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
            tabs[i].setTextColor(i == page ? Theme.ACCENT : Theme.TEXT_DIM);
        }
        if (page == 2) phone.refresh();
    }

    @Override protected void onStart() {
        super.onStart();
        lm = getContext().getApplicationContext().getSystemService(LocationManager.class);
        try {
            Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) map.onLocation(last);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, fix);
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, fix);
        } catch (RuntimeException e) {
            AppLog.i("拿不到定位: " + e);
        }
    }

    @Override protected void onStop() {
        lm.removeUpdates(fix);
        map.shutdown();
        super.onStop();
    }

    private TextView button(String label, View.OnClickListener onClick) {
        TextView b = new TextView(getContext());
        b.setText(label);
        b.setTextColor(Theme.TEXT);
        b.setTextSize(22);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(Theme.BTN_H);
        b.setMinHeight(Theme.BTN_H);
        b.setPadding(Theme.GAP, 0, Theme.GAP, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Theme.CARD_2);
        bg.setCornerRadius(Theme.BTN_RADIUS);
        b.setBackground(bg);
        b.setOnClickListener(onClick);
        return b;
    }
}
