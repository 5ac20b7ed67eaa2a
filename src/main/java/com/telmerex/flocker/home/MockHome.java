/*
 * Serves as the device's home activity: each launch reads preference flags, then starts a
 * lockscreen, forwards to another launcher, or does nothing, and every branch of onCreate finishes
 * the activity. launchHome chooses where to go in three steps: first the stored package and class,
 * then a lockscreen dialog when more than two home activities resolve, and last the first home
 * activity outside this package. startLockscreen at first sends an ordered broadcast, whose
 * outcome MockHomeReceiver handles by calling launchHome or by raising lockscreenStartCount so
 * that later calls start the activity directly. The static fields are shared within the process
 * with that receiver.
 */
package com.telmerex.flocker.home;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Stand-in home activity: depending on the stored state it starts the lockscreen
 * or forwards to the real launcher, then finishes.
 */
public class MockHome extends Activity
{
    /**
     * Nothing in the shown code resets this flag, so it stays true until the process dies.
     */
    private static boolean lockedBroadcastSent;
    /**
     * Below 10, startLockscreen broadcasts and increments this count; at 10 or more it starts the
     * activity directly. MockHomeReceiver sets it to 11 after a failed broadcast, which skips the
     * remaining broadcast attempts.
     */
    static int lockscreenStartCount = 0;

