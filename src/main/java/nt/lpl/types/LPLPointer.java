/*
 * Makes a mutable reference cell that stands in for another LPLValue. Every conversion, operator,
 * call, attribute and iterator method forwards to the current target held in ref and returns the
 * target's own result, so a pointer behaves like whatever it points at. Only setPointerValue and
 * getPointerValue act on the pointer itself, rebinding or reading the target. Each forwarding call
 * reads ref afresh, so after a rebind every later operation, including getType and hashCode,
 * reflects the new target.
 */
package nt.lpl.types;

import java.util.List;
import java.util.Map;

public final class LPLPointer extends LPLValue {

    /**
     * The current target. It is not final, so setPointerValue can rebind it. Every forwarding
     * method dereferences it, so it must be non-null before any of them runs, or a
     * NullPointerException results.
     */
    private LPLValue ref;

    /**
     * The constructor stores ref without checks. Because LPLPointer is itself an LPLValue, a
     * pointer may wrap another pointer, and then each call forwards twice.
     */
    public LPLPointer(LPLValue ref) {
        this.ref = ref;
    }

    // type conversion
    @Override
    public final LPLNumber toLPLNumber() {
        // Conversions return the target's own result, not a pointer, so the returned value no
        // longer follows later rebinding. For example, toLPLString on a pointer to an LPLString
        // returns that same LPLString.
        return ref.toLPLNumber();
    }

    @Override
    public final LPLBoolean toLPLBoolean() {
        return ref.toLPLBoolean();
    }

    @Override
    public final LPLString toLPLString() {
        return ref.toLPLString();
    }

    @Override
    public final LPLArray toLPLArray() {
        return ref.toLPLArray();
    }

    @Override
    public final LPLFunction toLPLFunction() {
        return ref.toLPLFunction();
    }

    @Override
    public final LPLIterator toLPLIterator() {
        return ref.toLPLIterator();
    }

    @Override
    public final LPLThread toLPLThread() {
        return ref.toLPLThread();
    }

    @Override
    public final <O extends LPLObject> O toLPLObject() {
        return ref.toLPLObject();
    }

    // type introspection
    @Override
    public final LPLType getType() {
        // Type checks see the target's type rather than any pointer type.
        return ref.getType();
    }

    @Override
    public final boolean isPrimitive() {
        // This is forwarded even though LPLPointer extends LPLValue directly, so a pointer to an
        // LPLString answers true.
        return ref.isPrimitive();
    }

    // boxing conversion
    @Override
    public final int toJavaInt() {
        return ref.toJavaInt();
    }

    @Override
    public final long toJavaLong() {
        return ref.toJavaLong();
    }

    @Override
    public final float toJavaFloat() {
        return ref.toJavaFloat();
    }

    @Override
    public final double toJavaDouble() {
        return ref.toJavaDouble();
    }

    @Override
    public final boolean toJavaBoolean() {
        return ref.toJavaBoolean();
    }

    @Override
    public final String toJavaString() {
        return ref.toJavaString();
    }

    @Override
    public final List<LPLValue> toJavaList() {
        return ref.toJavaList();
    }

    @Override
    public final Map<LPLValue, LPLValue> toJavaMap() {
        return ref.toJavaMap();
    }

    // mathematics
    @Override
    public final LPLValue plus(LPLValue value) {
        // The target evaluates the operation with the given operand. The result is handed back to
        // the caller, not stored into ref.
        return ref.plus(value);
    }

    @Override
    public final LPLValue minus(LPLValue value) {
        return ref.minus(value);
    }

    @Override
    public final LPLValue multiply(LPLValue value) {
        return ref.multiply(value);
    }

    @Override
    public final LPLValue divide(LPLValue value) {
        return ref.divide(value);
    }

    @Override
    public final LPLValue module(LPLValue value) {
        return ref.module(value);
    }

    @Override
    public final LPLValue negative() {
        return ref.negative();
    }

    @Override
    public final LPLValue increase() {
        // The incremented value is only returned. For the pointer to hold it, the caller must pass
        // it to setPointerValue.
        return ref.increase();
    }

    @Override
    public final LPLValue decrease() {
        return ref.decrease();
    }

    // bit operations
    @Override
    public final LPLValue shiftLeft(LPLValue value) {
        return ref.shiftLeft(value);
    }

    @Override
    public final LPLValue shiftRight(LPLValue value) {
        return ref.shiftRight(value);
    }

    @Override
    public final LPLValue logicAnd(LPLValue value) {
        return ref.logicAnd(value);
    }

    @Override
    public final LPLValue logicOr(LPLValue value) {
        return ref.logicOr(value);
    }

