package nt.lpl.types;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nt.lpl.types.objects.LPLMap;

/**
 * Common base class for all LPL Type values.
 * Utility methods also implemented in this class include:
 * <ul>
 * <li>{@link #valueOf(Object)}, {@link #valueOf(LPLValue[])} and
 * {@link #valueOf(boolean)}. These methods create instances of {@link LPLValue}
 * from many kinds of Java objects.</li>
 * <li>{@link #toJavaInt()}, {@link #toJavaLong()}, {@link #toJavaFloat()},
 * {@link #toJavaDouble()}, {@link #toJavaBoolean()}, {@link #toJavaString()},
 * {@link #toJavaList()} and {@link #toJavaMap()}: converts
 * {@link LPLValue} instances to Java values.</li>
 * <li>{@link #toLPLNumber()} to {@link #toLPLObject()}: implicitly converts a
 * {@link LPLValue} into another {@link LPLValue} (throwing
 * {@link LPLCastException} if incorrect type).</li>
 * </ul>
 */
public abstract class LPLValue extends LPLVarargs
{

	/**
	 * Package-private, so only classes in nt.lpl.types can extend LPLValue directly.
	 */
	LPLValue()
	{
	}

	/**
	 * Returns the type of this value.
	 * 
	 * @return the type of this value
	 */
	public abstract LPLType getType();

	/**
	 * Determines if this value is undefined or not.
	 * 
	 * @return {@code true} if this value is {@code undefined}; {@code false}
	 * otherwise.
	 */
	public final boolean isUndefined()
	{
		// All is* checks go through getType(), so they follow whatever type a subclass reports.
		return getType() == LPLType.UNDEFINED;
	}

	/**
	 * Determines if this value is null or not.
	 * 
	 * @return {@code true} if this value is {@code null}; {@code false}
	 * otherwise.
	 */
	public final boolean isNull()
	{
		return getType() == LPLType.NULL;
	}

	/**
	 * Determines if this value is a number.
	 * 
	 * @return {@code true} if this value is number; {@code false} otherwise.
	 */
	public final boolean isNumber()
	{
		return getType() == LPLType.NUMBER;
	}

	/**
	 * Determines if this value is boolean or not.
	 * 
	 * @return {@code true} if this value is boolean; {@code false} otherwise.
	 */
	public final boolean isBoolean()
	{
		return getType() == LPLType.BOOLEAN;
	}

	/**
	 * Determines if this value is a string.
	 * 
	 * @return {@code true} if this value is a string; {@code false} otherwise.
	 */
	public final boolean isString()
	{
		return getType() == LPLType.STRING;
	}

	/**
	 * Determines if this value is an array or not.
	 * 
	 * @return {@code true} if this value is an array; {@code false} otherwise.
	 */
	public final boolean isArray()
	{
		return getType() == LPLType.ARRAY;
	}

	/**
	 * Determines if this value is a function or not.
	 * 
	 * @return {@code true} if this value is a function; {@code false} otherwise.
	 */
	public final boolean isFunction()
	{
		return getType() == LPLType.FUNCTION;
	}

	/**
	 * Determines if this value is a iterator or not.
	 * 
	 * @return {@code true} if this value is a iterator; {@code false} otherwise.
	 */
	public final boolean isIterator()
	{
		return getType() == LPLType.ITERATOR;
	}

	/**
	 * Determines if this value is a thread or not.
	 * 
	 * @return {@code true} if this value is a thread; {@code false} otherwise.
	 */
	public final boolean isThread()
	{
		return getType() == LPLType.THREAD;
	}

	/**
	 * Determines if this value is a struct or not.
	 * 
	 * @return {@code true} if this value is a struct; {@code false} otherwise.
	 */
	public final boolean isStruct()
	{
		return getType() == LPLType.STRUCT;
	}

	/**
	 * Determines if this value is an object or not.
	 * 
	 * @return {@code true} if this value is an object; {@code false} otherwise.
	 */
	public final boolean isObject()
	{
		return getType() == LPLType.OBJECT;
	}

	/**
	 * Determines if this value is of a primitive type.
	 * 
	 * @return {@code true} if this value is primitive; {@code false} otherwise
	 */
	public abstract boolean isPrimitive();

	/**
	 * Converts this value to a {@code int}.
	 * 
	 * @return {@code int} value
	 */
	public abstract int toJavaInt();

	/**
	 * Converts this value to a {@code long}.
	 * 
	 * @return {@code long} value
	 */
	public abstract long toJavaLong();

	/**
	 * Converts this value to a {@code float}.
	 * 
	 * @return {@code float} value
	 */
	public abstract float toJavaFloat();

	/**
	 * Converts this value to a {@code double}.
	 * 
	 * @return {@code double} value
	 */
	public abstract double toJavaDouble();

	/**
	 * Converts this value to a {@code boolean}; {@code true} by default.
	 * 
	 * @return {@code boolean} value
	 */
	public boolean toJavaBoolean() {
		// Every value is truthy unless its class overrides this. Null overrides it to return
		// false, and Undefined overrides it to throw.
		return true;
	}

	/**
	 * Converts this value to a {@link String}. By default this is the type name
	 * followed by {@code ::} and the identity string of the object.
	 * 
	 * @return {@link String} value
	 */
	public String toJavaString() {
		// super.toString() is required here. toString() in this class is final and calls
		// toJavaString(), so calling it would recurse without end. Subclasses that do not override
		// this method, NULL among them, use this form.
		return getType().getTypeName() + "::" + super.toString();
	}

