/*
 * Supplies default behaviour for values that are not primitive. isPrimitive is fixed to false, and
 * nearly every conversion, operator, comparison and call throws UnsupportedLPLOperationException,
 * for subclasses to override selectively. Method invocation is the one path with logic of its own:
 * invoke looks the method up with getAttribute and calls it with this value inserted as the first
 * argument, so a subclass gains methods just by overriding getAttribute. length, in, append,
 * setAttribute, newInstance and setPointerValue are final and always throw, which fixes them as
 * unsupported for every subclass.
 */
package nt.lpl.types;

import java.util.List;
import java.util.Map;

public abstract class LPLSpecialPrimitive extends LPLValue {

    // type introspection
    @Override
    public final boolean isPrimitive() {
        // This is false despite the class name. These values are not LPLPrimitive subclasses and
        // have no wrap() route.
        return false;
    }

    // boxing conversion
    @Override
    public int toJavaInt() {
        // toJavaBoolean and toJavaString are not declared here, so those two conversions come from
        // LPLValue or the subclass instead of throwing by default.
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
    public LPLValue equals(LPLValue value) {
        // Unlike LPLPrimitive, which leaves equals and notEquals undeclared, equality here throws
        // unless a subclass overrides it.
        throw new UnsupportedLPLOperationException(this, "equals");
    }

    @Override
    public LPLValue notEquals(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "notEquals");
    }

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
        throw new UnsupportedLPLOperationException(this, "negate");
    }

    @Override
    public final LPLValue length() {
        throw new UnsupportedLPLOperationException(this, "length");
    }

    @Override
    public final LPLValue in(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "in");
    }

    // list operations
    @Override
    public final LPLValue append(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "append");
    }

    /**
     * This is final, so attributes can be read through a subclass's getAttribute but can never be
     * written on these values.
     */
    @Override
    public final LPLValue setAttribute(LPLValue key, LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "setAttribute");
    }

    @Override
    public LPLValue getAttribute(LPLValue key) {
        // Every invoke overload below starts with this lookup. Until a subclass overrides it, any
        // invoke fails here, and the exception names getAttribute rather than the method that was
        // called.
        throw new UnsupportedLPLOperationException(this, "getAttribute");
    }

    // function operations
    @Override
    public LPLVarargs call() {
        // Unlike in LPLPrimitive, call is not final here, so a subclass may make its values
        // callable.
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

    @Override
    public LPLVarargs invoke(LPLValue attribute) {
        // This follows a receiver-first convention. invoke(name) becomes
        // getAttribute(name).call(this), so the method found receives this value as its only
        // argument.
        return getAttribute(attribute).call(this);
    }

    @Override
    public LPLVarargs invoke(LPLValue attribute, LPLValue arg1) {
        // With one user argument, invoke(name, a) runs as call(this, a), giving two arguments with
        // the receiver first.
        return getAttribute(attribute).call(this, arg1);
    }

    @Override
    public LPLVarargs invoke(LPLValue attribute, LPLValue arg1, LPLValue arg2) {
        return getAttribute(attribute).call(this, arg1, arg2);
    }

    @Override
    public LPLVarargs invoke(LPLValue attribute, LPLValue arg1, LPLValue arg2, LPLValue arg3) {
        // Three user arguments plus the receiver exceed the largest fixed call overload. So this,
        // arg1 and arg2 go into an array, and arg3 is passed alongside that array in an
        // ArrayVarargs; the receiver still comes first.
        return getAttribute(attribute).call(new LPLVarargs.ArrayVarargs(new LPLValue[]{this, arg1, arg2}, arg3));
    }

    @Override
    public LPLVarargs invoke(LPLValue attribute, LPLVarargs varargs) {
        // The receiver is placed ahead of an existing argument list by giving this and varargs, in
        // that order, to a PairVarargs.
        return getAttribute(attribute).call(new LPLVarargs.PairVarargs(this, varargs));
    }

    // class definitions
    @Override
    public final LPLValue newInstance() {
        throw new UnsupportedLPLOperationException(this, "newInstance");
    }

    // iterators
    @Override
    public LPLIterator createIterator() {
        throw new UnsupportedLPLOperationException(this, "createIterator");
    }

    /**
     * hasNext is not final here, so a subclass can act as an iterator itself, which LPLPrimitive
     * subclasses cannot.
     */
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
    public final void setPointerValue(LPLValue value) {
        throw new UnsupportedLPLOperationException(this, "setPointerValue");
    }

    @Override
    public LPLValue getPointerValue() {
        // getPointerValue is not final, unlike setPointerValue, so a subclass may expose a
        // referenced value for reading while still refusing rebinding.
        throw new UnsupportedLPLOperationException(this, "getPointerValue");
    }

}
