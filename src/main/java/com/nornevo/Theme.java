package com.nornevo;

import android.graphics.Color;

/**
 * Design tokens — the single palette for the UI (dark, blue accent), plus spacing and radii.
 */
public final class Theme {

    /** Base surface. */
    public static final int BG          = 0xFF0E1116;

    /** Primary surface (content cards). */
    public static final int CARD        = 0xFF171B22;

    /** Raised surface (buttons). */
    public static final int CARD_2      = 0xFF1F242C;

    /** Primary text. */
    public static final int TEXT        = 0xFFECEDEF;
    /** Labels and secondary text. */
    public static final int TEXT_DIM    = 0xFF9AA0A8;
    /** Tertiary text. */
    public static final int TEXT_FAINT  = 0xFF6B7280;
    /** Interaction accent. */
    public static final int ACCENT      = 0xFF3B82F6;

    /** Connected / ready. */
    public static final int OK          = 0xFF22C55E;
    /** In progress / busy. */
    public static final int BUSY        = 0xFFF59E0B;
    /**
     * Error or failure state.
     */
    public static final int ERR         = 0xFFEF4444; // error

    // ---- spacing & radii ----

    /** Content padding. */
    public static final int PAD  = 20;

    /** Surface corner radius. */
    public static final int RADIUS = 16;

    public static final int BTN_H = 58;

    /**
     * Button corner radius, a little tighter than the RADIUS used for surfaces.
     */
    public static final int BTN_RADIUS = 14;

    /**
     * Spacing between neighbouring elements.
     */
    public static final int GAP = 12;

    /** Idle. */
    public static final int IDLE = 0xFF4B5563;

    private Theme() {}

    /** Scales the RGB channels of an ARGB color, keeping alpha: factor > 1 lightens, < 1 darkens. */
    public static int shift(int argb, float factor) {
        // Alpha is carried over unchanged.
        int a = Color.alpha(argb);
        // The cast truncates, then the value is clamped. Example: 200 × 1.5 = 300 becomes 255, and
        // 101 × 0.5 = 50.5 becomes 50.
        int r = clamp((int) (Color.red(argb) * factor));
        int g = clamp((int) (Color.green(argb) * factor));
        int b = clamp((int) (Color.blue(argb) * factor));
        return Color.argb(a, r, g, b);
    }

    /**
     * A zero or negative factor drives every channel to 0, giving black with the original alpha.
     */
    private static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
}
