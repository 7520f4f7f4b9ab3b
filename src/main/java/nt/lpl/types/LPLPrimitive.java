/*
 * Supplies default behaviour for values that report themselves as primitive. isPrimitive is fixed
 * to true, and each operator here throws UnsupportedLPLOperationException naming the operation, so
 * a subclass supports an operator only by overriding it. Attribute reads, writes and method
 * invocations go instead to the object returned by wrap(), which each subclass supplies. Calling,
 * newInstance, hasNext, next and the pointer accessors are final and always throw, so no subclass
 * can make a primitive callable, instantiable, steppable as an iterator, or rebindable.
 */
package nt.lpl.types;

import java.util.Map;

public abstract class LPLPrimitive extends LPLValue {

    // type introspection
    @Override
    public final boolean isPrimitive() {
        // This is final, so every primitive subclass answers true. LPLPointer forwards this call,
        // so a pointer to a primitive also answers true.
        return true;
    }

    // boxing conversion
    @Override
    public Map<LPLValue, LPLValue> toJavaMap() {
        // Primitives are never maps, unless a subclass overrides this, as LPLArray does.
        throw new UnsupportedLPLOperationException(this, "toJavaMap");
    }

    // mathematics
    @Override
    public LPLValue plus(LPLValue value) {
        // The exception carries this value and the operation name. LPLString overrides plus, so
        // for strings plus concatenates instead of throwing.
        throw new UnsupportedLPLOperationException(this, "plus");
    }

    @Override
    public LPLValue minus(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "minus");
    }

    @Override
    public LPLValue multiply(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "multiply");
    }

    @Override
    public LPLValue divide(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "divide");
    }

    @Override
    public LPLValue module(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "module");
    }

    @Override
    public LPLValue negative() {
        throw new UnsupportedLPLOperationException(this, "negative");
    }

    @Override
    public LPLValue increase() {
        throw new UnsupportedLPLOperationException(this, "increase");
    }

    @Override
    public LPLValue decrease() {
        throw new UnsupportedLPLOperationException(this, "decrease");
    }

    // bit operations
    @Override
    public LPLValue shiftLeft(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "shiftLeft");
    }

    @Override
    public LPLValue shiftRight(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "shiftRight");
    }

    @Override
    public LPLValue logicAnd(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "logicAnd");
    }

    @Override
    public LPLValue logicOr(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "logicOr");
    }

    @Override
    public LPLValue logicNot() {
        throw new UnsupportedLPLOperationException(this, "logicNot");
    }

    @Override
    public LPLValue logicXor(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "logicXor");
    }

    // logics
    @Override
    public LPLValue greaterThan(LPLValue value) {
        // Ordering comparisons throw by default. equals and notEquals are not declared in this
        // class, so they come from LPLValue or the subclass.
        throw new UnsupportedLPLOperationException(this, "greaterThan");
    }

    @Override
    public LPLValue smallerThan(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "smallerThan");
    }

    @Override
    public LPLValue greaterOrEqualsThan(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "greaterOrEqualsThan");
    }

    @Override
    public LPLValue smallerOrEqualsThan(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "smallerOrEqualsThan");
    }

    @Override
    public LPLValue negate() {
        throw new UnsupportedLPLOperationException(this, "negate");
    }

    @Override
    public LPLValue length() {
        throw new UnsupportedLPLOperationException(this, "length");
    }

    @Override
    public LPLValue in(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "in");
    }

    // list operations
    @Override
    public LPLValue append(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "append");
    }

    @Override
    public LPLValue setAttribute(LPLValue key, LPLValue value) {
        // Attribute writes go to the wrapper from wrap(). Because the wrapper is requested again
        // on each call, whether a later getAttribute sees the value depends on what wrap returns.
        return wrap().setAttribute(key, value);
    }

    @Override
    public LPLValue getAttribute(LPLValue key) {
        // LPLString overrides this method. It indexes characters for numeric keys and otherwise
        // makes the same wrap() call.
        return wrap().getAttribute(key);
    }

    // function operations
    @Override
    public final LPLVarargs call() {
        // This is final, so a primitive can never be called as a function whatever the subclass.
        // Its methods are reached through invoke instead.
        throw new UnsupportedLPLOperationException(this, "call");
    }

    @Override
    public final LPLVarargs call(LPLValue arg1) {
        throw new UnsupportedLPLOperationException(this, "call");
    }

    @Override
    public final LPLVarargs call(LPLValue arg1, LPLValue arg2) {
        throw new UnsupportedLPLOperationException(this, "call");
    }

    @Override
    public final LPLVarargs call(LPLValue arg1, LPLValue arg2, LPLValue arg3) {
        throw new UnsupportedLPLOperationException(this, "call");
    }

    @Override
    public final LPLVarargs call(LPLVarargs varargs) {
        throw new UnsupportedLPLOperationException(this, "call");
    }

    @Override
    public final LPLVarargs invoke(LPLValue attribute) {
        // Method calls go through the wrapper, whose invoke decides how the receiver is passed.
        // Unlike LPLSpecialPrimitive, this class does not prepend itself to the arguments.
        return wrap().invoke(attribute);
    }

    @Override
    public final LPLVarargs invoke(LPLValue attribute, LPLValue arg1) {
        return wrap().invoke(attribute, arg1);
    }

    @Override
    public final LPLVarargs invoke(LPLValue attribute, LPLValue arg1, LPLValue arg2) {
        return wrap().invoke(attribute, arg1, arg2);
    }

    @Override
    public final LPLVarargs invoke(LPLValue attribute, LPLValue arg1, LPLValue arg2, LPLValue arg3) {
        return wrap().invoke(attribute, arg1, arg2, arg3);
    }

    @Override
    public final LPLVarargs invoke(LPLValue attribute, LPLVarargs varargs) {
        return wrap().invoke(attribute, varargs);
    }

    // class definitions
    @Override
    public final LPLValue newInstance() {
        throw new UnsupportedLPLOperationException(this, "newInstance");
    }

    // iterators
    @Override
    public LPLIterator createIterator() {
        // createIterator is not final, so a subclass may still return an iterator object, even
        // though hasNext and next on the primitive itself always throw.
        throw new UnsupportedLPLOperationException(this, "createIterator");
    }

    @Override
    public final boolean hasNext() {
        throw new UnsupportedLPLOperationException(this, "hasNext");
    }

    @Override
    public final LPLVarargs next() {
        throw new UnsupportedLPLOperationException(this, "next");
    }

    // pointers
    @Override
    public final void setPointerValue(LPLValue value) {
        // This is final, so among these types only LPLPointer can be rebound.
        throw new UnsupportedLPLOperationException(this, "setPointerValue");
    }

    @Override
    public final LPLValue getPointerValue() {
        throw new UnsupportedLPLOperationException(this, "getPointerValue");
    }

    // helpers
    abstract LPLValue wrap();

}
