package com.example.mircius.fingerprintauth;

import app.auth.KeyMaterial;

import java.util.HashMap;

/**
 * What an activity that runs fingerprint-authorised computer operations is told: the connection
 * result (onAccountsLoaded), the end of a command (onEncryptionChanged), the end of a fingerprint
 * scan (onAuthComplete), a request to authenticate again (onReset) and the go-ahead to send the
 * pending command (onCancelled).
 */
public interface AuthCallback {
    void onAccountsLoaded(HashMap result, KeyMaterial keyMaterial);

    void onEncryptionChanged(Boolean success);

    void onAuthComplete(Exception exception, FingerprintAuthenticator.AuthMode authMode);

    void onReset();

    void onCancelled();
}
