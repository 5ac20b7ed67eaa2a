/*
 * Holds the preference keys, intent action names, extra names and default values as compile-time
 * constants, so that code writing and reading these strings compares identical literals.
 */
package com.telmerex.flocker.home;

public class Constant {
    public static final String TAG = "FLocker.MockHome";
    /**
     * DBG is fixed at true here, separately from BuildConfig.DEBUG, which is false.
     */
    public static final boolean DBG = true;

    public static final String MOCK_HOME_PACKAGE_NAME = "com.telmerex.flocker.home";

    public static final String KEY_PREF_SYSTEM_READY = "pref_system_ready";
    public static final String KEY_PREF_LOCKSCREEN_ON = "pref_lockscreen_on";
    public static final String KEY_PREF_LOCKSCREEN_SELF_FINISHED = "pref_lockscreen_self_finished";
    public static final String KEY_PREF_LOCKSCREEN_PACKAGE_NAME = "pref_lockscreen_package_name";
    public static final String KEY_PREF_HOME_PACKAGE_NAME = "pref_home_package_name";
    public static final String KEY_PREF_HOME_CLASS_NAME = "pref_home_class_name";

    /**
     * The value ends in SYSTEM_BOOT rather than SYSTEM_READY, so anything matching this action by
     * literal string must use the value, not the field name.
     */
    public static final String ACTION_SYSTEM_READY = "com.telmerex.flocker.home.SYSTEM_BOOT";
    public static final String ACTION_UPDATE_LOCKSCREEN_STATE = "com.telmerex.flocker.home.UPDATE_LOCKSCREEN_STATE";
    public static final String ACTION_UPDATE_HOME_PACKAGE = "com.telmerex.flocker.home.UPDATE_HOME_PACKAGE";
    public static final String ACTION_UPDATE_LOCKSCREEN_PACKAGE = "com.telmerex.flocker.home.UPDATE_LOCKSCREEN_PACKAGE";
    /**
     * These two actions leave out the ".home" segment that the actions above carry.
     */
    public static final String ACTION_START_LOCKSCREEN = "com.telmerex.flocker.START_LOCKSCREEN";
    public static final String ACTION_CLOSE_LOCKSCREEN = "com.telmerex.flocker.CLOSE_LOCKSCREEN";

    public static final String EXTRA_LOCKSCREEN_ON = "com.telmerex.flocker.home.EXTRA_LOCKSCREEN_ON";
    public static final String EXTRA_LOCKSCREEN_SELF_FINISHED = "com.telmerex.flocker.home.EXTRA_LOCKSCREEN_SELF_FINISHED";
    public static final String EXTRA_PACKAGE_NAME = "com.telmerex.flocker.home.EXTRA_PACKAGE_NAME";
    public static final String EXTRA_CLASS_NAME = "com.telmerex.flocker.home.EXTRA_CLASS_NAME";

    public static final String CORE_SERVICE_REASON_VIRTUAL_HOME = "mockhome";
    public static final String EXTRA_REASON_TO_START_LOCKSCREEN = "com.telmerex.flocker.EXTRA_REASON_TO_START_LOCKSCREEN";

    /**
     * Unlike the other extra names, this key is a bare string with no package prefix.
     */
    public static final String EXTRA_DISABLE_SWITCH = "disableHomeGoTo";
    /**
     * Without stored values, the state reads as system not ready and lock screen off, while
     * self-finished reads as true.
     */
    public static final boolean SYSTEM_READY_DEFAULT = false;
    public static final boolean LOCKSCREEN_ON_DEFAULT = false;
    public static final boolean LOCKSCREEN_SELF_FINISHED_DEFAULT = true;
}
