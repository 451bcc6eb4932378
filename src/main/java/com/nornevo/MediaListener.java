package com.nornevo;

import android.service.notification.NotificationListenerService;

/** 通知使用权的载体：系统按它授权后，MusicController 才能读到正在播放的媒体会话。 */
public class MediaListener extends NotificationListenerService {

    @Override public void onListenerConnected() { AppLog.i("通知使用权已生效"); }
}
