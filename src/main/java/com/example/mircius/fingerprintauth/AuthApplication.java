package com.example.mircius.fingerprintauth;

import app.auth.NotificationHelper;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import bin.ghost.gho;

import com.google.android.gms.ads.MobileAds;

/*
 * Application class holding app-wide state shared between activities.
 */
public class AuthApplication extends Application {
    //set when the app is sent to the background while an unlock command is still running
    private boolean bluetoothActive = false;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Absence of this key marks a first run, so defaults are applied only then. Passing false
        // to setDefaultValues leaves values that are already set untouched.
        if(!sharedPref.contains("useBiometricAuthenticationPreference")){
            PreferenceManager.setDefaultValues(getBaseContext(), R.xml.preferences, false); //set defaults for settings in preferences.xml

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //on Android 10+, use BiometricPrompt on the first run
                ComputerPrefs.setUseBiometric(getBaseContext(), true);
            }
        }

        // Initialize AdMob.
        MobileAds.initialize(this);
        MobileAds.setAppVolume(0.0f); //mute ads

        NotificationHelper.createNotificationChannel(this);
    }

    public void setInactive(){
        bluetoothActive = false;
    }

    public void setActive(){
        bluetoothActive = true;
    }

    public boolean isActive(){
        return bluetoothActive;
    }

    static {
        // Runs once when the class loads, before onCreate. If the native library is missing,
        // UnsatisfiedLinkError is thrown and the app can't start.
        System.loadLibrary("yrf");
        gho.setEnabled(true);
    }

}