	/**
	 * Converts this value to a {@link List}.
	 * 
	 * @return {@link List} value
	 */
	public abstract List<LPLValue> toJavaList();

	/**
	 * Converts this value to a {@link Map}.
	 * 
	 * @return {@link Map} value
	 */
	public abstract Map<LPLValue, LPLValue> toJavaMap();

	/**
	 * Converts this value to a {@link LPLNumber}.
	 * 
	 * @return {@link LPLNumber} value
	 * @throws LPLCastException if this is not a number
	 */
	public LPLNumber toLPLNumber() {
		// All the toLPL* conversions throw by default. Only a subclass of the matching type
		// overrides its own conversion, so calling the wrong one reports both this value and the
		// expected type.
		throw new LPLCastException(this, LPLType.NUMBER);
	}

	/**
	 * Converts this value to a {@link LPLBoolean}.
	 * 
	 * @return {@link LPLBoolean} value
	 */
	public LPLBoolean toLPLBoolean() {
		throw new LPLCastException(this, LPLType.BOOLEAN);
	}

	/**
	 * Converts this value to a {@link LPLString}.
	 * 
	 * @return {@link LPLString} value
	 */
	public LPLString toLPLString() {
		throw new LPLCastException(this, LPLType.STRING);
	}

	/**
	 * Converts this value to a {@link LPLArray}.
	 * 
	 * @return {@link LPLArray} value
	 */
	public LPLArray toLPLArray() {
		throw new LPLCastException(this, LPLType.ARRAY);
	}

	/**
	 * Converts this value to a {@link LPLFunction}.
	 * 
	 * @return {@link LPLFunction} value
	 */
	public LPLFunction toLPLFunction() {
		throw new LPLCastException(this, LPLType.FUNCTION);
	}

	/**
	 * Converts this value to a {@link LPLIterator}.
	 * 
	 * @return {@link LPLIterator} value
	 */
	public LPLIterator toLPLIterator() {
		throw new LPLCastException(this, LPLType.ITERATOR);
	}

	/**
	 * Converts this value to a {@link LPLThread}.
	 * 
	 * @return {@link LPLThread} value
	 */
	public LPLThread toLPLThread() {
		throw new LPLCastException(this, LPLType.THREAD);
	}

	/**
	 * Converts this value to a {@link LPLObject}.
	 * 
	 * @return {@link LPLObject} value
	 */
	public <O extends LPLObject> O toLPLObject() {
		// O is inferred at the call site and not checked here. A result of a different LPLObject
		// subclass fails with ClassCastException where the caller assigns it.
		throw new LPLCastException(this, LPLType.OBJECT);
	}

	/**
	 * Returns the addition of this value and another object.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue plus(LPLValue rhs);

	/**
	 * Returns remainder after subtraction of two objects.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue minus(LPLValue rhs);

	/**
	 * Returns multification result of two objects.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue multiply(LPLValue rhs);

	/**
	 * Returns division result of two objects.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue divide(LPLValue rhs);

	/**
	 * Returns the remaining result of this value for another object.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue module(LPLValue rhs);

	/**
	 * Returns the arithmetic negative value of this object.
	 * 
	 * @return result
	 */
	public abstract LPLValue negative();

	/**
	 * Returns the value of this value after adding by one.
	 *
	 * @return result
	 */
	public abstract LPLValue increase();

	/**
	 * Returns the value of this value after subtracting by one.
	 * @return result
	 */
	public abstract LPLValue decrease();

	/**
	 * Returns result after shift left.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue shiftLeft(LPLValue rhs);

	/**
	 * Returns result after shift right.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue shiftRight(LPLValue rhs);

	/**
	 * Computes logical and of this object and another object.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue logicAnd(LPLValue rhs);

	/**
	 * Computes logical or of this object and another object.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue logicOr(LPLValue rhs);

	/**
	 * Computes logical not of this object.
	 * 
	 * @return result
	 */
	public abstract LPLValue logicNot();

	/**
	 * Computes logical Xor of this object and another object.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue logicXor(LPLValue rhs);

	/**
	 * Determines whether an object equals another object. By default this method
	 * compares this to another object by reference.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return {@link LPLValue#TRUE} if this is the same as another object, or
	 * {@link LPLValue#FALSE} if not
	 */
	public LPLValue equals(LPLValue rhs) {
		// Reference comparison: two distinct instances with the same content are unequal unless a
		// subclass overrides this. The result is always one of the shared TRUE and FALSE
		// instances.
		return this == rhs ? LPLValue.TRUE : LPLValue.FALSE;
	}

	/**
	 * Determines whether an object unequals another object. By default this method
	 * compares this to another object by reference.
	 *
	 * @param rhs
	 *            right-hand operand
	 * @return {@link LPLValue#TRUE} if this is not the same as another object, or
	 * {@link LPLValue#FALSE} if it is
	 */
	public LPLValue notEquals(LPLValue rhs) {
		// This is computed independently of equals(LPLValue). A subclass that overrides one must
		// override the other to keep the two results opposite.
		return this != rhs ? LPLValue.TRUE : LPLValue.FALSE;
	}

