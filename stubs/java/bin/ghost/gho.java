/*
 * Stand-in for bin.ghost.gho, a native-backed helper that AuthApplication switches on at class
 * load; it is not served anywhere. Plain stand-in: it only keeps the switch.
 */
package bin.ghost;

public final class gho {
    private static boolean enabled;

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
