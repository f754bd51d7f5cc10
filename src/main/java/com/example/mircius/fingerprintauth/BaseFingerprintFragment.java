package com.example.mircius.fingerprintauth;

import app.auth.AuthCallbacks;
import app.auth.BaseAuthActivity;
import app.auth.KeyMaterial;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog that needs a fingerprint before its operation is sent. Without the biometric setting the
 * scan runs while the dialog shows and its result waits in authData; with it, the prompt starts
 * on the dialog's action and a success is handed straight to the host.
 */
public abstract class BaseFingerprintFragment extends DialogFragment {
    protected View rootView;
    public KeyMaterial authData = null;
    private FingerprintAuthenticator authenticator;
    private ImageView themeImage;
    private String lastPrompt;

    /**
     * The fingerprint icon, white on the dark and black themes.
     */
    protected void setThemeImage(ImageView image, String themeName) {
        themeImage = image;
        image.setImageResource(R.drawable.ic_fingerprint_black_24dp);
        if (!"light".equals(themeName))
            image.setColorFilter(Color.WHITE);
    }

    /**
     * Starts a scan unless one is running or one already succeeded.
     */
    public void restartAuthIfIdle(String prompt) {
        if (authData != null || getActivity() == null)
            return;
        if (authenticator == null)
            authenticator = new FingerprintAuthenticator((BaseAuthActivity) getActivity());
        if (prompt != null)
            lastPrompt = prompt;
        if (!authenticator.isListening())
            authenticator.start(lastPrompt);
    }

    public void cancelAuth() {
        if (authenticator != null)
            authenticator.cancel();
    }

    /**
     * After the installation was written (Encrypt) one more scan reads it; a successful read
     * fills authData.
     */
    public void onAuthResult(Exception exception, FingerprintAuthenticator.AuthMode authMode) {
        if (exception != null || authenticator == null) {
            if (themeImage != null)
                themeImage.setColorFilter(Color.RED);
            return;
        }
        if (authMode == FingerprintAuthenticator.AuthMode.Encrypt) {
            authenticator.start(lastPrompt);
            return;
        }
        authData = authenticator.getKeyMaterial();
        if (themeImage != null)
            themeImage.setColorFilter(Color.GREEN);
        if (ComputerPrefs.isUseBiometric(getContext()) && getActivity() instanceof AuthCallbacks) {
            ((AuthCallbacks) getActivity()).onAuthenticated(authData);
            ((AuthCallbacks) getActivity()).onCancelled();
        }
    }

    @Override
    public void onDestroyView() {
        cancelAuth();
        super.onDestroyView();
    }
}
