/*
 * Checked exception for trust store failures, carrying a message and an underlying cause.
 */
package app.auth.error;

public class TrustStoreException extends Exception {

    public TrustStoreException() {
        super();
    }

    public TrustStoreException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
