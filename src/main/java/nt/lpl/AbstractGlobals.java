/*
 * Base type for a chain of global-value scopes, in which getRoot returns this object unless a
 * subclass overrides it.
 */
package nt.lpl;

import nt.lpl.types.LPLValue;

abstract class AbstractGlobals {

    public abstract void setGlobalValue(String name, LPLValue value);

    public abstract LPLValue getGlobalValue(String name);

    AbstractGlobals getRoot() {
        return this;
    }
}
