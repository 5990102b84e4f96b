/*
 * Holds the feature tag keys as static final String constants; being compile-time constants, their
 * values are inlined into any caller, so changing one means recompiling the code that uses it.
 */
package com.sec.android.app;

public class CscFeatureTagSettings {
    public static final String TAG_CSCFEATURE_SETTINGS_CONFIGFORBIDAPPDISABLEBUTTON = "CscFeature_Setting_ConfigForbidAppDisableButton";
    public static final String TAG_CSCFEATURE_SETTINGS_CONFIGOPERATORCALLSERVICE = "CscFeature_Setting_ConfigOperatorCallService";
    public static final String TAG_CSCFEATURE_SETTINGS_CONFIGOPERATORHOMEMODE = "CscFeature_Setting_ConfigOpeartorHomeMode";
    public static final String TAG_CSCFEATURE_SETTINGS_CONFIGPOWERSAVING = "CscFeature_Setting_ConfigPowerSaving";
    public static final String TAG_CSCFEATURE_SETTINGS_LOCKAPNDURINGTETHERING = "CscFeature_Setting_LockApnDuringTethering";
    /**
     * Unlike the other values here, this key begins with "CscFeature_Settings_" instead of
     * "CscFeature_Setting_".
     */
    public static final String TAG_CSCFEATURE_SETTINGS_SKT_ACCOUNT = "CscFeature_Settings_SktAccount";
    public static final String TAG_CSCFEATURE_SETTINGS_WARNINGFORUSINGTETHERING = "CscFeature_Setting_WarningForUsingTethering";
}