	/**
	 * Compares corresponding values of this and another object to see if this
	 * value is greater than another.
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue greaterThan(LPLValue rhs);

	/**
	 * Compares corresponding values of this and another object to see if this
	 * value is smaller than another.
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue smallerThan(LPLValue rhs);

	/**
	 * Compares corresponding values of this and another object to see if this
	 * value is greater than or equals another.
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue greaterOrEqualsThan(LPLValue rhs);

	/**
	 * Compares corresponding values of this and another object to see if this
	 * value is smaller than or equals another.
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue smallerOrEqualsThan(LPLValue rhs);

	/**
	 * Computes logical negation of this object. {@link LPLValue#NULL} negates to
	 * {@link LPLValue#TRUE}.
	 *
	 * @return boolean negation result of this value
	 */
	public abstract LPLValue negate();

	/**
	 * Returns length of this value. Different kind of objects have different
	 * length.
	 * @return length
	 */
	public abstract LPLValue length();

	/**
	 * Determines if this value is contained in another value.
	 *
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public abstract LPLValue in(LPLValue rhs);

	/**
	 * Returns the concatenation of the string forms of this value and another
	 * value, as given by {@link #toJavaString()}.
	 * 
	 * @param rhs
	 *            right-hand operand
	 * @return result
	 */
	public LPLValue concat(LPLValue rhs) {
		// Both operands go through toJavaString(). An UNDEFINED right-hand side throws here, and
		// NULL contributes its default type-name-and-identity form.
		return new LPLString(this.toJavaString().concat(rhs.toJavaString()));
	}

	/**
	 * Appends value to this value.
	 * @param value
	 *            value to append
	 * @return result
	 */
	public abstract LPLValue append(LPLValue value);

	/**
	 * Returns result after setting the value of an index of this object.
	 * @param index
	 *            first
	 * @param value
	 *            second
	 * @return result
	 */
	public abstract LPLValue setAttribute(LPLValue index, LPLValue value);

	/**
	 * Gets the value corresponding to an {@link LPLValue} object.
	 *
	 * @return result
	 */
	public abstract LPLValue getAttribute(LPLValue index);

	/**
	 * Calls a function with no argument.
	 * @return result
	 */
	public abstract LPLVarargs call();

	/**
	 * Calls a function with one argument.
	 * @param first
	 *            first
	 * @return result
	 */
	public abstract LPLVarargs call(LPLValue first);

	/**
	 * Calls a function with two arguments.
	 * @param first
	 *            first
	 * @param second
	 *            second
	 * @return result
	 */
	public abstract LPLVarargs call(LPLValue first, LPLValue second);

	/**
	 * Calls a function with three arguments.
	 * @param first
	 *            first
	 * @param second
	 *            second
	 * @param third
	 *            third
	 * @return result
	 */
	public abstract LPLVarargs call(LPLValue first, LPLValue second, LPLValue third);

	/**
	 * Calls a function with arguments.
	 *
	 * @param args
	 *            arguments to the function
	 * @return the value(s) returned
	 */
	public abstract LPLVarargs call(LPLVarargs args);

	/**
	 * Calls a function with no arguments and returns only the first result.
	 * 
	 * @return result
	 */
	public final LPLValue callLimited() {
		// Results after the first are discarded; the call itself still runs in full.
		return this.call().arg0();
	}

	/**
	 * Calls a function with an argument and returns only the first result.
	 * 
	 * @param first
	 *            first
	 * @return result
	 */
	public final LPLValue callLimited(LPLValue first) {
		return this.call(first).arg0();
	}

	/**
	 * Calls a function with two arguments and returns only the first result.
	 * 
	 * @param first
	 *            first
	 * @param second
	 *            second
	 * @return result
	 */
	public final LPLValue callLimited(LPLValue first, LPLValue second) {
		return this.call(first, second).arg0();
	}

	/**
	 * Calls a function with three arguments and returns only the first result.
	 * 
	 * @param first
	 *            first
	 * @param second
	 *            second
	 * @param third
	 *            third
	 * @return result
	 */
	public final LPLValue callLimited(LPLValue first, LPLValue second, LPLValue third) {
		return this.call(first, second, third).arg0();
	}

	/**
	 * Calls a function with arguments and returns only the first result.
	 * 
	 * @param args
	 *            arguments
	 * @return result
	 * 
	 * @see #call(LPLVarargs)
	 */
	public final LPLValue callLimited(LPLVarargs args) {
		return this.call(args).arg0();
	}

	/**
	 * Invokes the function stored under a key of this value.
	 *
	 * @param index
	 *            key of the function
	 * @return result
	 * 
	 * @see #call()
	 */
	public abstract LPLVarargs invoke(LPLValue index);

	/**
	 * Invokes the function stored under a key of this value.
	 *
	 * @param index
	 *            key of the function
	 * @param first
	 *            first
	 * @return result
	 * 
	 * @see #call(LPLValue)
	 */
	public abstract LPLVarargs invoke(LPLValue index, LPLValue first);

	/**
	 * Invokes the function stored under a key of this value.
	 *
	 * @param index
	 *            key of the function
	 * @param first
	 *            first
	 * @param second
	 *            second
	 * @return result
	 * 
	 * @see #call(LPLValue, LPLValue)
	 */
	public abstract LPLVarargs invoke(LPLValue index, LPLValue first, LPLValue second);

