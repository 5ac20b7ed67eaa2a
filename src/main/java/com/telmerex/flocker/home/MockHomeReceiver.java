/*
 * Keeps the preferences that MockHome reads in step with incoming broadcasts, and handles the
 * ordered lockscreen broadcasts. Shutdown clears the three state flags, so after the next boot
 * MockHome treats the system as not ready. Any other action outside the two lockscreen ones first
 * marks the system ready, then copies its extras into the home or lockscreen preferences. The two
 * lockscreen actions read the result code left by earlier receivers: RESULT_OK forwards to a
 * launcher, while any other code changes MockHome.lockscreenStartCount.
 */
package com.telmerex.flocker.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Keeps the MockHome state preferences up to date and reacts to the result of
 * the start-lockscreen broadcast.
 */
public class MockHomeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String action = intent.getAction();

        if (Intent.ACTION_SHUTDOWN.equals(action))
        {
            // Only the state flags are removed, so the chosen home and lockscreen packages survive
            // a reboot.
            sp.edit().remove("pref_system_ready")
                    .remove("pref_lockscreen_on")
                    .remove("pref_lockscreen_self_finished")
                    .commit();
        }
        else if (!"com.telmerex.flocker.START_LOCKSCREEN".equals(action) && !"com.brilezo.lock.start.locked".equals(action))
        {
            // Any boot or update action counts as proof that the system is up. The check avoids a
            // write when the flag is already set.
            if (!sp.getBoolean("pref_system_ready", false))
            {
                sp.edit().putBoolean("pref_system_ready", true).commit();
            }

            if ("com.telmerex.flocker.home.SYSTEM_BOOT".equals(action))
            {
                ;   // Nothing more to do on boot.
            }
            else if ("com.telmerex.flocker.home.UPDATE_LOCKSCREEN_STATE".equals(action))
            {
                Bundle extras = intent.getExtras();
                SharedPreferences.Editor editor = sp.edit();
                // A missing EXTRA_LOCKSCREEN_ON writes false, which turns the lockscreen off as
                // far as MockHome can tell.
                editor.putBoolean("pref_lockscreen_on", extras.getBoolean("com.telmerex.flocker.home.EXTRA_LOCKSCREEN_ON", false));
                // This flag is written only when the extra is present, so an update can toggle the
                // on flag without touching it.
                if (extras.containsKey("com.telmerex.flocker.home.EXTRA_LOCKSCREEN_SELF_FINISHED"))
                {
                    editor.putBoolean("pref_lockscreen_self_finished",
                            extras.getBoolean("com.telmerex.flocker.home.EXTRA_LOCKSCREEN_SELF_FINISHED", true));
                }
                if (extras.containsKey("com.telmerex.flocker.home.EXTRA_PACKAGE_NAME"))
                {
                    String oldPackageName = sp.getString("pref_lockscreen_package_name", null);
                    String newPackageName = extras.getString("com.telmerex.flocker.home.EXTRA_PACKAGE_NAME");
                    // The package is written only when it changes; a null old value, meaning it
                    // was never set, counts as a change.
                    if (!newPackageName.equals(oldPackageName))
                    {
                        editor.putString("pref_lockscreen_package_name", newPackageName);
                    }
                }
                // One commit saves every edit from this branch together.
                editor.commit();
            }
            else if ("com.telmerex.flocker.home.UPDATE_HOME_PACKAGE".equals(action))
            {
                Bundle extras = intent.getExtras();
                // launchHome tries these values first. A missing extra stores null, which
                // launchHome treats as unset.
                sp.edit().putString("pref_home_package_name", extras.getString("com.telmerex.flocker.home.EXTRA_PACKAGE_NAME"))
                        .putString("pref_home_class_name", extras.getString("com.telmerex.flocker.home.EXTRA_CLASS_NAME")).commit();
            }
            else if ("com.telmerex.flocker.home.UPDATE_LOCKSCREEN_PACKAGE".equals(action))
            {
                Bundle extras = intent.getExtras();
                sp.edit().putString("pref_lockscreen_package_name", extras.getString("com.telmerex.flocker.home.EXTRA_PACKAGE_NAME")).commit();
            }
        }
        else
        {
            // Receivers that ran earlier in the ordered broadcast set this code.
            int result = getResultCode();
            Log.i("FLocker.MockHome", "Result code of previous start_lockscreen receiver: " + result);
            if (Activity.RESULT_OK == result)
            {
                // launchHome sees a non-Activity context here and adds NEW_TASK before starting
                // the launcher.
                MockHome.launchHome(context.getApplicationContext());
            }
            else
            {
                // Next time skip the broadcast and start the lockscreen activity directly.
                MockHome.lockscreenStartCount = 11;
            }
        }
    }
}
