/*
 * Robolectric tests of the screens around the timer, driven through Host: the splash hand-off, the
 * wheels saving their total, the rating prompt, the battery exemption request and the settings
 * screen. Each test first builds and binds a WorkerService and pauses frames, so screen time moves
 * only through Host.idle and Host.launch. Launches within one test share the app's preferences. A
 * later launchMain therefore sees what an earlier one wrote, and the rating prompt and the
 * restored wheels rely on that.
 */
package com.jalvotra.mostafa.ma.saleh.musicsleeptimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.activities.MainActivity;
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.activities.PreferencesActivity;
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.activities.SplashActivity;
import com.super_rabbit.wheel_picker.WheelPicker;
import com.yangp.ypwaveview.YPWaveView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * MainActivity.getPreferences names its file after the activity's local class name,
     * activities.MainActivity. TimerTest writes the wheel total in seconds straight into that same
     * file under this key.
     */
    private static final String KEY = "SavedTimerDurationKey";

    @Before
    public void bindService() {
        // Runs before every test, so any MainActivity launched later binds to a live service
        // instead of getting a null binder.
        Host.service();
    }

    private MainActivity launchMain() {
        return Host.launch(MainActivity.class, null).get();
    }

    /**
     * Returns the first view whose text contains the given string, matched without regard to case,
     * or null when none does.
     */
    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** An activity of the system's that takes the battery exemption request, as on a device. */
    private static Intent offerBatteryRequest() throws Exception {
        ComponentName system = new ComponentName("com.android.settings", "RequestIgnoreBatteryOptimizations");
        IntentFilter filter = new IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        // Robolectric's package manager resolves nothing for the exemption request by default.
        // Registering an activity with a matching filter (the action, the default category and the
        // package scheme) makes it resolvable.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(system);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(system, filter);
        // The returned intent is never started; tests only compare its action and package URI with
        // what the app starts.
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + Host.app().getPackageName()));
    }

    @Test
    public void splashFillsOverTwoSecondsThenOpensMain() {
        SplashActivity splash = Host.launch(SplashActivity.class, null).get();
        YPWaveView wave = splash.findViewById(R.id.progressBar);
        // Launch idles 100 ms, so this brings the total to 1000 ms. The wave is part filled and
        // the splash is still open.
        Host.idle(900);
        assertTrue(wave.getProgress() > 0 && wave.getProgress() < 100);
        assertFalse(splash.isFinishing());
        // At 2000 ms in all, the splash has finished and asked for MainActivity with a fade in and
        // fade out.
        Host.idle(1000);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.anim.fade_in, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out, shadowOf(splash).getPendingTransitionExitAnimationResourceId());
        // The fill goes on animating after finish(); at 3000 ms it stands full at 100.
        Host.idle(1000);
        assertEquals(100, wave.getProgress());
    }

    @Test
    public void wheelsTickSaveTheTotalAndComeBack() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every created player reports a 30 ms length with no preparation delay, and the create
        // listener collects each player's shadow in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = launchMain();
        WheelPicker hours = main.findViewById(R.id.hoursNumberPicker);
        WheelPicker minutes = main.findViewById(R.id.minutesNumberPicker);
        WheelPicker seconds = main.findViewById(R.id.secondsNumberPicker);
        SharedPreferences prefs = main.getPreferences(0);
        // With nothing saved yet, the seconds wheel opens at 30 and that total is written at once.
        assertEquals(30, seconds.getCurrentItem());
        assertEquals(30, prefs.getLong(KEY, -1));

        // Worked total: hours up 1 gives 1, minutes up 2 gives 2, seconds down 27 from 30 gives 3,
        // so 3600 + 120 + 3 = 3723.
        Host.drag(hours, 1);
        Host.drag(minutes, 2);
        Host.drag(seconds, -27);
        assertEquals(3723, prefs.getLong(KEY, -1));
        // 1 + 2 + 27 = 30 value changes, one new player each. The last is still started because no
        // time has passed since its start.
        assertEquals(30, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(29).getState());

        // A fresh launch reads 3723 back and splits it into 1 hour, 2 minutes and 3 seconds.
        main = launchMain();
        assertEquals(1, ((WheelPicker) main.findViewById(R.id.hoursNumberPicker)).getCurrentItem());
        assertEquals(2, ((WheelPicker) main.findViewById(R.id.minutesNumberPicker)).getCurrentItem());
        assertEquals(3, ((WheelPicker) main.findViewById(R.id.secondsNumberPicker)).getCurrentItem());
    }

    @Test
    public void ratingPromptComesOnTheSecondLaunchAndSureOpensTheStore() {
        launchMain();
        // The first launch shows no prompt; the second launch in the same test shows it.
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity main = launchMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        TextView title = (TextView) withText(root, main.getString(R.string.rating_title));
        assertEquals(main.getColor(R.color.colorContent), title.getCurrentTextColor());

        // "Sure" dismisses the dialog and opens the store's details page for this package.
        withText(root, "Sure").performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), store.getData());
        // Launches 3 to 8 leave the same dialog object as the latest, so the prompt does not come
        // back after the store was opened.
        for (int launch = 3; launch <= 8; launch++) {
            launchMain();
            assertSame(dialog, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void startAsksForTheBatteryExemptionOnlyWhenNotExempt() throws Exception {
        // While nothing can take the request, launching MainActivity starts no activity.
        assertNull(shadowOf(launchMain()).getNextStartedActivity());

        Intent request = offerBatteryRequest();
        // Once the request resolves, a launch starts it with the same action and package URI.
        Intent asked = shadowOf(launchMain()).getNextStartedActivity();
        assertEquals(request.getAction(), asked.getAction());
        assertEquals(request.getData(), asked.getData());

        // Once the package is exempt, no request is started even though it would resolve.
        shadowOf(Host.app().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(Host.app().getPackageName(), true);
        assertNull(shadowOf(launchMain()).getNextStartedActivity());
    }

    @Test
    public void settingsOpenFromTheMenuWithFeedbackAndVersion() {
        MainActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(R.anim.slide_in_left, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.scale_out, shadowOf(main).getPendingTransitionExitAnimationResourceId());

        // The menu's own intent launches the settings screen, so the screen gets exactly what
        // MainActivity sent.
        PreferencesActivity settings = Host.launch(PreferencesActivity.class, open).get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().getFragments().get(0);
        // Preference order on the screen: 0 is the battery switch, 1 is feedback and 2 is the
        // version. The summary is the version name followed by the version code in parentheses.
        Preference version = fragment.getPreferenceScreen().getPreference(2);
        assertEquals("App version", version.getTitle());
        assertEquals("1.1.1 (3)", version.getSummary());

        // Feedback sends a chooser that wraps a mailto SENDTO intent; the wrapped mail intent is
        // read back from EXTRA_INTENT.
        fragment.getPreferenceScreen().getPreference(1).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@sleeptimer.example", mail.getDataString());
        assertEquals("Music Sleep Timer Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void batterySwitchAsksThenLocksOnceExempt() throws Exception {
        Intent request = offerBatteryRequest();
        ActivityController<PreferencesActivity> controller = Host.launch(PreferencesActivity.class, null);
        PreferencesActivity settings = controller.get();
        SwitchPreferenceCompat battery = (SwitchPreferenceCompat) ((PreferenceFragmentCompat)
                settings.getSupportFragmentManager().getFragments().get(0)).getPreferenceScreen().getPreference(0);
        // The package is not exempt yet, so the switch is off and enabled, and clicking it starts
        // the request.
        assertFalse(battery.isChecked());
        assertTrue(battery.isEnabled());

        battery.performClick();
        assertEquals(request.getData(), shadowOf(settings).getNextStartedActivity().getData());

        shadowOf(settings.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(settings.getPackageName(), true);
        // The exemption is only read again on resume. After pause and resume the switch is on and
        // disabled, so it can no longer be clicked.
        controller.pause().resume();
        assertTrue(battery.isChecked());
        assertFalse(battery.isEnabled());
    }
}