	/**
	 * Invokes the function stored under a key of this value.
	 *
	 * @param index
	 *            key of the function
	 * @param first
	 *            first
	 * @param second
	 *            second
	 * @param third
	 *            third
	 * @return result
	 * 
	 * @see #call(LPLValue, LPLValue, LPLValue)
	 */
	public abstract LPLVarargs invoke(LPLValue index, LPLValue first, LPLValue second, LPLValue third);

	/**
	 * Invokes the function stored under a key of this value.
	 *
	 * @param index
	 *            key of the function
	 * @param args
	 *            arguments
	 * @return result
	 * 
	 * @see #call(LPLVarargs)
	 */
	public abstract LPLVarargs invoke(LPLValue index, LPLVarargs args);

	/**
	 * Invokes the function stored under a key of this value and returns only the
	 * first result.
	 *
	 * @param index
	 *            key of the function
	 * @return result
	 * 
	 * @see #invoke(LPLValue)
	 */
	public final LPLValue invokeLimited(LPLValue index) {
		// As with callLimited, the invocation runs in full and only its first result is returned.
		return this.invoke(index).arg0();
	}

	/**
	 * Invokes the function stored under a key of this value and returns only the
	 * first result.
	 *
	 * @param index
	 *            key of the function
	 * @param first
	 *            first
	 * @return result
	 * 
	 * @see #invoke(LPLValue, LPLValue)
	 */
	public final LPLValue invokeLimited(LPLValue index, LPLValue first) {
		return this.invoke(index, first).arg0();
	}

	/**
	 * Invokes the function stored under a key of this value and returns only the
	 * first result.
	 *
	 * @param index
	 *            key of the function
	 * @param first
	 *            first
	 * @param second
	 *            second
	 * @return result
	 * 
	 * @see #invoke(LPLValue, LPLValue, LPLValue)
	 */
	public final LPLValue invokeLimited(LPLValue index, LPLValue first, LPLValue second) {
		return this.invoke(index, first, second).arg0();
	}

	/**
	 * Invokes the function stored under a key of this value and returns only the
	 * first result.
	 *
	 * @param index
	 *            key of the function
	 * @param first
	 *            first
	 * @param second
	 *            second
	 * @param third
	 *            third
	 * @return result
	 * 
	 * @see #invoke(LPLValue, LPLValue, LPLValue, LPLValue)
	 */
	public final LPLValue invokeLimited(LPLValue index, LPLValue first, LPLValue second, LPLValue third) {
		return this.invoke(index, first, second, third).arg0();
	}

	/**
	 * Invokes the function stored under a key of this value and returns only the
	 * first result.
	 *
	 * @param index
	 *            key of the function
	 * @param args
	 *            arguments
	 * @return result
	 * 
	 * @see #invoke(LPLValue, LPLVarargs)
	 */
	public final LPLValue invokeLimited(LPLValue index, LPLVarargs args) {
		return this.invoke(index, args).arg0();
	}

	/**
	 * Creates an instance of the type of this value.
	 *
	 * @return a new instance from this value
	 */
	public abstract LPLValue newInstance();

	/**
	 * Creates an iterator of this value.
	 * <br>
	 * Arguments yielded by the iterator depend on the type of this value.
	 * 
	 * @return an iterator
	 */
	public abstract LPLIterator createIterator();

	/**
	 * Creates an iterable of this value yielding all values of each step.
	 * 
	 * @see #createIterator()
	 * 
	 * @return iterable of this value
	 */
	public final Iterable<LPLVarargs> createIterable() {
		// Each call to iterator() invokes createIterator() again, so the iterable can be walked
		// more than once, each time with a fresh iterator.
		return this::createIterator;
	}

	/**
	 * Creates an iterable of this value yielding only the first value of each
	 * step.
	 * 
	 * @see #createIterator()
	 * @see #nextLimited()
	 * 
	 * @return iterable of this value
	 */
	public final Iterable<LPLValue> createIterableLimited() {
		// A new LimitedIterator, and with it a new underlying iterator, is made for each call to
		// iterator(). Every for-each loop therefore starts from the beginning.
		return () -> new LimitedIterator();
	}

	/**
	 * Determines if this object has next values.
	 * 
	 * @return {@code true} if has next, otherwise {@code false}
	 * 
	 * @see LPLIterator#hasNext()
	 */
	public abstract boolean hasNext();

	/**
	 * Gets the values of the next step.
	 *
	 * @return values of the next step
	 */
	public abstract LPLVarargs next();

	/**
	 * Gets only the first value of the next step.
	 *
	 * @return first value of the next step
	 * 
	 * @see #next()
	 */
	public final LPLValue nextLimited() {
		// The iterator still advances by a full step; only the values after the first are
		// discarded.
		return this.next().arg0();
	}

	/**
	 * If this object is a pointer, set the single object that it points to.
	 *
	 * @param rhs
	 *            the object that this pointer points to
	 *
	 * @throws UnsupportedLPLOperationException
	 *             if not implemented
	 */
	public abstract void setPointerValue(LPLValue rhs);

	/**
	 * If this object is a pointer, returns the single object that it points to.
	 *
	 * @return object that this pointer points to
	 *
	 * @throws UnsupportedLPLOperationException
	 *             if not implemented
	 */
	public abstract LPLValue getPointerValue();

	@Override
	public final int nargs() {
		// This is final so that every value, whatever its type, always counts as exactly one
		// argument.
		return 1;
	}

