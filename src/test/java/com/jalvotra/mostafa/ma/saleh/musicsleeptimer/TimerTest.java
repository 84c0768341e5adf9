/*
 * Drives the countdown between MainActivity and WorkerService end to end. A test writes a total
 * into MainActivity's preferences, launches it, presses start and hands the captured start intent
 * to the one service Host.service built and bound, so screen and service share an instance. Time
 * moves only through Host.idle, one tick per idled second. Assertions read the countdown text, the
 * wave view, the foreground notification and the media keys sent through AudioManager. Expiry
 * shows a second after zero: at 00:00 the service is still running, and one second later it has
 * paused playing music and stopped itself.
 */
package com.jalvotra.mostafa.ma.saleh.musicsleeptimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.activities.MainActivity;
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions.LongKt;
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.services.WorkerService;
import com.yangp.ypwaveview.YPWaveView;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Jobs 3 to 6: the countdown that MainActivity starts in WorkerService and follows. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * The single service under test. startTimer hands it start intents, and tests destroy it by
     * hand to end the screen's binding.
     */
    private ServiceController<WorkerService> service;
    /**
     * Controller of the latest launch by startTimer, kept so a test can pause and stop that
     * screen.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void bindService() {
        service = Host.service();
    }

    /** Launches MainActivity with the wheels at the given total and presses play. */
    private MainActivity startTimer(long seconds) {
        // Writes the total into the file MainActivity.getPreferences uses, so the wheels open at
        // that value.
        Host.app().getSharedPreferences("activities.MainActivity", 0).edit().putLong("SavedTimerDurationKey", seconds).commit();
        screen = Host.launch(MainActivity.class, null);
        shadowOf(Host.app()).clearStartedServices(); // binds are listed there too
        screen.get().findViewById(R.id.startStopButton).performClick();
        // The click only records a start request, and Robolectric runs no started service by
        // itself. The test checks that the extra carries the total, then delivers the intent
        // itself.
        Intent start = shadowOf(Host.app()).getNextStartedService();
        assertEquals(seconds, start.getLongExtra("TimerExtra", -1));
        service.withIntent(start).startCommand(0, 1);
        return screen.get();
    }

    private static String timeText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.countDownTextView)).getText().toString();
    }

    /**
     * Wheels and countdown are exclusive. With wheels the countdown layout is hidden and the
     * button reads start; otherwise the reverse.
     */
    private static void assertShowsWheels(MainActivity main, boolean wheels) {
        assertEquals(wheels, main.findViewById(R.id.pickersLayout).getVisibility() == View.VISIBLE);
        assertEquals(wheels, main.findViewById(R.id.countDownLayout).getVisibility() != View.VISIBLE);
        assertEquals(main.getString(wheels ? R.string.action_start : R.string.action_stop),
                main.findViewById(R.id.startStopButton).getContentDescription());
    }

    @Test
    public void countdownTicksOnScreenAndInTheNotification() {
        MainActivity main = startTimer(65);
        assertShowsWheels(main, false);
        // 65 seconds shows as minutes and seconds, 01:05.
        assertEquals("01:05", timeText(main));
        Notification first = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Sleep Timer", shadowOf(first).getContentTitle());
        assertEquals("01:05", shadowOf(first).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

        Host.idle(2000);
        // Two seconds of idling give two ticks: 65 - 2 = 63, shown as 01:03.
        assertEquals("01:03", timeText(main));
        YPWaveView wave = main.findViewById(R.id.progressBar);
        // The wave counts milliseconds: max 65 × 1000 = 65000, and progress is within 1000 of 63 ×
        // 1000.
        assertEquals(65000, wave.getMax());
        assertEquals(63000, wave.getProgress(), 1000); // animating towards the time left
        // The notification with id 1 is replaced on each tick, not only when the service starts.
        Notification now = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("01:03", shadowOf(now).getContentText());
    }

    @Test
    public void startingAgainKeepsOneTickASecond() {
        MainActivity main = startTimer(65);
        Host.idle(1000);
        // A second start command mid-countdown must not add a second ticker. After 1 + 2 seconds
        // the text is 01:03, as with one tick a second.
        service.startCommand(0, 2);
        Host.idle(2000);
        assertEquals("01:03", timeText(main));
    }

    @Test
    public void stopButtonStopsTheServiceAndBringsTheWheelsBack() {
        MainActivity main = startTimer(65);
        Host.idle(1000);
        main.findViewById(R.id.startStopButton).performClick();
        assertEquals(WorkerService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        // The stop click only records a stop request, so the test destroys the service itself
        // before checking that the wheels are back.
        service.destroy();
        assertShowsWheels(main, true);
    }

    @Test
    public void expiryPausesPlayingMusicThenStops() {
        AudioManager audio = Host.app().getSystemService(AudioManager.class);
        // Music is reported as playing, so expiry is expected to send a pause key.
        shadowOf(audio).setIsMusicActive(true);
        MainActivity main = startTimer(2);
        Host.idle(2000);
        // After 2 seconds the text reaches 00:00, but the service has neither stopped nor sent a
        // key yet.
        assertEquals("00:00", timeText(main));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(audio).getDispatchedMediaKeyEvents().isEmpty());

        Host.idle(1000);
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        // One second later it has sent a PLAY_PAUSE down and up pair and stopped itself.
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(1).getKeyCode());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertShowsWheels(main, true);
    }

    @Test
    public void expirySendsNoKeyWhenNothingPlays() {
        // A zero total with no music playing: after one second the service stops itself and sends
        // no key.
        startTimer(0);
        Host.idle(1000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(Host.app().getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents().isEmpty());
    }

    @Test
    public void startWithoutATimerStopsTheService() {
        // An intent without the timer extra makes the service stop itself at once.
        WorkerService bare = Robolectric.buildService(WorkerService.class, new Intent()).create().startCommand(0, 1).get();
        assertTrue(shadowOf(bare).isStoppedBySelf());
    }

    @Test
    public void comingBackShowsTheRunningTimerAtOnce() {
        startTimer(65);
        Host.idle(3000);
        screen.pause().stop();
        MainActivity back = Host.launch(MainActivity.class, null).get();
        assertShowsWheels(back, false);
        // After 3 seconds (65 - 3 = 62, shown as 01:02) a new MainActivity shows the running
        // countdown within launch's 100 ms, and the next second gives 01:01.
        assertEquals("01:02", timeText(back));
        Host.idle(1000);
        assertEquals("01:01", timeText(back));
    }

    @Test
    public void readableTimeShowsHoursOnlyWhenThereAreSome() {
        // 125 s gives 02:05; 3725 s is 1 h 2 min 5 s, so 01:02:05; 1999 ms rounds down to 1 s, so
        // 00:01.
        assertEquals("02:05", LongKt.toReadableTime(125L, TimeUnit.SECONDS));
        assertEquals("01:02:05", LongKt.toReadableTime(3725L, TimeUnit.SECONDS));
        assertEquals("00:01", LongKt.toReadableTime(1999L, TimeUnit.MILLISECONDS));
    }
}
