package nt.lpl;

import java.util.Objects;
import java.util.stream.Collectors;

import nt.lpl.types.LPLString;
import nt.lpl.types.LPLValue;
import nt.lpl.types.LPLVarargs;

/**
 * An exception that must be thrown when an error occurs into the LPL code
 * execution.
 *
 */
public class LPLRuntimeException extends RuntimeException {

    /**
     * Declares a LPL exception without description.
     */
    public LPLRuntimeException() {
        super();
    }

    /**
     * Declares a LPL exception with the following exception text.
     *
     * @param msg the exception text
     */
    public LPLRuntimeException(String msg) {
        super(msg);
    }

    /**
     * Declares a LPL exception from the following java throwable
     *
     * @param ex an error that occurs into LPL execution
     */
    public LPLRuntimeException(Throwable ex) {
        super(ex);
    }

    /**
     * Declares a LPL exception with a default detail message and a cause at the
     * stack trace.
     *
     * @param msg the exception detail message
     * @param ex the cause that raise the exception
     */
    public LPLRuntimeException(String msg, Throwable ex) {
        super(msg, ex);
    }

    /**
     * Converts the exception into LPL values: nothing when there is neither message nor cause, one
     * string when only one exists, and the message followed by the cause text when both exist.
     */
    public LPLVarargs toVarargs() {
        Throwable cause = getCause();
        // With the Throwable-only constructor Java fills the message from the cause's toString, so
        // both values come back.
        String message = getLocalizedMessage();
        if (cause == null && message == null) {
            return LPLVarargs.EMPTY;
        }
        if (cause == null) {
            return new LPLString(message);
        }
        if (message == null) {
            return new LPLString(cause.toString());
        }
        return LPLVarargs.varargsOf(new LPLString(message), new LPLString(cause.toString()));
    }

    /**
     * Carries arbitrary LPL values; toVarargs returns them as given instead of the joined message.
     */
    public static final class LPLInnerException extends LPLRuntimeException {

        public final LPLVarargs values;

        public LPLInnerException(LPLVarargs values) {
            // The Java message is each value's string joined by single spaces, e.g. values a and b
            // give "a b".
            super(String.join(" ", LPLVarargs.varargsStream(values).map((val) -> val.toJavaString()).collect(Collectors.toList())));
            this.values = values;
        }

        @Override
        public final LPLVarargs toVarargs() {
            return values;
        }

        /**
         * LPL exceptions keep their own values; any other throwable becomes one string of its
         * localized message, or "null" when it has none.
         */
        public static final LPLVarargs except(Throwable th) {
            if (th instanceof LPLRuntimeException) {
                return ((LPLRuntimeException) th).toVarargs();
            }
            return new LPLString(Objects.toString(th.getLocalizedMessage()));
        }
    }
}