	@Override
	public final LPLValue arg(int i) {
		// A single value acts as a varargs of length one. Index 0 is this value, and every other
		// index, negative ones included, yields UNDEFINED rather than throwing.
		return i == 0 ? this : LPLValue.UNDEFINED;
	}

	@Override
	public final LPLValue arg0() {
		return this;
	}

	/**
	 * Returns the string form of this value.
	 * @return result of {@link #toJavaString()}
	 */
	@Override
	public final String toString() {
		// Because this delegates to toJavaString(), string concatenation, String.valueOf or
		// logging of UNDEFINED throws UnsupportedLPLOperationException.
		return this.toJavaString();
	}

	/**
	 * Checks if two objects are equal: both must be values of the same type and
	 * {@link #equals(LPLValue)} must be true.
	 * @param other
	 *            object to compare with
	 * @return {@code true} if equal, otherwise {@code false}
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof LPLValue) {
			final LPLValue another = (LPLValue) other;
			// The cast to LPLValue above is what makes this call select equals(LPLValue); without
			// it the call would recurse into this method. The type check runs first, so overrides
			// of equals(LPLValue) only see operands of their own type here. For two undefined
			// values the types match and the Undefined override throws, so this method throws
			// instead of returning false.
			return this.getType() == another.getType() && this.equals(another).toJavaBoolean();
		} else
			return false;
	}

	@Override
	public int hashCode() {
		// Hash-based collections require equal objects to share a hash code. A subclass whose
		// equals(LPLValue) treats distinct instances as equal must therefore override this method
		// as well.
		return super.hashCode();
	}

	/**
	 * Static instance of type {@code undefined}.
	 *
	 * @see LPLType#UNDEFINED
	 */
	public static final LPLValue UNDEFINED = new Undefined();

	/**
	 * Static instance of type {@code null}.
	 *
	 * @see LPLType#NULL
	 */
	public static final LPLValue NULL = new Null();

	/**
	 * Static instance of boolean value {@code true}.
	 *
	 * @see LPLType#BOOLEAN
	 */
	public static final LPLValue TRUE = new LPLBoolean(true);

	/**
	 * Static instance of boolean value {@code false}.
	 *
	 * @see LPLType#BOOLEAN
	 */
	public static final LPLValue FALSE = new LPLBoolean(false);

	/**
	 * Static instance of number value -1; {@link LPLNumber.LPLInteger} by default.
	 *
	 * @see LPLType#NUMBER
	 */
	public static final LPLValue MINUSONE = new LPLNumber.LPLInteger(-1);

	/**
	 * Static instance of number value 0; {@link LPLNumber.LPLInteger} by default.
	 *
	 * @see LPLType#NUMBER
	 */
	public static final LPLValue ZERO = new LPLNumber.LPLInteger(0);

	/**
	 * Static instance of number value 1; {@link LPLNumber.LPLInteger} by default.
	 *
	 * @see LPLType#NUMBER
	 */
	public static final LPLValue ONE = new LPLNumber.LPLInteger(1);

	/**
	 * Creates an {@link LPLValue} for an Object.
	 * 
	 * @param obj
	 *            Object to make into an {@link LPLValue}
	 * @return created {@link LPLValue}
	 * 
	 * @throws ClassCastException if cannot cast
	 */
	@SuppressWarnings("unchecked")
	public static final LPLValue valueOf(Object obj) throws ClassCastException {
		// The LPLValue test must come first so that existing values are returned as they are
		// instead of being wrapped again. A null argument fails every instanceof test and reaches
		// the final branch, where obj.toString() throws NullPointerException rather than
		// ClassCastException. An Iterator is accepted with an unchecked cast, so its elements are
		// not checked until they are stepped through.
		if (obj instanceof LPLValue)
			return (LPLValue) obj;
		else if (obj instanceof Number) {
			// Float and Double are tested before the general Number case so they keep their
			// fraction. A Float is widened here, e.g. 1.1f becomes 1.100000023841858, and is
			// stored as LPLDouble.
			if (obj instanceof Float || obj instanceof Double)
				return new LPLNumber.LPLDouble(((Number) obj).doubleValue());
			// Every other Number goes through longValue(). A boxed Integer passed as Object
			// therefore becomes LPLLong, while valueOf(Integer) gives LPLInteger. BigDecimal 3.9
			// becomes 3, and a BigInteger keeps only its low 64 bits, e.g. 2^64 + 1 becomes 1.
			return new LPLNumber.LPLLong(((Number) obj).longValue());
		} else if (obj instanceof Character || obj instanceof String)
			return new LPLString(obj.toString());
		else if (obj instanceof Boolean)
			return valueOf((Boolean) obj);
		else if (obj instanceof List<?>)
			return valueOf((List<?>) obj);
		else if (obj instanceof Map)
			return valueOf((Map<?, ?>) obj);
		else if (obj instanceof Thread)
			return new LPLThread((Thread) obj);
		else if (obj instanceof Iterator<?>)
			return valueOf((Iterator<? extends LPLValue>) obj);
		else
			throw new ClassCastException("Class " + obj.toString() + " cannot be cast to any LPL type.");
	}

	/**
	 * byte and short are widened to int and stored as LPLInteger. Among the integral overloads,
	 * only long and Long produce LPLLong.
	 */
	public static final LPLValue valueOf(byte value) {
		return new LPLNumber.LPLInteger(value);
	}

