/*
 * Robolectric tests run MockHome as a launched activity and MockHomeReceiver through real
 * broadcasts. Each test writes the stored preference state and may install fake home activities or
 * fake running tasks. It then launches MockHome and checks three things: whether the activity
 * finished, which starts the shadow application recorded, and which broadcasts went out. setUp
 * resets the two static fields MockHome keeps across launches, because static state survives from
 * one test to the next in the same JVM.
 */
package com.telmerex.flocker.home;

import static com.telmerex.flocker.home.Constant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of MockHome and MockHomeReceiver as the manifest joins them; the tests play the lockscreen app and the
 * other launchers.
 */
@RunWith(RobolectricTestRunner.class)
public class MockHomeTest
{
    private static final ComponentName SELF = new ComponentName(MOCK_HOME_PACKAGE_NAME, MockHome.class.getName());
    private static final ComponentName LAUNCHER = new ComponentName("com.example.launcher", "com.example.Launcher");
    private static final String LOCKED = "com.brilezo.lock.start.locked";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The count picks a broadcast or a direct lockscreen start: ten launches broadcast and the
        // eleventh starts directly, so a test that sets it to 10 skips the broadcast phase.
        MockHome.lockscreenStartCount = 0;
        // The field is private, so reflection clears it; left true, a later test would see no
        // LOCKED broadcast.
        ReflectionHelpers.setStaticField(MockHome.class, "lockedBroadcastSent", false);
    }

    /**
     * Idles the main looper after create so posted work and ordered-broadcast results run before
     * the finishing state is read.
     */
    private boolean home(Intent intent)
    {
        MockHome home = Robolectric.buildActivity(MockHome.class, intent).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home.isFinishing();
    }

    private boolean home()
    {
        return home(MockHome.createHomeIntent());
    }

    /**
     * The MAIN/HOME filter makes home-intent queries return this fake activity, which is how a
     * launcher becomes available to forward to.
     */
    private void install(ComponentName home)
    {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    /**
     * Always marks the system ready, so tests using this helper never reach the not-ready branch.
     */
    private void state(boolean on, boolean selfFinished)
    {
        prefs.edit().putBoolean(KEY_PREF_SYSTEM_READY, true).putBoolean(KEY_PREF_LOCKSCREEN_ON, on)
                .putBoolean(KEY_PREF_LOCKSCREEN_SELF_FINISHED, selfFinished).commit();
    }

    /** Plays the lockscreen app: answers the ordered broadcast before MockHomeReceiver does. */
    private void lockscreenAnswers(String action, final int code)
    {
        IntentFilter filter = new IntentFilter(action);
        // With the highest priority, this receiver sets the result code first in the ordered
        // broadcast, and later receivers see that code.
        filter.setPriority(1000);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                setResultCode(code);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    private ComponentName started()
    {
        // Pops the oldest recorded start, so repeated calls walk the starts in order; null means
        // nothing more was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return null == intent ? null : intent.getComponent();
    }

    private void assertLockscreenStarted(String pkg, String reason)
    {
        // Also consumes a recorded start, so the lockscreen must be the next start expected.
        Intent lockscreen = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(pkg, "com.telmerex.flocker.lockscreen.LockscreenActivity"),
                lockscreen.getComponent());
        assertEquals(reason, lockscreen.getStringExtra(EXTRA_REASON_TO_START_LOCKSCREEN));
    }

    private int sent(String action)
    {
        int count = 0;
        // Counts every broadcast since the test began, ordered ones included.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private void previousTask(ComponentName top)
    {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        // MockHome is the top task and top the one below it, so top plays whatever ran before home
        // was pressed.
        for (ComponentName name : new ComponentName[] { SELF, top })
        {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = name;
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    private void send(Intent intent)
    {
        app.sendBroadcast(intent);
        // Idling lets the registered receiver handle the broadcast before the asserts read
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doNotLaunchHomeFinishesAndStartsNothing()
    {
        install(LAUNCHER);
        // With this extra the activity finishes without starting anything or broadcasting, even
        // though a launcher is installed.
        assertTrue(home(MockHome.createHomeIntent().putExtra("extra_do_not_launch_home", true)));
        assertNull(started());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void systemNotReadyForwardsToLauncherOrStartsStoredLockscreen()
    {
        install(LAUNCHER);
        // Nothing is stored yet, so the system counts as not ready and MockHome forwards to the
        // only installed launcher.
        assertTrue(home());
        assertEquals(LAUNCHER, started());

        prefs.edit().putString(KEY_PREF_LOCKSCREEN_PACKAGE_NAME, "com.example.lock").commit();
        // With a lockscreen package stored and the broadcast phase skipped, the lockscreen
        // activity in that stored package starts instead.
        MockHome.lockscreenStartCount = 10;
        assertTrue(home());
        assertLockscreenStarted("com.example.lock", "FLocker.MockHome0");
    }

    @Test
    public void lockscreenOnSendsLockedBroadcastOncePerProcess()
    {
        state(true, true);
        assertTrue(home());
        // The second launch sends no LOCKED broadcast because the static flag stays set.
        assertTrue(home());
        assertEquals(1, sent(LOCKED));
        assertNull(started());
    }

    @Test
    public void selfFinishedForwardsUnlessLauncherIsPreviousTask()
    {
        state(false, true);
        install(LAUNCHER);
        // A previous task belonging to this package counts as home already shown, so nothing is
        // started.
        previousTask(SELF);
        assertTrue(home());
        assertNull(started());

        // A previous task from an ordinary app makes MockHome forward to the launcher.
        previousTask(new ComponentName("com.example.app", "com.example.Main"));
        assertTrue(home());
        assertEquals(LAUNCHER, started());
    }

    @Test
    public void previousHomeCountsOnlyForAndroidLauncherOrThisPackage()
    {
        ComponentName androidLauncher = new ComponentName("com.android.launcher", "com.android.Launcher");
        install(androidLauncher);
        install(LAUNCHER);
        // Called by hand after installing, so MockHomeApp's static set holds both fake launchers.
        app.onCreate();
        state(false, true);

        // A com.android.launcher activity counts as the previous home, so nothing starts.
        previousTask(androidLauncher);
        home();
        assertNull(started());

        // A launcher from any other package does not count, so a start is recorded.
        previousTask(LAUNCHER);
        home();
        assertNotNull(started());
    }

    @Test
    public void notSelfFinishedStartsLockscreenAgain()
    {
        state(false, false);
        // Self-finished false means the lockscreen is started again, and the count of 10 makes
        // that start direct.
        MockHome.lockscreenStartCount = 10;
        assertTrue(home());
        assertLockscreenStarted("com.brilezo.lock", "FLocker.MockHome2");
    }

    @Test
    public void lockscreenIsBroadcastTenTimesThenStartedDirectly()
    {
        state(false, false);
        lockscreenAnswers(ACTION_START_LOCKSCREEN, Activity.RESULT_OK);
        // No launcher is installed, so the ten broadcast launches record no start; the first
        // recorded start is the eleventh launch's direct lockscreen start.
        for (int i = 0; i < 11; i++)
        {
            home();
        }
        assertEquals(10, sent(ACTION_START_LOCKSCREEN));
        assertLockscreenStarted("com.brilezo.lock", "FLocker.MockHome2");
    }

    @Test
    public void missingLockscreenActivityForwardsToLauncher()
    {
        state(false, false);
        install(LAUNCHER);
        // Starts of activities that do not resolve now fail, so the lockscreen start fails and
        // MockHome falls back to the launcher.
        shadowOf(app).checkActivities(true);
        MockHome.lockscreenStartCount = 10;
        home();
        assertEquals(LAUNCHER, started());
    }

    @Test
    public void launchHomeStartsSavedDefaultOrRemovesStaleOne()
    {
        ComponentName other = new ComponentName("com.example.other", "com.example.Home");
        install(LAUNCHER);
        install(other);
        prefs.edit().putString(KEY_PREF_HOME_PACKAGE_NAME, other.getPackageName())
                .putString(KEY_PREF_HOME_CLASS_NAME, other.getClassName()).commit();
        // The saved default is installed, so it is started rather than the other launcher.
        MockHome.launchHome(app);
        assertEquals(other, started());

        // The saved class is no longer installed, so both keys are removed and the lockscreen
        // app's dialog activity is started instead.
        prefs.edit().putString(KEY_PREF_HOME_CLASS_NAME, "com.example.Gone").commit();
        MockHome.launchHome(app);
        assertFalse(prefs.contains(KEY_PREF_HOME_PACKAGE_NAME));
        assertFalse(prefs.contains(KEY_PREF_HOME_CLASS_NAME));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.brilezo.lock", "com.telmerex.flocker.settings.LockScreenDialogActivity"),
                dialog.getComponent());
        assertEquals(2, dialog.getIntExtra("key", 0));
    }

    @Test
    public void launchHomeWithNoOtherLauncherLogsError()
    {
        // No launcher is installed at all, so nothing starts and the first log entry under TAG is
        // an error.
        MockHome.launchHome(app);
        assertNull(started());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag(TAG).get(0).type);
    }

    @Test
    public void receiverKeepsTheState()
    {
        // The state update alone also marks the system ready.
        send(new Intent(ACTION_UPDATE_LOCKSCREEN_STATE).putExtra(EXTRA_LOCKSCREEN_ON, true)
                .putExtra(EXTRA_LOCKSCREEN_SELF_FINISHED, false).putExtra(EXTRA_PACKAGE_NAME, "com.example.lock"));
        send(new Intent(ACTION_UPDATE_HOME_PACKAGE).putExtra(EXTRA_PACKAGE_NAME, LAUNCHER.getPackageName())
                .putExtra(EXTRA_CLASS_NAME, LAUNCHER.getClassName()));
        assertTrue(prefs.getBoolean(KEY_PREF_SYSTEM_READY, false));
        assertTrue(prefs.getBoolean(KEY_PREF_LOCKSCREEN_ON, false));
        assertFalse(prefs.getBoolean(KEY_PREF_LOCKSCREEN_SELF_FINISHED, true));
        assertEquals("com.example.lock", prefs.getString(KEY_PREF_LOCKSCREEN_PACKAGE_NAME, null));
        assertEquals(LAUNCHER.getPackageName(), prefs.getString(KEY_PREF_HOME_PACKAGE_NAME, null));
        assertEquals(LAUNCHER.getClassName(), prefs.getString(KEY_PREF_HOME_CLASS_NAME, null));

        // Package changes have their own action; a state update carrying only the on flag still
        // leaves self-finished false.
        send(new Intent(ACTION_UPDATE_LOCKSCREEN_STATE).putExtra(EXTRA_LOCKSCREEN_ON, false));
        send(new Intent(ACTION_UPDATE_LOCKSCREEN_PACKAGE).putExtra(EXTRA_PACKAGE_NAME, "com.example.lock2"));
        assertFalse(prefs.getBoolean(KEY_PREF_LOCKSCREEN_ON, true));
        assertFalse(prefs.getBoolean(KEY_PREF_LOCKSCREEN_SELF_FINISHED, true));
        assertEquals("com.example.lock2", prefs.getString(KEY_PREF_LOCKSCREEN_PACKAGE_NAME, null));

        // Shutdown clears the three runtime flags but keeps the stored lockscreen package.
        send(new Intent(Intent.ACTION_SHUTDOWN));
        assertFalse(prefs.contains(KEY_PREF_SYSTEM_READY));
        assertFalse(prefs.contains(KEY_PREF_LOCKSCREEN_ON));
        assertFalse(prefs.contains(KEY_PREF_LOCKSCREEN_SELF_FINISHED));
        assertEquals("com.example.lock2", prefs.getString(KEY_PREF_LOCKSCREEN_PACKAGE_NAME, null));

        // Only the ready flag returns; the lockscreen flags stay absent until the next state
        // update.
        send(new Intent(ACTION_SYSTEM_READY));
        assertTrue(prefs.getBoolean(KEY_PREF_SYSTEM_READY, false));
    }

    @Test
    public void receiverForwardsOnResultOkElseStartsLockscreenDirectly()
    {
        install(LAUNCHER);
        state(true, false);
        // The LOCKED broadcast answered with RESULT_OK makes MockHome forward to the launcher.
        lockscreenAnswers(LOCKED, Activity.RESULT_OK);
        home();
        assertEquals(LAUNCHER, started());

        state(false, false);
        // A non-OK answer to the start broadcast leaves that launch with no recorded start; the
        // lockscreen start is recorded only after the following launch.
        lockscreenAnswers(ACTION_START_LOCKSCREEN, Activity.RESULT_FIRST_USER);
        home();
        assertNull(started());
        home();
        assertLockscreenStarted("com.brilezo.lock", "FLocker.MockHome2");
    }
}
