/*
 * Builds a dark rounded now-playing card with a drawn cover, title and artist lines,
 * previous/play-pause/next buttons, a state line and a tappable hint; the compact flag picks
 * smaller or larger sizes. A handler loop calls refresh once a second, which reads the current
 * track and the session-access flag from MusicController and rewrites the texts and the cover's
 * playing flag. Button taps send the command through MusicController and then schedule one extra
 * refresh through flash. The loop starts in the constructor, is cleared and restarted on attach,
 * and is cleared on detach; CoverView runs its own 70 ms animation timer the same way.
 */
package com.nornevo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ============================================================
 *  音乐页：封面 + 歌名/歌手 + 大播放/上一首/下一首。
 *
 *  设两种密度：
 *    compact = true  → 小卡
 *    compact = false → 全屏大卡
 *
 *  读信息 / 发控制都委托给 MusicController。
 * ============================================================
 */
public class MusicPanel extends LinearLayout {

    private final boolean compact;

    private final CoverView cover;
    /**
     * playBtn and the three status texts are kept as fields because refresh rewrites them on every
     * poll; the previous and next buttons never change, so they are not kept.
     */
    private final TextView titleTv, artistTv, playBtn, stateTv, hintTv;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * panel; the polling loop and flash share it, which lets one removeCallbacksAndMessages(null)
     * clear both.
     */
    private final Handler handler = new Handler();

    // 配色（与其它 Panel 保持一致，小圆角深色卡片）
    private static final int C_CARD = 0xFF151A23;
    private static final int C_EDGE = 0xFF232A36;
    private static final int C_TEXT = 0xFFF2F5F9;
    private static final int C_DIM = 0xFF8A93A3;

