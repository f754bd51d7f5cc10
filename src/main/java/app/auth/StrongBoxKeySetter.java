package app.auth;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Wrapper for KeyGenParameterSpec.Builder.setIsStrongBoxBacked.
 */
public abstract class StrongBoxKeySetter {

    /**
     * Wrapper for KeyGenParameterSpec.Builder.setIsStrongBoxBacked boolean.
     *
     * @param b KeyGenParameterSpec.Builder to use for creating the key.
     * @param strongBoxBacked If true, attempts to put the key in StrongBox.
     *
     * @return The builder with the necessary params set.
     */
    public static KeyGenParameterSpec.Builder setStrongBoxBacked(KeyGenParameterSpec.Builder b, boolean strongBoxBacked) {
        // StrongBox needs API 28+; key generation throws StrongBoxUnavailableException when the
        // device has none.
        return b.setIsStrongBoxBacked(strongBoxBacked);
    }
}