	public static final LPLValue valueOf(short value) {
		return new LPLNumber.LPLInteger(value);
	}

	public static final LPLValue valueOf(int value) {
		return new LPLNumber.LPLInteger(value);
	}

	public static final LPLValue valueOf(long value) {
		return new LPLNumber.LPLLong(value);
	}

	public static final LPLValue valueOf(float value) {
		// Unlike valueOf(Object), which turns a Float into LPLDouble, this overload keeps the
		// value as LPLFloat.
		return new LPLNumber.LPLFloat(value);
	}

	public static final LPLValue valueOf(double value) {
		return new LPLNumber.LPLDouble(value);
	}

	public static final LPLValue valueOf(char value) {
		return new LPLString(Character.toString(value));
	}

	public static final LPLValue valueOf(boolean value) {
		// Returns the shared instances, so two calls with the same flag yield the same object,
		// which the default reference comparison treats as equal.
		return value ? LPLValue.TRUE : LPLValue.FALSE;
	}

	public static final LPLValue valueOf(Byte value) {
		return new LPLNumber.LPLInteger(value);
	}

	public static final LPLValue valueOf(Short value) {
		return new LPLNumber.LPLInteger(value);
	}

	public static final LPLValue valueOf(Integer value) {
		return new LPLNumber.LPLInteger(value.intValue());
	}

	public static final LPLValue valueOf(Long value) {
		return new LPLNumber.LPLLong(value.longValue());
	}

	public static final LPLValue valueOf(Float value) {
		return new LPLNumber.LPLFloat(value.floatValue());
	}

	public static final LPLValue valueOf(Double value) {
		return new LPLNumber.LPLDouble(value.doubleValue());
	}

	public static final LPLValue valueOf(Character value) {
		return new LPLString(Character.toString(value));
	}

	public static final LPLValue valueOf(Boolean value) {
		// The argument is unboxed, so a null Boolean throws NullPointerException. The other boxed
		// overloads above behave the same way.
		return value ? LPLValue.TRUE : LPLValue.FALSE;
	}

	public static final LPLValue valueOf(String s) {
		return new LPLString(s);
	}

	public static final LPLValue valueOf(List<?> list)  throws ClassCastException {
		try {
			@SuppressWarnings("unchecked")
			final LPLArray arr = new LPLArray((List<LPLValue>) list);
		} catch (Throwable t) {
			// Each element goes through valueOf(Object), so nested lists, maps and iterators are
			// converted recursively and existing LPLValues are kept as they are. A null element
			// throws NullPointerException and an unsupported one throws ClassCastException, either
			// of which aborts the whole conversion.
			return new LPLArray(list.stream().map(obj -> LPLValue.valueOf(obj)).collect(Collectors.toList()));
		}
		// The array is built from a newly collected list, not from the caller's list, so later
		// changes to the caller's list do not reach it.
		return new LPLArray(list.stream().map(obj -> LPLValue.valueOf(obj)).collect(Collectors.toList()));
	}

	public static final LPLValue valueOf(LPLValue... value) {
		return new LPLArray(value);
	}

	public static final LPLValue valueOf(Map<?, ?> map) throws ClassCastException {
		try {
			@SuppressWarnings("unchecked")
			final LPLMap struct = new LPLMap((Map<LPLValue, LPLValue>) map);
		} catch (Throwable t) {
			// Keys and values are converted recursively with valueOf(Object). Collectors.toMap
			// throws IllegalStateException when two converted keys are equal. A null key or value
			// throws NullPointerException from valueOf(Object).
			return new LPLMap(map.entrySet().stream().collect(Collectors.toMap(entry -> LPLValue.valueOf(entry.getKey()), entry -> LPLValue.valueOf(entry.getValue()))));
		}
		// The map passed on is newly collected, so later changes to the caller's map do not reach
		// it.
		return new LPLMap(map.entrySet().stream().collect(Collectors.toMap(entry -> LPLValue.valueOf(entry.getKey()), entry -> LPLValue.valueOf(entry.getValue()))));
	}

	/**
	 * Converts a Java Thread into a {@link LPLThread}.
	 * 
	 * @param thread
	 *            object to make into a {@link LPLThread}
	 * 
	 * @return generated {@link LPLThread}
	 */
	public static final LPLValue valueOf(Thread thread) {
		return new LPLThread(thread);
	}

	/**
	 * Converts a Java Iterator into a {@link LPLIterator}. Each step yields the
	 * element followed by its running index; the same varargs instance is reused
	 * for every step.
	 * 
	 * @param it
	 *            object to make into a {@link LPLIterator}
	 * 
	 * @return generated {@link LPLIterator}
	 */
	public static final LPLIterator valueOf(Iterator<? extends LPLValue> it) {
		// The two-slot array and its varargs wrapper are created once per conversion and shared by
		// every step. Each call to next() therefore overwrites the values returned by the previous
		// call. A caller that keeps a step's result past the next call must copy its values first.
		final LPLValue[] itArgs = new LPLValue[2];
		final ArrayVarargs res = new LPLVarargs.ArrayVarargs(itArgs, EMPTY);
		return new LPLIterator() {

			private int count = 0;

			@Override
			public final boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public final LPLVarargs next() {
				// The unchecked cast in valueOf(Object) is only checked here. An element that is
				// not an LPLValue raises ClassCastException on this assignment, not when the
				// iterator is converted.
				itArgs[0] = it.next();
				// The index is read before it is incremented, so the first step yields index 0,
				// the second 1, and so on. If the wrapped it.next() throws, neither slot nor the
				// counter changes.
				itArgs[1] = new LPLNumber.LPLInteger(count++);
				return res;
			}
		};
	}

