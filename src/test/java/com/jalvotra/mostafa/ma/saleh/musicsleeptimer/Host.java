package com.jalvotra.mostafa.ma.saleh.musicsleeptimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.services.WorkerService;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

/** The Robolectric host's part: the frame clock, the binding to WorkerService, a user's drag. */
final class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Frames run only as the clock moves, and bindService reaches this service, as on a device
     * where it runs (Robolectric otherwise connects every bind with a null binder).
     */
    static ServiceController<WorkerService> service() {
        ShadowChoreographer.setPaused(true);
        ServiceController<WorkerService> service = Robolectric.buildService(WorkerService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), WorkerService.class), service.get().onBind(null));
        return service;
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(100);
        return controller;
    }

    static void idle(long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Drags the wheel up by the given number of rows (down when negative). */
    static void drag(View wheel, int rows) {
        long now = SystemClock.uptimeMillis();
        float y = wheel.getHeight() / 2f, to = y - rows * wheel.getHeight() / 3f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, to, 0));
    }
}