    @Override
    public final LPLValue logicNot() {
        return ref.logicNot();
    }

    @Override
    public final LPLValue logicXor(LPLValue value) {
        return ref.logicXor(value);
    }

    // logics
    @Override
    public final LPLValue equals(LPLValue value) {
        // This is language-level equality, separate from equals(Object) further down. It returns
        // the LPLValue that the target computes against the argument.
        return ref.equals(value);
    }

    @Override
    public final LPLValue notEquals(LPLValue value) {
        return ref.notEquals(value);
    }

    @Override
    public final LPLValue greaterThan(LPLValue value) {
        return ref.greaterThan(value);
    }

    @Override
    public final LPLValue smallerThan(LPLValue value) {
        return ref.smallerThan(value);
    }

    @Override
    public final LPLValue greaterOrEqualsThan(LPLValue value) {
        return ref.greaterOrEqualsThan(value);
    }

    @Override
    public final LPLValue smallerOrEqualsThan(LPLValue value) {
        return ref.smallerOrEqualsThan(value);
    }

    @Override
    public final LPLValue negate() {
        return ref.negate();
    }

    @Override
    public final LPLValue length() {
        return ref.length();
    }

    @Override
    public final LPLValue in(LPLValue value) {
        return ref.in(value);
    }

    // list operations
    @Override
    public final LPLValue concat(LPLValue value) {
        return ref.concat(value);
    }

    @Override
    public final LPLValue append(LPLValue value) {
        return ref.append(value);
    }

    @Override
    public final LPLValue setAttribute(LPLValue key, LPLValue value) {
        return ref.setAttribute(key, value);
    }

    @Override
    public final LPLValue getAttribute(LPLValue key) {
        return ref.getAttribute(key);
    }

    // function operations
    @Override
    public final LPLVarargs call() {
        // Calls and invokes forward with the same arity, so the target's matching overload is
        // chosen. For example, call(a, b) reaches the target's two-argument call.
        return ref.call();
    }

    @Override
    public final LPLVarargs call(LPLValue arg1) {
        return ref.call(arg1);
    }

    @Override
    public final LPLVarargs call(LPLValue arg1, LPLValue arg2) {
        return ref.call(arg1, arg2);
    }

    @Override
    public final LPLVarargs call(LPLValue arg1, LPLValue arg2, LPLValue arg3) {
        return ref.call(arg1, arg2, arg3);
    }

    @Override
    public final LPLVarargs call(LPLVarargs varargs) {
        return ref.call(varargs);
    }

    @Override
    public final LPLVarargs invoke(LPLValue attribute) {
        return ref.invoke(attribute);
    }

    @Override
    public final LPLVarargs invoke(LPLValue attribute, LPLValue arg1) {
        return ref.invoke(attribute, arg1);
    }

    @Override
    public final LPLVarargs invoke(LPLValue attribute, LPLValue arg1, LPLValue arg2) {
        return ref.invoke(attribute, arg1, arg2);
    }

    @Override
    public final LPLVarargs invoke(LPLValue attribute, LPLValue arg1, LPLValue arg2, LPLValue arg3) {
        return ref.invoke(attribute, arg1, arg2, arg3);
    }

    @Override
    public final LPLVarargs invoke(LPLValue attribute, LPLVarargs varargs) {
        return ref.invoke(attribute, varargs);
    }

    // class definitions
    @Override
    public final LPLValue newInstance() {
        return ref.newInstance();
    }

    // iterators
    @Override
    public final LPLIterator createIterator() {
        // Iteration state lives in the target. hasNext and next read whatever ref points at now,
        // so rebinding mid-loop switches the sequence being read.
        return ref.createIterator();
    }

    @Override
    public final boolean hasNext() {
        return ref.hasNext();
    }

    @Override
    public final LPLVarargs next() {
        return ref.next();
    }

    // pointers
    @Override
    public final void setPointerValue(LPLValue value) {
        // Rebinds the target in place, and every holder of this same pointer object sees the
        // change. The value is stored as given.
        this.ref = value;
    }

    @Override
    public final LPLValue getPointerValue() {
        // Returns the target itself, which is how code reaches the referenced value instead of its
        // forwarded behaviour.
        return ref;
    }

    @Override
    public final boolean equals(Object o) {
        // Java equality, as used by hash-based collections, is decided by the target. o is passed
        // to ref.equals(Object) unchanged.
        return ref.equals(o);
    }

    @Override
    public final int hashCode() {
        // The hash is the target's hash, which keeps it consistent with equals above. Because ref
        // can change, the hash changes on rebind, so a pointer kept as a key in a HashMap or
        // HashSet must not be rebound while stored there.
        return ref.hashCode();
    }
}
