/*
 * isAllowedCode returns false only for 300, 205, 200 and 201.
 */
package app.auth;

import java.util.Arrays;
import java.util.List;

public abstract class ErrorCodes {
    private static final List IGNORED_CODES = Arrays.asList(300, 205, 200, 201);

    public static boolean isAllowedCode(int code) {
        return !IGNORED_CODES.contains(code);
    }
}