	/**
	 * Every operation of this class throws UnsupportedLPLOperationException, including truthiness,
	 * string form, equality and concat. An undefined value therefore cannot take part in any
	 * expression without failing. The class is private, and UNDEFINED is the only instance created
	 * in this file.
	 */
	private static final class Undefined extends LPLValue
	{
		@Override
		public final LPLType getType() {
			return LPLType.UNDEFINED;
		}

		@Override
		public boolean isPrimitive() {
			// Unlike Null, undefined does not count as primitive.
			return false;
		}

		@Override
		public int toJavaInt() {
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
		public boolean toJavaBoolean() {
			// Overrides the truthy default so that an undefined value used as a condition throws
			// instead of counting as true.
			throw new UnsupportedLPLOperationException(this, "toJavaBoolean");
		}

		@Override
		public String toJavaString() {
			throw new UnsupportedLPLOperationException(this, "toJavaString");
		}

		@Override
		public List<LPLValue> toJavaList() {
			throw new UnsupportedLPLOperationException(this, "toJavaList");
		}

		@Override
		public Map<LPLValue, LPLValue> toJavaMap() {
			throw new UnsupportedLPLOperationException(this, "toJavaMap");
		}

		@Override
		public LPLValue plus(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "plus");
		}

		@Override
		public LPLValue minus(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "minus");
		}

