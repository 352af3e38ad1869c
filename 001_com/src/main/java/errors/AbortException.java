package errors;

/**
 * Thrown inside a future chain to skip its remaining stages once the outcome has already been
 * handled. There is one shared instance; it carries no stack trace.
 */
public class AbortException extends RuntimeException {

    public static final AbortException INSTANCE = new AbortException();

    private AbortException() {
        super(null, null, false, false);
    }
}
