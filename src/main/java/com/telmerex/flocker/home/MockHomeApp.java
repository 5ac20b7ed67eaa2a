/*
 * Queries the package manager at process start for each activity matching MockHome's home intent
 * and keeps its package and class name in a static set the package can read.
 */
package com.telmerex.flocker.home;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * The application: remembers the home activities installed when it is created.
 */
public class MockHomeApp extends Application
{
    /**
     * Static, so it outlives activities; HashSet drops repeated components.
     */
    static final Set<ComponentName> homeComponents = new HashSet<ComponentName>();

    @Override
    public void onCreate()
    {
        super.onCreate();

        for (ResolveInfo ri : getPackageManager().queryIntentActivities(MockHome.createHomeIntent(), 0))
        {
            homeComponents.add(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        }
    }
}
