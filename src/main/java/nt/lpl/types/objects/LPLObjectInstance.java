/*
 * Makes a script object whose operators, conversions and calls are all supplied by its own
 * attributes: each operator looks up a fixed tag from ObjectConstants in the attribute map and
 * calls the stored value with the object itself as first argument. A missing tag raises an
 * LPLRuntimeException naming the tag instead of falling back to a default. The doOp and getCall
 * lookups are package-private and overridable, so a subclass can resolve tags elsewhere while
 * every operator method stays final and routes through them. Plain attribute reads and writes go
 * straight to the map.
 */
package nt.lpl.types.objects;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import nt.lpl.LPLRuntimeException;
import nt.lpl.types.LPLIterator;
import nt.lpl.types.LPLObject;
import nt.lpl.types.LPLString;
import nt.lpl.types.LPLValue;
import nt.lpl.types.LPLVarargs;
import nt.lpl.types.UnsupportedLPLOperationException;

public class LPLObjectInstance extends LPLObject implements Iterable<Map.Entry<LPLValue, LPLValue>> {

	/**
	 * Holds both ordinary members and operator implementations keyed by tag; the subclass reads it
	 * directly.
	 */
	protected final HashMap<LPLValue, LPLValue> attributes;

	public LPLObjectInstance() {
		this.attributes = new HashMap<LPLValue, LPLValue>();
	}

	/**
	 * Stores the given map itself, not a copy.
	 */
	public LPLObjectInstance(HashMap<LPLValue, LPLValue> attributes) {
		this.attributes = Objects.requireNonNull(attributes);
	}
	
	/**
	 * Passes this as the receiver ahead of any operands, so for a + b the __plus__ attribute is
	 * called as (a, b); UNDEFINED as the default lets an absent tag be told apart and reported.
	 */
	LPLValue doOp(LPLString opTag) {
		LPLValue val = this.attributes.getOrDefault(opTag, UNDEFINED);
		if (val == UNDEFINED)
			throw new LPLRuntimeException("Operation " + opTag + " not implemented");
		else
			return val.callLimited(this);
	}

	LPLValue doOp(LPLString opTag, LPLValue arg0) {
		LPLValue val = this.attributes.getOrDefault(opTag, UNDEFINED);
		if (val == UNDEFINED)
			throw new LPLRuntimeException("Operation " + opTag + " not implemented");
		else
			return val.callLimited(this, arg0);
	}

	LPLValue doOp(LPLString opTag, LPLValue arg0, LPLValue arg1) {
		LPLValue val = this.attributes.getOrDefault(opTag, UNDEFINED);
		if (val == UNDEFINED)
			throw new LPLRuntimeException("Operation " + opTag + " not implemented");
		else
			return val.callLimited(this, arg0, arg1);
	}

	/**
	 * Returns the callable without invoking it so each call overload can prepend this to its own
	 * arguments.
	 */
	LPLValue getCall() {
		LPLValue val = this.attributes.getOrDefault(ObjectConstants.OP_CALL, UNDEFINED);
		if (val == UNDEFINED)
			throw new LPLRuntimeException("Operator " + ObjectConstants.OP_CALL + " is not implemented");
		else
			return val;
	}

	@Override
	public final int toJavaInt() {
		// Each numeric conversion calls the toNumber attribute afresh and then converts whatever
		// it returns, so the script function runs once per conversion and its result must itself
		// support the requested Java type.
		return this.doOp(ObjectConstants.OP_CAST_NUMBER).toJavaInt();
	}
	
	@Override
	public final long toJavaLong() {
		return this.doOp(ObjectConstants.OP_CAST_NUMBER).toJavaLong();
	}
	
	@Override
	public final float toJavaFloat() {
		return this.doOp(ObjectConstants.OP_CAST_NUMBER).toJavaFloat();
	}
	
	@Override
	public final double toJavaDouble() {
		return this.doOp(ObjectConstants.OP_CAST_NUMBER).toJavaDouble();
	}
	
	@Override
	public final boolean toJavaBoolean() {
		return this.doOp(ObjectConstants.OP_CAST_BOOLEAN).toJavaBoolean();
	}
	
	@Override
	public final String toJavaString() {
		return this.doOp(ObjectConstants.OP_CAST_STRING).toJavaString();
	}
	
	@Override
	public final List<LPLValue> toJavaList() {
		return this.doOp(ObjectConstants.OP_CAST_LIST).toJavaList();
	}
	
	@Override
	public final Map<LPLValue, LPLValue> toJavaMap() {
		return this.doOp(ObjectConstants.OP_CAST_MAP).toJavaMap();
	}

	@Override
	public final LPLValue plus(LPLValue value) {
		return this.doOp(ObjectConstants.OP_PLUS, value);
	}
	
	@Override
	public final LPLValue minus(LPLValue value) {
		return this.doOp(ObjectConstants.OP_MINUS, value);
	}
	
	@Override
	public final LPLValue multiply(LPLValue value) {
		return this.doOp(ObjectConstants.OP_MULTIPLY, value);
	}
	
	@Override
	public final LPLValue divide(LPLValue value) {
		return this.doOp(ObjectConstants.OP_DIVIDE, value);
	}
	
