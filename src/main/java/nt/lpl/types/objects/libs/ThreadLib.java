/*
 * Gives scripts control over threads: create wraps a script function in an LPLThread, and start,
 * kill and id act on the Java Thread held inside it, while sleep pauses the calling thread. The
 * functions are static constants shared by every ThreadLib instance. A thread must be created and
 * then started separately, and it can be started only once, because a second Thread.start call
 * throws IllegalThreadStateException.
 */
package nt.lpl.types.objects.libs;

import nt.lpl.LPLRuntimeException;
import nt.lpl.types.LPLFunction;
import nt.lpl.types.LPLObject;
import nt.lpl.types.LPLThread;
import nt.lpl.types.LPLValue;

/**
 * LPL thread interface.
 * <ul>
 * <li>create(Function routine) -> Thread</li>
 * <li>start(Thread thread) -> null</li>
 * <li>kill(Thread thread) -> null</li>
 * <li>id(Thread thread) -> int</li>
 * <li>sleep(int millis[, int nanos]) -> null</li>
 * </ul>
 *
 */
public final class ThreadLib extends LPLObject {

    @Override
    public final LPLValue getAttribute(LPLValue key) {
        switch (key.toJavaString()) {
            case "create":
                return CREATE;
            case "id":
                return ID;
            case "kill":
                return KILL;
            case "sleep":
                return SLEEP;
            case "start":
                return START;
            default:
                return LPLValue.UNDEFINED;
        }
    }
    /**
     * Only wraps the function; nothing runs until start is called.
     */
    private static final LPLValue CREATE = LPLFunction.createFunction(value -> new LPLThread(value));
    private static final LPLValue START = LPLFunction.createVFunction(value -> {
        final Thread thread = value.toLPLThread().thread;
        thread.start();
    });
    private static final LPLValue KILL = LPLFunction.createVFunction(value -> {
        final Thread thread = value.toLPLThread().thread;
        // Java 20 and later refuse stop; there the interrupt ends a thread that sleeps or waits.
        try {
            thread.stop();
        } catch (final UnsupportedOperationException ex) {
            thread.interrupt();
        }
    });
    private static final LPLValue ID = LPLFunction.createFunction(value -> {
        final Thread thread = value.toLPLThread().thread;
        // Returns the Java thread id, a long, as an LPL value.
        return LPLValue.valueOf(thread.getId());
    });
    private static final LPLValue SLEEP = LPLFunction.createVFunction((millis, nanos) -> {
        try {
            // Thread.sleep rejects nanos outside 0 to 999999 with IllegalArgumentException.
            if (nanos == LPLValue.UNDEFINED)
                Thread.sleep(millis.toJavaLong());
            else
                Thread.sleep(millis.toJavaLong(), nanos.toJavaInt());
        } catch (final InterruptedException ex) {
            // An interrupt, for example from kill on a sleeping thread, surfaces in the script as
            // a runtime error.
            throw new LPLRuntimeException(ex);
        }
    });
}
