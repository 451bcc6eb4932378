/*
 * Holds one process-wide connection state with a detail line, car name and virtual display id, and
 * forwards state changes to a single observer. Writers call setState, which normalises the detail,
 * logs the change and posts the state, title and detail to the main thread. setObserver
 * immediately posts the current state to a newly set observer. title, color, isBusy and isActive
 * derive display text, colour and flags from the current state.
 */
package com.nornevo;

import android.os.Handler;
import android.os.Looper;

/**
 * ============================================================
 *  进程内的"连接状态机"（单例，线程安全的读写靠 volatile）。
 *
 *  观察者回调统一投递到主线程。
 * ============================================================
 */
public final class Session {

    // ========================================================
    //  状态枚举
    // ========================================================

    public enum State {
        IDLE,        // 未连接
        CONNECTING,  // 连接中
        CONNECTED,   // 已连接，但还没出流
        STREAMING,   // 正在投屏
        ERROR;       // 出错
    }

    // ========================================================
    //  观察者
    // ========================================================

    public interface Observer {
        /** 状态变了。detail 是一行给人看的小字，可能为空。 */
        void onSessionChanged(State state, String title, String detail);
    }

    // ========================================================
    //  单例
    // ========================================================

    private static final Session INSTANCE = new Session();

    public static Session get() { return INSTANCE; }

    private Session() {}

    private volatile State state = State.IDLE;
    private volatile String detail = "";
    private volatile String carName = "";
    /**
     * Holds one observer; setting another replaces it, and null stops notifications.
     */
    private volatile Observer observer;

    /** 车机名字 */
    public String carName() { return carName; }

    /** 虚拟屏的 displayId（-1 = 还没有） */
    private volatile int canvasDisplayId = -1;
    public int canvasDisplayId() { return canvasDisplayId; }

    // ========================================================
    //  读
    // ========================================================

    public State state() { return state; }
    public String detail() { return detail; }

    // ========================================================
    //  观察者
    // ========================================================

    public void setObserver(Observer o) {
        observer = o;
        // Lets a newly set observer show the current state without waiting for the next setState.
        if (o != null) notifyObserver(o, state, title(), detail);  // 立刻同步一次当前状态
    }

    /** 在主线程上通知观察者 */
    private static void notifyObserver(final Observer o, final State s, final String title, final String detail) {
        // Each call posts to the main looper; values are passed in as parameters, so a callback
        // that runs later shows the state from when it was posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { o.onSessionChanged(s, title, detail); }
        });
    }

    // ========================================================
    //  写
    // ========================================================

    public synchronized void setState(State s, String d) {
        // synchronized serialises writers, while readers rely on the volatile fields.
        state = s;
        // A null detail becomes "", so the log and the observer never receive null.
        detail = d == null ? "" : d;
        // For example, setState(ERROR, "超时") logs "状态 → 连接出错（超时）".
        AppLog.i("状态 → " + title() + (detail.isEmpty() ? "" : "（" + detail + "）"));
        // A local copy, so a concurrent setObserver(null) between the check and the call cannot
        // cause a null dereference.
        Observer o = observer;
        if (o != null) notifyObserver(o, s, title(), detail);
    }

    /** 记下车机名字 */
    public void setCarName(String name) {
        // Null is stored as "".
        carName = name == null ? "" : name;
    }

    /** 记下虚拟屏的 displayId */
    public void setCanvasDisplayId(int id) {
        canvasDisplayId = id;
    }

    // ========================================================
    //  显示辅助
    // ========================================================

    /** 状态标题 */
    public String title() {
        // IDLE and any unlisted value share the default branch.
        switch (state) {
            case CONNECTING: return "正在连接";
            case CONNECTED:  return "已连接车机";
            case STREAMING:  return "正在投屏";
            case ERROR:      return "连接出错";
            case IDLE:
            default:         return "未连接";
        }
    }

    /** 状态颜色（ARGB）：未连=灰；连接中=琥珀；已连/投屏=绿；错误=红 */
    public int color() {
        // CONNECTED and STREAMING share the same colour.
        switch (state) {
            case CONNECTING: return Theme.BUSY;   // 琥珀
            case CONNECTED:  return Theme.OK;   // 绿（已连上、还没出流）
            case STREAMING:  return Theme.OK;   // 绿
            case ERROR:      return Theme.ERR;   // 红（出错）
            case IDLE:
            default:         return Theme.IDLE;   // 灰
        }
    }

    /** 是否正在连接 */
    public boolean isBusy() { return state == State.CONNECTING; }

    /** 是否已连接或在投屏 */
    public boolean isActive() {
        return state == State.CONNECTED || state == State.STREAMING;
    }
}
