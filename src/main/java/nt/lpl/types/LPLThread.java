/*
 * Wraps a Java Thread as an LPL value of type THREAD. The first two constructors create, but do
 * not start, a thread whose body calls the given LPL value with no arguments. Each such thread is
 * named with the next number from a shared atomic counter, so names differ. The third constructor
 * wraps an existing thread. Equality and the hash code both follow the wrapped thread.
 */
package nt.lpl.types;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public final class LPLThread extends LPLSpecialPrimitive {

    private static final AtomicLong THREAD_IDS = new AtomicLong();

    public final Thread thread;

    public LPLThread(ThreadGroup group, LPLValue toExecute) {
        this.thread = new Thread(Objects.requireNonNull(group), toExecute::call, "LPLThread-" + THREAD_IDS.getAndIncrement());
    }

    public LPLThread(LPLValue toExecute) {
        this.thread = new Thread(toExecute::call, "LPLThread-" + THREAD_IDS.getAndIncrement());
    }

    public LPLThread(Thread thread) {
        this.thread = thread;
    }

    @Override
    public final LPLType getType() {
        return LPLType.THREAD;
    }

    @Override
    public final String toJavaString() {
        return thread.toString();
    }

    @Override
    public final LPLThread toLPLThread() {
        return this;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof LPLThread) {
            return ((LPLThread) o).thread.equals(thread);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = 7;
        // Objects.hashCode gives 0 for a null thread, which the third constructor accepts.
        hash = 17 * hash + Objects.hashCode(this.thread);
        return hash;
    }

}
