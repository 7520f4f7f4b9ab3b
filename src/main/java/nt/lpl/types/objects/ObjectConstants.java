/*
 * Defines the tag names under which script objects store operator and conversion implementations,
 * each as a Java string and as the LPLString key that LPLObjectInstance and its subclass look up.
 * Because attribute maps are hashed, a stored key matches a tag only when LPLString's equals and
 * hashCode treat the two as equal. Some tags use the double-underscore form, while conversions,
 * equality and membership use plain names such as toString and contains, which share the namespace
 * of ordinary members.
 */
package nt.lpl.types.objects;

import nt.lpl.types.LPLString;

public final class ObjectConstants {

	public static final String STR_OP_INIT = "__init__";
	public static final String STR_OP_CAST = "__cast__";
	/**
	 * These conversion tags back the Java-side conversions; toNumber alone serves int, long, float
	 * and double.
	 */
	public static final String STR_OP_CAST_NUMBER = "toNumber";
	public static final String STR_OP_CAST_STRING = "toString";
	public static final String STR_OP_CAST_BOOLEAN = "toBoolean";
	public static final String STR_OP_CAST_LIST = "toList";
	public static final String STR_OP_CAST_MAP = "toMap";

	public static final String STR_OP_PLUS = "__plus__";
	public static final String STR_OP_MINUS = "__minus__";
	public static final String STR_OP_MULTIPLY = "__multiply__";
	public static final String STR_OP_DIVIDE = "__divide__";
	public static final String STR_OP_MODULE = "__module__";
	/**
	 * Unary minus; distinct from __negate__ below, which backs negate().
	 */
	public static final String STR_OP_NEGATIVE = "__negative__";

	public static final String STR_OP_SHT_L = "__shtleft__";
	public static final String STR_OP_SHT_R = "__shtright__";

	public static final String STR_OP_LOGIC_AND = "__logicand__";
	public static final String STR_OP_LOGIC_OR = "__logicor__";
	public static final String STR_OP_LOGIC_NOT = "__logicnot__";
	public static final String STR_OP_LOGIC_XOR = "__logicxor__";

	/**
	 * The two equality tags are dispatched independently, so an object may define one without the
	 * other; neither is derived from its counterpart.
	 */
	public static final String STR_OP_EQUALS = "equals";
	public static final String STR_OP_NOEQUALS = "notEquals";

	public static final String STR_OP_GR = "__gr__";
	public static final String STR_OP_SM = "__sm__";
	public static final String STR_OP_GREQ = "__greq__";
	public static final String STR_OP_SMEQ = "__smeq__";

	public static final String STR_OP_LENGTH = "__length__";
	public static final String STR_OP_NEGATE = "__negate__";
	/**
	 * Backs the in operator, with the container as receiver and the tested value as operand.
	 */
	public static final String STR_OP_IN = "contains";

	/**
	 * __call__ is fetched by getCall rather than doOp, and __it__ must return something that can
	 * itself create an iterator.
	 */
	public static final String STR_OP_CALL = "__call__";
	public static final String STR_OP_IT = "__it__";

	//Specific Atoms
	public static final String STR_OP_INCREASE = "__increase__";
	public static final String STR_OP_DECREASE = "__decrease__";

	/**
	 * Built once at class load so every lookup reuses the same key objects.
	 */
	public static final LPLString OP_INIT = new LPLString(STR_OP_INIT);
	public static final LPLString OP_CAST = new LPLString(STR_OP_CAST);
	public static final LPLString OP_CAST_NUMBER = new LPLString(STR_OP_CAST_NUMBER);
	public static final LPLString OP_CAST_STRING = new LPLString(STR_OP_CAST_STRING);
	public static final LPLString OP_CAST_BOOLEAN = new LPLString(STR_OP_CAST_BOOLEAN);
	public static final LPLString OP_CAST_LIST = new LPLString(STR_OP_CAST_LIST);
	public static final LPLString OP_CAST_MAP = new LPLString(STR_OP_CAST_MAP);

	public static final LPLString OP_PLUS = new LPLString(STR_OP_PLUS);
	public static final LPLString OP_MINUS = new LPLString(STR_OP_MINUS);
	public static final LPLString OP_MULTIPLY = new LPLString(STR_OP_MULTIPLY);
	public static final LPLString OP_DIVIDE = new LPLString(STR_OP_DIVIDE);
	public static final LPLString OP_MODULE = new LPLString(STR_OP_MODULE);
	public static final LPLString OP_NEGATIVE = new LPLString(STR_OP_NEGATIVE);

	public static final LPLString OP_SHT_L = new LPLString(STR_OP_SHT_L);
	public static final LPLString OP_SHT_R = new LPLString(STR_OP_SHT_R);

	public static final LPLString OP_LOGIC_AND = new LPLString(STR_OP_LOGIC_AND);
	public static final LPLString OP_LOGIC_OR = new LPLString(STR_OP_LOGIC_OR);
	public static final LPLString OP_LOGIC_NOT = new LPLString(STR_OP_LOGIC_NOT);
	public static final LPLString OP_LOGIC_XOR = new LPLString(STR_OP_LOGIC_XOR);

	public static final LPLString OP_EQUALS = new LPLString(STR_OP_EQUALS);
	public static final LPLString OP_NOEQUALS = new LPLString(STR_OP_NOEQUALS);

	public static final LPLString OP_GR = new LPLString(STR_OP_GR);
	public static final LPLString OP_SM = new LPLString(STR_OP_SM);
	public static final LPLString OP_GREQ = new LPLString(STR_OP_GREQ);
	public static final LPLString OP_SMEQ = new LPLString(STR_OP_SMEQ);

	public static final LPLString OP_NEGATE = new LPLString(STR_OP_NEGATE);
	public static final LPLString OP_LENGTH = new LPLString(STR_OP_LENGTH);
	public static final LPLString OP_IN = new LPLString(STR_OP_IN);

	public static final LPLString OP_CALL = new LPLString(STR_OP_CALL);
	public static final LPLString OP_IT = new LPLString(STR_OP_IT);

	public static final LPLString OP_INCREASE = new LPLString(STR_OP_INCREASE);
	public static final LPLString OP_DECREASE = new LPLString(STR_OP_DECREASE);

}
