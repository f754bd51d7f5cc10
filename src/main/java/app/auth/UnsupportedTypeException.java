/*
 * Checked exception for content of an unsupported type, plus a helper returning the first line of
 * an exception's message, falling back to its cause's message.
 */
package app.auth;

public class UnsupportedTypeException extends Exception {

    public UnsupportedTypeException(String message) {
        super(message);
    }

    public static String getFirstLine(Exception ex) {
        String message = ex.getMessage() != null ? ex.getMessage()
                : ex.getCause() == null ? null : ex.getCause().getMessage();
        return (message != null && message.contains(System.lineSeparator())) ?
                message.split(System.lineSeparator(), 2)[0] : message;
    }
}
