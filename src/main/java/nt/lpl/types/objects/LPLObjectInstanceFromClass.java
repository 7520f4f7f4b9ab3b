/*
 * Builds an object instance bound to a class, taking its operators and call behaviour from that
 * class while keeping its own attribute map for data. Operator lookups ignore the instance's own
 * attributes entirely, whereas getAttribute checks them before the class.
 */
package nt.lpl.types.objects;

import nt.lpl.LPLRuntimeException;
import nt.lpl.types.LPLString;
import nt.lpl.types.LPLValue;

public class LPLObjectInstanceFromClass extends LPLObjectInstance {

	private final LPLClass __class;

	/**
	 * A null class is rejected at construction, since every lookup below dereferences it.
	 */
	public LPLObjectInstanceFromClass(LPLClass assignedClass) {
		super();
		if (assignedClass == null)
			throw new NullPointerException();
		else
			this.__class = assignedClass;
	}

	@Override
	final LPLValue doOp(LPLString opTag) {
		LPLValue val = this.__class.getAttribute(opTag);
		// Treats both UNDEFINED and null from the class as a missing operation.
		if (val != UNDEFINED && val != null)
			return val.callLimited(this);
		else
			throw new LPLRuntimeException("Operation " + opTag + " not implemented");
	}

	@Override
	final LPLValue doOp(LPLString opTag, LPLValue arg0) {
		LPLValue val = this.__class.getAttribute(opTag);
		if (val != UNDEFINED && val != null)
			return val.callLimited(this, arg0);
		else
			throw new LPLRuntimeException("Operation " + opTag + " not implemented");
	}

	@Override
	final LPLValue doOp(LPLString opTag, LPLValue arg0, LPLValue arg1) {
		LPLValue val = this.__class.getAttribute(opTag);
		if (val != UNDEFINED && val != null)
			return val.callLimited(this, arg0, arg1);
		else
			throw new LPLRuntimeException("Operation " + opTag + " not implemented");
	}
	
	@Override
	final LPLValue getCall() {
		LPLValue val = this.__class.getAttribute(ObjectConstants.OP_CALL);
		if (val == UNDEFINED)
			throw new LPLRuntimeException("Operator " + ObjectConstants.OP_CALL + " is not implemented");
		else
			return val;
	}

	// Own attributes first, then falls back to the class
	@Override
	public LPLValue getAttribute(LPLValue key) {
		LPLValue val = this.attributes.get(key);
		// A key stored with a null value also falls through to the class, and a null from the
		// class becomes UNDEFINED.
		if (val == null) {
			val = this.__class.getAttribute(key);
			return val == null ? UNDEFINED : val;
		}
		return val;
	}

}
