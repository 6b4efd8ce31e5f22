package com.sylator.main;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app: holds the screens' listeners by type, so that the SIP service can reach them, and the
 * wake lock that keeps the CPU running during a call.
 */
public class Application extends android.app.Application {

    private static Application instance;
    private final Map<Class<?>, List<Object>> uiListeners = new HashMap<>();
    private PowerManager.WakeLock cpuLock;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public synchronized <T> void addUIListener(Class<T> type, T listener) {
        List<Object> listeners = uiListeners.computeIfAbsent(type, k -> new ArrayList<>());
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized <T> void removeUIListener(Class<T> type, T listener) {
        List<Object> listeners = uiListeners.get(type);
        if (listeners != null) listeners.remove(listener);
    }

    /** A copy, so that a listener may remove itself while it is told. */
    public synchronized <T> List<T> getUIListeners(Class<T> type) {
        List<T> copy = new ArrayList<>();
        for (Object listener : uiListeners.getOrDefault(type, new ArrayList<>())) copy.add(type.cast(listener));
        return copy;
    }

    /** Holds a partial wake lock while keep is true, and releases it when false. */
    public synchronized void keepCpuRun(boolean keep) {
        if (cpuLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sylator:call");
            cpuLock.setReferenceCounted(false);
        }
        if (keep) {
            cpuLock.acquire();
        } else if (cpuLock.isHeld()) {
            cpuLock.release();
        }
    }
}
