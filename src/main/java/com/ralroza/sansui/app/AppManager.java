/*
 * A lazily created singleton keeps the activities that can later be finished by class. Every
 * public method is synchronized on that one instance, so adding and finishing from different
 * threads never walk the list at the same time.
 */
package com.ralroza.sansui.app;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity栈管理: every BaseActivity adds itself in onCreate. Activities are held weakly, and
 * finished or destroyed ones are dropped on each call.
 */
public class AppManager {

    /**
     * Set on the first getAppManager call. That method locks the class, so two first calls cannot
     * build two managers.
     */
    private static AppManager instance;
    private final List<WeakReference<Activity>> activityStack = new ArrayList<>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * 添加Activity到栈
     */
    public synchronized void addActivity(Activity activity) {
        // Pruning on every add keeps references to dead activities from piling up.
        removeGone();
        activityStack.add(new WeakReference<>(activity));
    }

    /**
     * 结束指定类名的Activity: finishes every kept activity of exactly that class.
     */
    public synchronized void finishActivity(Class<?> cls) {
        removeGone();
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next().get();
            if (activity != null && activity.getClass().equals(cls)) {
                // The entry is removed through the iterator before finish(), which avoids a
                // ConcurrentModificationException.
                iterator.remove();
                activity.finish();
            }
        }
    }

    private void removeGone() {
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next().get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                iterator.remove();
            }
        }
    }
}
