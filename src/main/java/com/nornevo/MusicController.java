package com.nornevo;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.List;

/** 读当前媒体会话（要通知使用权）+ 发媒体键（不要权限）。 */
public final class MusicController {

    public static final class Now {
        public final String title, artist;
        public final boolean playing;

        Now(String title, String artist, boolean playing) {
            this.title = title;
            this.artist = artist;
            this.playing = playing;
        }
    }

    private MusicController() {}

    private static ComponentName listener(Context c) { return new ComponentName(c, MediaListener.class); }

    /** 没权限或没有会话时返回 null */
    public static Now current(Context c) {
        if (!hasSessionAccess(c)) return null;
        try {
            List<MediaController> list = c.getSystemService(MediaSessionManager.class).getActiveSessions(listener(c));
            if (list == null || list.isEmpty()) return null;
            MediaController mc = list.get(0);
            MediaMetadata md = mc.getMetadata();
            PlaybackState ps = mc.getPlaybackState();
            String title = md == null ? null : md.getString(MediaMetadata.METADATA_KEY_TITLE);
            String artist = md == null ? null : md.getString(MediaMetadata.METADATA_KEY_ARTIST);
            return new Now(title == null ? "未知歌曲" : title, artist,
                    ps != null && ps.getState() == PlaybackState.STATE_PLAYING);
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean hasSessionAccess(Context c) {
        return c.getSystemService(NotificationManager.class).isNotificationListenerAccessGranted(listener(c));
    }

    public static void openSessionAccessSettings(Context c) {
        c.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void playPause(Context c) { key(c, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); }

    public static void prev(Context c) { key(c, KeyEvent.KEYCODE_MEDIA_PREVIOUS); }

    public static void next(Context c) { key(c, KeyEvent.KEYCODE_MEDIA_NEXT); }

    private static void key(Context c, int code) {
        AudioManager am = c.getApplicationContext().getSystemService(AudioManager.class);
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
