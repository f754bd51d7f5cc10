package com.example.mircius.fingerprintauth;

import com.google.firebase.FirebaseApp;

import keystore.AndroidKeyStoreProvider;

/**
 * Robolectric creates this instead of AuthApplication: it adds what Android itself provides
 * before the app starts (the keystore provider, and Firebase, which Android starts through a
 * content provider).
 */
public class TestAuthApplication extends AuthApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