    public MusicPanel(Context ctx, boolean compact) {
        super(ctx);
        this.compact = compact;

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // roundRect adds a 1-pixel C_EDGE border here because it draws the stroke only for a
        // non-zero colour.
        setBackground(roundRect(C_CARD, C_EDGE, 18));
        setPadding(20, 18, 20, 18);

        // ===== 标题（正在播放）=====
        TextView title = new TextView(ctx);
        title.setText("正在播放");
        title.setTextColor(C_DIM);
        title.setTextSize(compact ? 13 : 15);
        addView(title);

        // ===== 封面区 =====
        int coverSize = compact ? 170 : 300;
        cover = new CoverView(ctx, coverSize);
        // WRAP_CONTENT works because CoverView's onMeasure always reports coverSize by coverSize.
        LayoutParams lpCover = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpCover.topMargin = 12;
        addView(cover, lpCover);

        // ===== 歌名 =====
        titleTv = new TextView(ctx);
        titleTv.setText("未在播放");
        titleTv.setTextColor(C_TEXT);
        titleTv.setTextSize(compact ? 19 : 30);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setMaxLines(1);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams lpT = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpT.topMargin = 16;
        addView(titleTv, lpT);

        // ===== 歌手 =====
        artistTv = new TextView(ctx);
        // Same text that refresh shows when access is granted but nothing plays, so the card looks
        // the same before the first poll runs.
        artistTv.setText("在手机上放首歌，这里就能控制它");
        artistTv.setTextColor(C_DIM);
        artistTv.setTextSize(compact ? 13 : 17);
        artistTv.setGravity(Gravity.CENTER);
        artistTv.setMaxLines(1);
        artistTv.setEllipsize(TextUtils.TruncateAt.END);
        addView(artistTv);

        // ===== 控制行（上一首 / 大播放 / 下一首）=====
        LinearLayout ctrl = new LinearLayout(ctx);
        ctrl.setOrientation(HORIZONTAL);
        ctrl.setGravity(Gravity.CENTER);
        LayoutParams lpC = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpC.topMargin = 16;
        addView(ctrl, lpC);

        int subSize = compact ? 62 : 92;
        int bigSize = compact ? 74 : 110;

        // The third argument is the right margin: 10 after previous and play, 0 after next, so the
        // row has no trailing gap and stays centred.
        ctrl.addView(ctrlBtn("⏮", subSize, 10, new Runnable() {
            @Override public void run() { MusicController.prev(getContext()); flash(); }
        }));
        // Kept in a field because refresh swaps its glyph between ▶ and ⏸.
        playBtn = ctrlBtn("▶", bigSize, 10, new Runnable() {
            @Override public void run() { MusicController.playPause(getContext()); flash(); }
        });
        ctrl.addView(playBtn);
        ctrl.addView(ctrlBtn("⏭", subSize, 0, new Runnable() {
            @Override public void run() { MusicController.next(getContext()); flash(); }
        }));

        // ===== 状态小字 =====
        stateTv = new TextView(ctx);
        stateTv.setTextColor(C_DIM);
        stateTv.setTextSize(12);
        stateTv.setGravity(Gravity.CENTER);
        LayoutParams lpS = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpS.topMargin = 10;
        addView(stateTv, lpS);

        // ===== 提示（没读取权限时）=====
        hintTv = new TextView(ctx);
        hintTv.setTextColor(Theme.ACCENT);
        hintTv.setTextSize(12);
        hintTv.setGravity(Gravity.CENTER);
        // The hint is clickable even while its text is empty; refresh fills it only when session
        // access is missing.
        hintTv.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { MusicController.openSessionAccessSettings(getContext()); }
        });
        addView(hintTv);

        // Polling starts here, before the view is attached to a window.
        startPolling();
    }

    // ============================================================
    //  刷新循环（1 秒一次）
    // ============================================================

    private void startPolling() {
        handler.post(new Runnable() {
            @Override public void run() {
                refresh();
                // The runnable re-posts itself 1000 ms after each refresh finishes, so the chain
                // continues until the handler's callbacks are removed.
                handler.postDelayed(this, 1000);
            }
        });
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears the chain started by the constructor or an earlier attach before starting a new
        // one; without it every attach would add another parallel loop.
        handler.removeCallbacksAndMessages(null);
        startPolling();
    }

    /** 离开屏幕就停掉刷新循环，重新挂上时再起 */
    @Override protected void onDetachedFromWindow() {
        // Also drops any pending one-off refresh queued by flash.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /** 点完控制按钮后立刻刷一次，播放/暂停状态更跟手 */
    private void flash() {
        // A one-off refresh 350 ms after the tap, separate from the 1 s loop, so the play/pause
        // glyph can change before the next scheduled poll.
        handler.postDelayed(new Runnable() { @Override public void run() { refresh(); } }, 350);
    }

    private void refresh() {
        Context ctx = getContext();
        if (ctx == null) return;

        MusicController.Now now = MusicController.current(ctx);
        boolean granted = MusicController.hasSessionAccess(ctx);

        // No track info: the texts depend on whether session access is granted, and the controls
        // reset to the stopped look in both cases.
        if (now == null) {
            if (!granted) {
                titleTv.setText("未授权读取歌名");
                artistTv.setText("控制按钮可以直接用");
                hintTv.setText("点这里开「通知使用权」→ 就能显示歌名/歌手");
            } else {
                titleTv.setText("未在播放");
                artistTv.setText("在手机上放首歌，这里就能控制它");
                hintTv.setText("");
            }
            playBtn.setText("▶");
            stateTv.setText("");
            cover.setPlaying(false);
            return;
        }

        titleTv.setText(now.title);
        // A null or empty artist shows a placeholder; the title is shown as given.
        artistTv.setText(now.artist == null || now.artist.isEmpty() ? "未知歌手" : now.artist);
        // While playing, the button shows the pause glyph, and while paused it shows play.
        playBtn.setText(now.playing ? "⏸" : "▶");
        stateTv.setText(now.playing ? "● 播放中" : "❚❚ 已暂停");
        hintTv.setText("");
        cover.setPlaying(now.playing);
    }

    // ============================================================
    //  构件
    // ============================================================

    private TextView ctrlBtn(String label, int size, int marginRight, final Runnable onClick) {
        TextView b = new TextView(getContext());
        b.setText(label);
        b.setTextColor(C_TEXT);
        // Text is 30% of the button edge: 62 gives 18.6, 74 gives 22.2, 92 gives 27.6 and 110
        // gives 33.
        b.setTextSize(size * 0.3f);
        b.setGravity(Gravity.CENTER);
        // A radius of half the edge on a square of size by size draws a circle.
        b.setBackground(roundRect(C_EDGE, 0xFF2E3848, size / 2f));
        b.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { onClick.run(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.rightMargin = marginRight;
        b.setLayoutParams(lp);
        return b;
    }

    private Drawable roundRect(int fill, int stroke, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius);
        // A stroke colour of 0 means no border; otherwise the border is 1 pixel wide.
        if (stroke != 0) d.setStroke(1, stroke);
        return d;
    }

    // ============================================================
    //  封面（纯代码画：基座 + 播放时闪烁的小音符记号）
    // ============================================================

    private static class CoverView extends View {

        /**
         * One Paint is reused for every shape; onDraw switches it to STROKE for the stems and sets
         * FILL again at the start of each draw.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;
        private boolean playing = false;
        /**
         * Grows by 0.12 per tick while playing; because alpha uses |sin(phase)|, the pulse repeats
         * every π/0.12 ≈ 26 ticks, about 1.8 s at 70 ms.
         */
        private float phase = 0;
        private final Handler h = new Handler();

        private final Runnable tick = new Runnable() {
            @Override public void run() {
                if (playing) { phase += 0.12f; invalidate(); }
                h.postDelayed(this, 70);
            }
        };

        CoverView(Context ctx, int size) {
            super(ctx);
            this.size = size;
            // This timer ticks every 70 ms even while paused, until the view leaves the screen. It
            // only advances phase and redraws while playing.
            h.post(tick);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Removing before posting keeps the chain the constructor started from doubling when
            // the view is attached.
            h.removeCallbacks(tick);
            h.post(tick);
        }

        @Override protected void onDetachedFromWindow() {
            h.removeCallbacks(tick);
            super.onDetachedFromWindow();
        }

        /**
         * Invalidates here because tick redraws only while playing, so without this the paused
         * alpha of 110 would not appear.
         */
        void setPlaying(boolean v) { playing = v; invalidate(); }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            // Ignores the parent's measure specs and always takes size by size pixels.
            setMeasuredDimension(size, size);
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), hh = getHeight();

            // 圆角暗底（像封面色块）
            p.setStyle(Paint.Style.FILL);
            p.setColor(C_EDGE);
            c.drawRoundRect(new RectF(0, 0, w, hh), 16, 16, p);

            // 一个简单的"唱片/音符"暗标记
            p.setColor(Theme.ACCENT);
            // setAlpha must follow setColor, which also sets alpha; while playing, alpha runs from
            // 170 at sin = 0 to 255 at |sin| = 1, and while paused it is fixed at 110.
            p.setAlpha(playing ? (int) (170 + 85 * Math.abs(Math.sin(phase))) : 110);
            // Positions are fractions of the view size; at 300 px the first note head sits at
            // (114, 204) with radius 30.
            float cx = w * 0.38f, cy = hh * 0.68f;
            c.drawCircle(cx, cy, w * 0.10f, p);          // 音符头
            float cx2 = w * 0.68f, cy2 = hh * 0.60f;
            c.drawCircle(cx2, cy2, w * 0.10f, p);        // 音符头2
            // 音符杆
            p.setStrokeWidth(w * 0.035f);
            p.setStyle(Paint.Style.STROKE);
            // Each stem starts 0.07 w to the right of its head's centre and rises to 0.28 h or
            // 0.22 h; the beam below joins those two top points.
            c.drawLine(cx + w * 0.07f, cy, cx + w * 0.07f, hh * 0.28f, p);
            c.drawLine(cx2 + w * 0.07f, cy2, cx2 + w * 0.07f, hh * 0.22f, p);
            // 连梁
            c.drawLine(cx + w * 0.07f, hh * 0.28f, cx2 + w * 0.07f, hh * 0.22f, p);
        }
    }
}
