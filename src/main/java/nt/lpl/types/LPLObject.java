/*
 * Supplies the default behaviour of every object-typed value. Type checks report OBJECT and
 * non-primitive, and negation yields FALSE. The numeric, list and map conversions and the
 * arithmetic, bit, comparison, list, call, class, iterator and pointer operations all throw
 * UnsupportedLPLOperationException naming the operation. A subclass opts into an operation by
 * overriding it. The invoke family works once getAttribute is overridden: it reads the function
 * through getAttribute, then calls it with this put in front of the arguments.
 */
package nt.lpl.types;

import java.util.List;
import java.util.Map;

/**
 * Base of maps, object instances, structs, classes and the libraries. Every operation throws
 * UnsupportedLPLOperationException unless a subclass overrides it; a method call passes the
 * receiver as the first argument of the function stored under its name.
 */
public abstract class LPLObject extends LPLValue {

    // type introspection
    @Override
    public final LPLType getType() {
        // Final, so no object subtype can report a different type, and code that branches on
        // getType treats all of them alike.
        return LPLType.OBJECT;
    }

    @Override
    public final boolean isPrimitive() {
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <O extends LPLObject> O toLPLObject() {
        // The cast is unchecked: the caller picks O, and a wrong pick shows up as a
        // ClassCastException where the result is assigned, not inside this method.
        return (O) this;
    }

    // boxing conversion
    @Override
    public int toJavaInt() {
        // Each refusal carries its own operation name, here toJavaInt, plus the type name from
        // getType, which is the same for every subclass because getType is final.
        throw new UnsupportedLPLOperationException(this, "toJavaInt");
    }

    @Override
    public long toJavaLong() {
        throw new UnsupportedLPLOperationException(this, "toJavaLong");
    }

    @Override
    public float toJavaFloat() {
        throw new UnsupportedLPLOperationException(this, "toJavaFloat");
    }

    @Override
    public double toJavaDouble() {
        throw new UnsupportedLPLOperationException(this, "toJavaDouble");
    }

    @Override
    public List<LPLValue> toJavaList() {
        throw new UnsupportedLPLOperationException(this, "toJavaList");
    }

    @Override
    public Map<LPLValue, LPLValue> toJavaMap() {
        throw new UnsupportedLPLOperationException(this, "toJavaMap");
    }

    // mathematics
    @Override
    public LPLValue plus(LPLValue value) {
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

    /**
     * Bitwise not is refused here, while negate below answers FALSE, so the two negations behave
     * differently on objects.
     */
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
        // Objects are truthy by default, so their negation is false.
        return FALSE;
    }

    /**
     * Objects have no length unless a subclass supplies one; the generic length operation reaches
     * this and throws.
     */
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
        throw new UnsupportedLPLOperationException(this, "setAttribute");
    }

    /**
     * Subclasses that hold named members override this, and every invoke overload below depends on
     * that override.
     */
    @Override
    public LPLValue getAttribute(LPLValue key) {
        throw new UnsupportedLPLOperationException(this, "getAttribute");
    }

    // function operations
    @Override
    public LPLVarargs call() {
        throw new UnsupportedLPLOperationException(this, "call");
    }

    @Override
    public LPLVarargs call(LPLValue arg1) {
        throw new UnsupportedLPLOperationException(this, "call");
    }

    @Override
    public LPLVarargs call(LPLValue arg1, LPLValue arg2) {
        throw new UnsupportedLPLOperationException(this, "call");
    }

    @Override
    public LPLVarargs call(LPLValue arg1, LPLValue arg2, LPLValue arg3) {
        throw new UnsupportedLPLOperationException(this, "call");
    }

    @Override
    public LPLVarargs call(LPLVarargs varargs) {
        throw new UnsupportedLPLOperationException(this, "call");
    }

    /**
     * Method call: the function stored under attribute is called with this as its first argument,
     * as in LPLSpecialPrimitive.
     */
    @Override
    public LPLVarargs invoke(LPLValue attribute) {
        // With getAttribute left as above, a method call fails with the getAttribute message, not
        // one naming invoke; otherwise the looked-up value's own call decides what happens,
        // including for a missing name.
        return getAttribute(attribute).call(this);
    }

    @Override
    public LPLVarargs invoke(LPLValue attribute, LPLValue arg1) {
        // The receiver shifts every argument one place right, so arg1 becomes the function's
        // second argument.
        return getAttribute(attribute).call(this, arg1);
    }

    @Override
    public LPLVarargs invoke(LPLValue attribute, LPLValue arg1, LPLValue arg2) {
        return getAttribute(attribute).call(this, arg1, arg2);
    }

    @Override
    public LPLVarargs invoke(LPLValue attribute, LPLValue arg1, LPLValue arg2, LPLValue arg3) {
        // With the receiver there are four arguments, more than the widest fixed call takes, so
        // three go into an array and arg3 becomes the rest, a single value counting as a sequence
        // of one.
        return getAttribute(attribute).call(new LPLVarargs.ArrayVarargs(new LPLValue[]{this, arg1, arg2}, arg3));
    }

    @Override
    public LPLVarargs invoke(LPLValue attribute, LPLVarargs varargs) {
        // PairVarargs puts the receiver in front of varargs without copying it, so the callee sees
        // nargs one larger.
        return getAttribute(attribute).call(new LPLVarargs.PairVarargs(this, varargs));
    }

    // class definitions
    @Override
    public LPLValue newInstance() {
        // Only class-like subclasses produce instances; everything else refuses here.
        throw new UnsupportedLPLOperationException(this, "newInstance");
    }

    // iterators
    @Override
    public LPLIterator createIterator() {
        // Iteration is refused by default, and createIterator, hasNext and next are each
        // overridden separately.
        throw new UnsupportedLPLOperationException(this, "createIterator");
    }

    @Override
    public boolean hasNext() {
        throw new UnsupportedLPLOperationException(this, "hasNext");
    }

    @Override
    public LPLVarargs next() {
        throw new UnsupportedLPLOperationException(this, "next");
    }

    // pointers
    @Override
    public void setPointerValue(LPLValue value) {
        // Pointer reads and writes are refused; only pointer-like values override the pair.
        throw new UnsupportedLPLOperationException(this, "setPointerValue");
    }

    @Override
    public LPLValue getPointerValue() {
        throw new UnsupportedLPLOperationException(this, "getPointerValue");
    }
}