	@Override
	public final LPLValue module(LPLValue value) {
		return this.doOp(ObjectConstants.OP_MODULE, value);
	}

	@Override
	public final LPLValue negative() {
		return this.doOp(ObjectConstants.OP_NEGATIVE);
	}

	@Override
	public final LPLValue increase() {
		return this.doOp(ObjectConstants.OP_INCREASE);
	}

	@Override
	public final LPLValue decrease() {
		return this.doOp(ObjectConstants.OP_DECREASE);
	}
	
	@Override
	public final LPLValue shiftLeft(LPLValue value) {
		return this.doOp(ObjectConstants.OP_SHT_L, value);
	}
	
	@Override
	public final LPLValue shiftRight(LPLValue value) {
		return this.doOp(ObjectConstants.OP_SHT_R, value);
	}
	
	@Override
	public final LPLValue logicAnd(LPLValue value) {
		return this.doOp(ObjectConstants.OP_LOGIC_AND, value);
	}
	
	@Override
	public final LPLValue logicOr(LPLValue value) {
		return this.doOp(ObjectConstants.OP_LOGIC_OR, value);
	}
	
	@Override
	public final LPLValue logicNot() {
		return this.doOp(ObjectConstants.OP_LOGIC_NOT);
	}
	
	@Override
	public final LPLValue logicXor(LPLValue value) {
		return this.doOp(ObjectConstants.OP_LOGIC_XOR, value);
	}
	
	@Override
	public final LPLValue equals(LPLValue value) {
		// Returns whatever the equals attribute returns, which need not be TRUE or FALSE.
		return this.doOp(ObjectConstants.OP_EQUALS, value);
	}
	
	@Override
	public final LPLValue notEquals(LPLValue value) {
		return this.doOp(ObjectConstants.OP_NOEQUALS, value);
	}
	
	@Override
	public final LPLValue greaterThan(LPLValue value) {
		return this.doOp(ObjectConstants.OP_GR, value);
	}
	
	@Override
	public final LPLValue smallerThan(LPLValue value) {
		return this.doOp(ObjectConstants.OP_SM, value);
	}
	
	@Override
	public final LPLValue greaterOrEqualsThan(LPLValue value) {
		return this.doOp(ObjectConstants.OP_GREQ, value);
	}
	
	@Override
	public final LPLValue smallerOrEqualsThan(LPLValue value) {
		return this.doOp(ObjectConstants.OP_SMEQ, value);
	}
	
	@Override
	public final LPLValue negate() {
		return this.doOp(ObjectConstants.OP_NEGATE);
	}
	
	@Override
	public final LPLValue length() {
		return this.doOp(ObjectConstants.OP_LENGTH);
	}

	@Override
	public final LPLValue in(LPLValue value) {
		return this.doOp(ObjectConstants.OP_IN, value);
	}
	
	@Override
	public LPLValue setAttribute(LPLValue key, LPLValue value) {
		this.attributes.put(key, value);
		return this;
	}

	@Override
	public LPLValue getAttribute(LPLValue key) {
		// Unlike the operator lookups, a missing key yields UNDEFINED rather than an error.
		return this.attributes.getOrDefault(key, UNDEFINED);
	}
	
	@Override
	public final LPLVarargs call() {
		// The callable receives this first, so a script call obj(x) reaches __call__ as (obj, x).
		return this.getCall().call(this);
	}

	@Override
	public final LPLVarargs call(LPLValue arg0) {
		return this.getCall().call(this, arg0);
	}

	@Override
	public final LPLVarargs call(LPLValue arg0, LPLValue arg1) {
		return this.getCall().call(this, arg0, arg1);
	}

	@Override
	public final LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
		// With three arguments plus the receiver, all four are packed into one varargs value
		// before calling.
		return this.getCall().call(varargsOf(this, arg0, arg1, arg2));
	}

	@Override
	public final LPLVarargs call(LPLVarargs args) {
		return this.getCall().call(varargsOf(this, args));
	}
	
	@Override
	public final LPLValue newInstance() {
		// Always fails: an instance cannot be instantiated again.
		throw new UnsupportedLPLOperationException(this, "newInstance");
	}

	@Override
	public final LPLIterator createIterator() {
		// The value returned by __it__ is asked for its own iterator, so the attribute may return
		// any value that creates one, such as an LPLMap.
		return this.doOp(ObjectConstants.OP_IT).createIterator();
	}
	
	/**
	 * These accessors return live views of the attribute map, so removals through them change the
	 * object.
	 */
	public final Set<Map.Entry<LPLValue, LPLValue>> getAttributesEntrySet() {
		return this.attributes.entrySet();
	}
	
	public final Set<LPLValue> getAttributesKeySet() {
		return this.attributes.keySet();
	}
	
	public final Collection<LPLValue> getAttributesValues() {
		return this.attributes.values();
	}
	
	@Override
	public final Iterator<Map.Entry<LPLValue, LPLValue>> iterator() {
		// Java-side iteration walks the raw attributes and ignores __it__, unlike createIterator.
		return this.attributes.entrySet().iterator();
	}
	
}
