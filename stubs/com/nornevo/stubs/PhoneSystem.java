package com.nornevo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;

import com.nornevo.MediaListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 替身：手机系统（跑在 Robolectric 上）。给或拒运行时权限和通知使用权，替应用起停它的服务，
 * 通讯录（com.android.contacts），一个音乐 App（媒体会话，听应用发来的媒体键），一个定位点；
 * pump 让主线程和时钟走起来，同时让车机替身应答热点和服务发现。
 * 输入：-Dcontacts=名字:号码,…  -Dsongs=歌名/歌手,…  -Dfix=纬度,经度
 */
public class PhoneSystem {

    public final Application app = RuntimeEnvironment.getApplication();
    public Car car;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final String[] songs = System.getProperty("songs", "晴天/周杰伦,七里香/周杰伦,夜曲/周杰伦").split(",");
    private final MediaController music;
    private int song, keysSeen;
    private boolean playing = true;

    public PhoneSystem() {
        shadowOf(app.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(new ComponentName(app, MediaListener.class), true);
        Contacts.rows = new ArrayList<>();
        for (String c : System.getProperty("contacts", "王芳:138 0013 8000,李雷:+86 139-1234-5678,Anna:#31#10086").split(",")) {
            if (c.contains(":")) Contacts.rows.add(c.split(":", 2));
        }
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        music = new MediaController(app, new MediaSession(app, "music").getSessionToken());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(music);
        showSong();
        String[] fix = System.getProperty("fix", "39.9087,116.3975").split(",");
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(Double.parseDouble(fix[0]));
        loc.setLongitude(Double.parseDouble(fix[1]));
        loc.setBearing(45);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
    }

    /** 给权限（全名或 android.permission. 后的短名），deny 里列出的除外；deny 含 NOTIFICATION_LISTENER 时收回通知使用权 */
    public void grant(String deny, String... names) {
        for (String n : names) {
            String shortName = n.substring(n.lastIndexOf('.') + 1);
            if (!deny.contains(shortName)) shadowOf(app).grantPermissions("android.permission." + shortName);
        }
        if (deny.contains("NOTIFICATION_LISTENER")) {
            shadowOf(app.getSystemService(NotificationManager.class))
                    .setNotificationListenerAccessGranted(new ComponentName(app, MediaListener.class), false);
        }
    }

    /** 系统这一拍要做的事：起停服务、音乐 App 处理媒体键、车机应答网络请求 */
    @SuppressWarnings("unchecked")
    public void tick() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            services.add(Robolectric.buildService(cls, i).create().startCommand(0, 1));
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
                if (s.get().getClass().getName().equals(i.getComponent().getClassName())) {
                    s.destroy();
                    services.remove(s);
                }
            }
        }
        List<KeyEvent> keys = shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
        for (; keysSeen < keys.size(); keysSeen++) {
            KeyEvent k = keys.get(keysSeen);
            if (k.getAction() != KeyEvent.ACTION_UP) continue;
            if (k.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) playing = !playing;
            if (k.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) song = (song + 1) % songs.length;
            if (k.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) song = (song + songs.length - 1) % songs.length;
            showSong();
        }
        if (car != null) car.tick(app);
    }

    private void showSong() {
        String[] s = songs[song].split("/", 2);
        shadowOf(music).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, s[0])
                .putString(MediaMetadata.METADATA_KEY_ARTIST, s.length > 1 ? s[1] : "")
                .build());
        shadowOf(music).setPlaybackState(new PlaybackState.Builder()
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0, 1).build());
    }

    /** 让主线程跑 ms 毫秒（时钟一起走），直到 until 成立；返回它是否成立 */
    public boolean pump(long ms, Callable<Boolean> until) throws Exception {
        long end = System.nanoTime() + ms * 1_000_000;
        while (System.nanoTime() < end) {
            tick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (until != null && until.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** 替身：通讯录。按查询要的列（名字 / 号码）给出输入里的联系人 */
    public static class Contacts extends ContentProvider {
        public static List<String[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        /**
         * The query ignores the uri, selection, arguments and sort order and always returns every
         * stored contact, putting the number in a NUMBER column and the name in every other
         * requested column; the real contacts provider filters rows by the selection and fills
         * each column with its own data.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] r : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? r[1] : r[0];
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * getType always gives null, and insert, delete and update store nothing, returning null
         * or 0, unlike the real contacts provider, which reports MIME types and writes rows.
         */
        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