		@Override
		public LPLValue multiply(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "multiply");
		}

		@Override
		public LPLValue divide(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "divide");
		}

		@Override
		public LPLValue module(LPLValue rhs) {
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

		@Override
		public LPLValue shiftLeft(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "shiftLeft");
		}

		@Override
		public LPLValue shiftRight(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "shiftRight");
		}

		@Override
		public LPLValue logicAnd(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "logicAnd");
		}

		@Override
		public LPLValue logicOr(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "logicOr");
		}

		@Override
		public LPLValue logicNot() {
			throw new UnsupportedLPLOperationException(this, "logicNot");
		}

		@Override
		public LPLValue logicXor(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "logicXor");
		}

		@Override
		public LPLValue equals(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "equals");
		}

		@Override
		public LPLValue notEquals(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "notEquals");
		}

		@Override
		public LPLValue greaterThan(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "greaterThan");
		}

		@Override
		public LPLValue smallerThan(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "smallerThan");
		}

		@Override
		public LPLValue greaterOrEqualsThan(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "greaterOrEqualsThan");
		}

		@Override
		public LPLValue smallerOrEqualsThan(LPLValue rhs) {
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
		public LPLValue in(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "in");
		}

		@Override
		public LPLValue concat(LPLValue rhs) {
			// Overrides the base concat, which would otherwise call toJavaString() on this value.
			throw new UnsupportedLPLOperationException(this, "concat");
		}

		@Override
		public LPLValue append(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "append");
		}

		@Override
		public LPLValue setAttribute(LPLValue index, LPLValue value) {
			throw new UnsupportedLPLOperationException(this, "setAttribute");
		}

		@Override
		public LPLValue getAttribute(LPLValue index) {
			throw new UnsupportedLPLOperationException(this, "getAttribute");
		}

		@Override
		public LPLVarargs call() {
			throw new UnsupportedLPLOperationException(this, "call");
		}

		@Override
		public LPLVarargs call(LPLValue first) {
			throw new UnsupportedLPLOperationException(this, "call");
		}

		@Override
		public LPLVarargs call(LPLValue first, LPLValue second) {
			throw new UnsupportedLPLOperationException(this, "call");
		}

		@Override
		public LPLVarargs call(LPLValue first, LPLValue second, LPLValue third) {
			throw new UnsupportedLPLOperationException(this, "call");
		}

		@Override
		public LPLVarargs call(LPLVarargs args) {
			throw new UnsupportedLPLOperationException(this, "call");
		}

		@Override
		public LPLVarargs invoke(LPLValue index) {
			throw new UnsupportedLPLOperationException(this, "invoke");
		}

		@Override
		public LPLVarargs invoke(LPLValue index, LPLValue first) {
			throw new UnsupportedLPLOperationException(this, "invoke");
		}

		@Override
		public LPLVarargs invoke(LPLValue index, LPLValue first, LPLValue second) {
			throw new UnsupportedLPLOperationException(this, "invoke");
		}

		@Override
		public LPLVarargs invoke(LPLValue index, LPLValue first, LPLValue second, LPLValue third) {
			throw new UnsupportedLPLOperationException(this, "invoke");
		}

		@Override
		public LPLVarargs invoke(LPLValue index, LPLVarargs args) {
			throw new UnsupportedLPLOperationException(this, "invoke");
		}

		@Override
		public LPLValue newInstance() {
			throw new UnsupportedLPLOperationException(this, "newInstance");
		}

		@Override
		public LPLIterator createIterator() {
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

		@Override
		public void setPointerValue(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "setPointerValue");
		}

		@Override
		public LPLValue getPointerValue() {
			throw new UnsupportedLPLOperationException(this, "getPointerValue");
		}
	}

	/**
	 * NULL is the only instance created in this file. It is primitive and falsy, and it negates to
	 * TRUE. It keeps the base equals, notEquals, concat and toJavaString, so NULL equals itself by
	 * reference.
	 */
	private static final class Null extends LPLValue
	{
		@Override
		public final LPLType getType() {
			return LPLType.NULL;
		}

		@Override
		public boolean isPrimitive() {
			return true;
		}

		@Override
		public int toJavaInt() {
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
		public boolean toJavaBoolean() {
			return false;
		}

		@Override
		public List<LPLValue> toJavaList() {
			throw new UnsupportedLPLOperationException(this, "toJavaList");
		}

		@Override
		public Map<LPLValue, LPLValue> toJavaMap() {
			throw new UnsupportedLPLOperationException(this, "toJavaMap");
		}

		@Override
		public LPLValue plus(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "plus");
		}

		@Override
		public LPLValue minus(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "minus");
		}

		@Override
		public LPLValue multiply(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "multiply");
		}

		@Override
		public LPLValue divide(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "divide");
		}

		@Override
		public LPLValue module(LPLValue rhs) {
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

		@Override
		public LPLValue shiftLeft(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "shiftLeft");
		}

		@Override
		public LPLValue shiftRight(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "shiftRight");
		}

		@Override
		public LPLValue logicAnd(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "logicAnd");
		}

		@Override
		public LPLValue logicOr(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "logicOr");
		}

		@Override
		public LPLValue logicNot() {
			throw new UnsupportedLPLOperationException(this, "logicNot");
		}

		@Override
		public LPLValue logicXor(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "logicXor");
		}

		@Override
		public LPLValue greaterThan(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "greaterThan");
		}

		@Override
		public LPLValue smallerThan(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "smallerThan");
		}

		@Override
		public LPLValue greaterOrEqualsThan(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "greaterOrEqualsThan");
		}

		@Override
		public LPLValue smallerOrEqualsThan(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "smallerOrEqualsThan");
		}

		@Override
		public LPLValue negate() {
			// NULL negates to TRUE as the contract of negate() states, while its arithmetic and
			// logic operators still throw.
			return LPLValue.TRUE;
		}

		@Override
		public LPLValue length() {
			throw new UnsupportedLPLOperationException(this, "length");
		}

		@Override
		public LPLValue in(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "in");
		}

		@Override
		public LPLValue append(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "append");
		}

		@Override
		public LPLValue setAttribute(LPLValue index, LPLValue value) {
			throw new UnsupportedLPLOperationException(this, "setAttribute");
		}

		@Override
		public LPLValue getAttribute(LPLValue index) {
			throw new UnsupportedLPLOperationException(this, "getAttribute");
		}

		@Override
		public LPLVarargs call() {
			throw new UnsupportedLPLOperationException(this, "call");
		}

		@Override
		public LPLVarargs call(LPLValue first) {
			throw new UnsupportedLPLOperationException(this, "call");
		}

		@Override
		public LPLVarargs call(LPLValue first, LPLValue second) {
			throw new UnsupportedLPLOperationException(this, "call");
		}

		@Override
		public LPLVarargs call(LPLValue first, LPLValue second, LPLValue third) {
			throw new UnsupportedLPLOperationException(this, "call");
		}

		@Override
		public LPLVarargs call(LPLVarargs args) {
			throw new UnsupportedLPLOperationException(this, "call");
		}

		@Override
		public LPLVarargs invoke(LPLValue index) {
			throw new UnsupportedLPLOperationException(this, "invoke");
		}

		@Override
		public LPLVarargs invoke(LPLValue index, LPLValue first) {
			throw new UnsupportedLPLOperationException(this, "invoke");
		}

		@Override
		public LPLVarargs invoke(LPLValue index, LPLValue first, LPLValue second) {
			throw new UnsupportedLPLOperationException(this, "invoke");
		}

		@Override
		public LPLVarargs invoke(LPLValue index, LPLValue first, LPLValue second, LPLValue third) {
			throw new UnsupportedLPLOperationException(this, "invoke");
		}

		@Override
		public LPLVarargs invoke(LPLValue index, LPLVarargs args) {
			throw new UnsupportedLPLOperationException(this, "invoke");
		}

		@Override
		public LPLValue newInstance() {
			throw new UnsupportedLPLOperationException(this, "newInstance");
		}

		@Override
		public LPLIterator createIterator() {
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

		@Override
		public void setPointerValue(LPLValue rhs) {
			throw new UnsupportedLPLOperationException(this, "setPointerValue");
		}

		@Override
		public LPLValue getPointerValue() {
			throw new UnsupportedLPLOperationException(this, "getPointerValue");
		}
	}

	/**
	 * Not static because it calls createIterator() on the enclosing value.
	 */
	private final class LimitedIterator implements Iterator<LPLValue> {
		/**
		 * The underlying iterator is created together with this object, that is, when iterator()
		 * is called. A value whose createIterator() throws fails at that point, before the first
		 * hasNext().
		 */
		private final Iterator<LPLVarargs> it = createIterator();

		@Override
		public final boolean hasNext() {
			return it.hasNext();
		}

		@Override
		public final LPLValue next() {
			// Only the first value of each step is kept. For iterators made by valueOf(Iterator)
			// that is the element, and the running index is dropped.
			return it.next().arg0();
		}
	}

}
