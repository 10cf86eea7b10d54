/*
 * Counts started activities app-wide and hides the floating music player when the count falls to
 * zero, showing it again when the next activity starts after that. The flag keeps show and hide
 * paired, so the first launch, which was never hidden, does not call showToBackground.
 */
package com.valmevan.lestorage.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valmevan.lestorage.repository.audioPlayer.music.FloatMusicPlayer;

/**
 * Tells the floating music player when the app goes to the background (no activity started) and
 * when it comes back. A configuration change (e.g. rotation) is not a trip to the background.
 */
public class ForegroundObserver implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    /**
     * Started minus stopped activities; during a transition more than one can be started at once.
     */
    private int startedCount = 0;
    private boolean isBackground = false;

    private ForegroundObserver(Application application) {
        this.application = application;
    }

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new ForegroundObserver(application));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1 && isBackground) {
            isBackground = false;
            FloatMusicPlayer.getInstance(application).showToBackground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        // A rotating activity stops with the count at zero, but its recreated copy starts right
        // after, so hiding is skipped and isBackground stays false.
        if (startedCount == 0 && !activity.isChangingConfigurations()) {
            isBackground = true;
            FloatMusicPlayer.getInstance(application).hideToBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