    /**
     * Matches any activity with ACTION_MAIN and CATEGORY_HOME. It is used to list the launchers
     * and as the base for explicit home intents.
     */
    public static Intent createHomeIntent()
    {
        return new Intent().setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    public static Intent createHomeIntentFor(String packageName, String className)
    {
        return createHomeIntent().setClassName(packageName, className);
    }

    public static void launchHome(Context context)
    {
        PackageManager pm = context.getPackageManager();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // MockHomeReceiver writes both values on UPDATE_HOME_PACKAGE. If either is null or empty,
        // the code skips straight to the fallback.
        String homePackage = sp.getString("pref_home_package_name", null);
        String homeClass = sp.getString("pref_home_class_name", null);

        // Try the last known user default.
        if (!TextUtils.isEmpty(homePackage) && !TextUtils.isEmpty(homeClass))
        {
            Intent homeIntent = createHomeIntentFor(homePackage, homeClass);
            // An empty result means the stored component no longer resolves.
            List<ResolveInfo> homes = pm.queryIntentActivities(homeIntent, 0);

            if (homes != null && homes.size() > 0)
            {
                // This flag is added unconditionally because MockHomeReceiver passes an
                // application context, which cannot start an activity without NEW_TASK.
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(homeIntent);
                return;
            }

            // The last known user default is gone. Remove it.
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("pref_home_package_name");
            editor.remove("pref_home_class_name");
            // commit writes synchronously, so the stale entries are gone before the fallback below
            // runs.
            editor.commit();
        }

        // Fallback: look at all installed home activities.
        Intent intent = createHomeIntent();
        List<ResolveInfo> homes = pm.queryIntentActivities(intent, 0);
        // The count includes this package's own home activity, which the loop below skips. With 3
        // matches the user gets the lockscreen dialog to choose; with 2 the code falls through and
        // starts the other launcher directly.
        if (homes.size() > 2)
        {
            // Several launchers installed: let the lockscreen app show its dialog.
            boolean foundLockScreen = true;
            try
            {
                // Find lock screen.
                String pkgFromPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("pref_lockscreen_package_name", "com.brilezo.lock");
                Intent lockIntent = new Intent();
                ComponentName lockscreenDialogActivity = new ComponentName(pkgFromPrefs,
                        "com.telmerex.flocker.settings.LockScreenDialogActivity");
                lockIntent.setComponent(lockscreenDialogActivity);
                lockIntent.putExtra("key", 2);
                // An Activity context can launch into its own task; any other context needs
                // NEW_TASK.
                if (!(context instanceof Activity))
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(lockIntent);
            }
            catch (Exception e)
            {
                // Any failure, such as the dialog component not resolving, falls through to
                // picking a launcher directly.
                foundLockScreen = false;

            }
            if (foundLockScreen)
                return;
        }

        boolean found = false;
        // This takes the first non-self home activity in the order PackageManager returns them;
        // any user preference is not considered here.
        for (ResolveInfo ri : homes)
        {
            if (!"com.telmerex.flocker.home".equals(ri.activityInfo.packageName))
            {
                // This turns the generic home intent into an explicit one.
                intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                found = true;
                break;
            }
        }

        if (found)
        {
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        else
        {
            // This is reached only when the list is empty or every entry belongs to this package.
            Log.e("FLocker.MockHome", "Panic! No launcher found on your device. How could this have happened!!!");
        }
    }

    private SharedPreferences prefs;

    private void finishActivity()
    {
        finish();
    }

    /**
     * The broadcast path returns at once, and MockHomeReceiver handles its result later. lsPkg and
     * reason are used only on the direct path.
     */
    private void startLockscreen(String lsPkg, String reason)
    {
        Intent lockscreen = new Intent();

        if (lockscreenStartCount < 10) // Broadcast the first tries; afterwards start the activity directly.
        {
            ++lockscreenStartCount;

            lockscreen.setAction("com.telmerex.flocker.START_LOCKSCREEN");
            // Ordered delivery lets receivers run one at a time and set the result code that
            // MockHomeReceiver reads.
            sendOrderedBroadcast(lockscreen, null);
        }
        else
        {
            lockscreen.setClassName(lsPkg, "com.telmerex.flocker.lockscreen.LockscreenActivity");
            lockscreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(reason))
            {
                lockscreen.putExtra("com.telmerex.flocker.EXTRA_REASON_TO_START_LOCKSCREEN", reason);
            }

            try
            {
                startActivity(lockscreen);
            }
            catch (ActivityNotFoundException e)
            {
                Log.w("FLocker.MockHome", "LockscreenActivity not found; fall back to your favorite home...");
                // If the lockscreen is missing, the user still reaches a launcher.
                launchHome(this);
            }
        }
    }

    /**
     * Returns true only when the task just behind this one has a home component on top from the
     * stock launcher or this package. getRunningTasks(2) returns at most two tasks, most recent
     * first, so index 1 is the previous task. A failed call leaves the list null and the result
     * false.
     */
    private static boolean isLauncherPreviousTask(Context context)
    {
        boolean isPrevious = false;

        List<ActivityManager.RunningTaskInfo> tasks = null;
        try
        {
            tasks = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(2);
        }
        catch (Exception e)
        {
            Log.w("FLocker.MockHome", "Failed to get running tasks", e);
        }
        if (null != tasks && 1 < tasks.size() && null != tasks.get(1).topActivity)
        {
            ComponentName prevTop = tasks.get(1).topActivity;
            if (MockHomeApp.homeComponents.contains(prevTop))
            {
                String prevPkgName = prevTop.getPackageName();
                isPrevious = "com.android.launcher".equals(prevPkgName) || "com.telmerex.flocker.home".equals(prevPkgName);
            }
        }

        return isPrevious;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Missing extras count as false, so a plain home press goes on to the state checks.
        boolean finishNow = null == extras ? false : extras.getBoolean("extra_do_not_launch_home");
        if (finishNow)
        {
            finishActivity();
        }
        else
        {
            String lockScreenPkg = prefs.getString("pref_lockscreen_package_name", "com.brilezo.lock");
            // MockHomeReceiver sets this flag on the first boot or update broadcast and clears it
            // on shutdown.
            if (!prefs.getBoolean("pref_system_ready", false)) // System not ready yet.
            {
                // With the default lockscreen package, the not-ready case goes straight to a
                // launcher.
                if (!lockScreenPkg.equals("com.brilezo.lock"))
                {
                    startLockscreen(lockScreenPkg, "FLocker.MockHome0");
                }
                else
                {
                    launchHome(this);
                }
                finishActivity();
            }
            else // System is up, just check if lockscreen is on or not.
            {
                // MockHomeReceiver writes this flag on UPDATE_LOCKSCREEN_STATE.
                if (prefs.getBoolean("pref_lockscreen_on", false))
                {
                    if (!lockedBroadcastSent)
                    { // Only sent once per process.
                        lockedBroadcastSent = true;

                        sendOrderedBroadcast(new Intent("com.brilezo.lock.start.locked"), null);
                    }
                    finishActivity();
                }
                else
                {
                    // The default is true, so if the flag was never set or was cleared at
                    // shutdown, the user goes to a launcher.
                    if (prefs.getBoolean("pref_lockscreen_self_finished", true))
                    {
                        // Go to the launcher unless it is already the previous task.
                        if (!isLauncherPreviousTask(this))
                            launchHome(this);
                        finishActivity();
                    }
                    else
                    {
                        // Lockscreen did not finish itself: start it again.
                        startLockscreen(lockScreenPkg, "FLocker.MockHome2");
                        finishActivity();
                    }
                }
            }
        }    
    }
}
