package nt.lpl.compiler;

import nt.lpl.types.LPLFunction;
import nt.lpl.types.LPLString;
import nt.lpl.types.LPLValue;
import nt.lpl.types.LPLVarargs;
import nt.lpl.types.objects.ObjectConstants;

/**
 * Runtime helpers that generated classes call by name, so their names and descriptors must stay
 * as JavaBuilder emits them.
 */
public final class SupportOperations {

    private SupportOperations() {
    }

    /**
     * new C(args): an instance of C whose __init__ has run with the instance and args.
     */
    public static LPLValue createObjectInstance(LPLValue cls) {
        LPLValue instance = cls.newInstance();
        instance.invoke(ObjectConstants.OP_INIT);
        return instance;
    }

    public static LPLValue createObjectInstance(LPLValue cls, LPLValue arg1) {
        LPLValue instance = cls.newInstance();
        instance.invoke(ObjectConstants.OP_INIT, arg1);
        return instance;
    }

    public static LPLValue createObjectInstance(LPLValue cls, LPLValue arg1, LPLValue arg2) {
        LPLValue instance = cls.newInstance();
        instance.invoke(ObjectConstants.OP_INIT, arg1, arg2);
        return instance;
    }

    public static LPLValue createObjectInstance(LPLValue cls, LPLValue arg1, LPLValue arg2, LPLValue arg3) {
        LPLValue instance = cls.newInstance();
        instance.invoke(ObjectConstants.OP_INIT, arg1, arg2, arg3);
        return instance;
    }

    public static LPLValue createObjectInstance(LPLValue cls, LPLVarargs args) {
        LPLValue instance = cls.newInstance();
        instance.invoke(ObjectConstants.OP_INIT, args);
        return instance;
    }

    /**
     * The function behind `attribute name` in a class body: obj->name reads the value and
     * obj->name = v sets it. The value is kept on the instance under ".name", a key that does not
     * hide the accessor itself and that no identifier can spell.
     */
    public static LPLFunction createAttributeAccessor(LPLValue name) {
        final LPLString key = new LPLString("." + name.toJavaString());
        return LPLFunction.createFunction((self, value) -> {
            if (value == LPLValue.UNDEFINED)
                return self.getAttribute(key);
            self.setAttribute(key, value);
            return value;
        });
    }

    public static LPLVarargs wrap2Args(LPLValue arg1, LPLValue arg2) {
        return LPLVarargs.varargsOf(new LPLValue[]{arg1, arg2});
    }

    public static LPLVarargs wrap3Args(LPLValue arg1, LPLValue arg2, LPLValue arg3) {
        return LPLVarargs.varargsOf(new LPLValue[]{arg1, arg2, arg3});
    }

    public static LPLVarargs wrap4Args(LPLValue arg1, LPLValue arg2, LPLValue arg3, LPLValue arg4) {
        return LPLVarargs.varargsOf(new LPLValue[]{arg1, arg2, arg3, arg4});
    }

    public static LPLVarargs wrap5Args(LPLValue arg1, LPLValue arg2, LPLValue arg3, LPLValue arg4, LPLValue arg5) {
        return LPLVarargs.varargsOf(new LPLValue[]{arg1, arg2, arg3, arg4, arg5});
    }

    public static LPLVarargs wrap6Args(LPLValue arg1, LPLValue arg2, LPLValue arg3, LPLValue arg4, LPLValue arg5, LPLValue arg6) {
        return LPLVarargs.varargsOf(new LPLValue[]{arg1, arg2, arg3, arg4, arg5, arg6});
    }

    /**
     * Stores value at index and returns the array, which stays on the stack for the next store.
     */
    public static LPLValue[] wrapArg(LPLValue value, LPLValue[] array, int index) {
        array[index] = value;
        return array;
    }

    public static LPLVarargs arrayToVarargs(LPLValue[] array) {
        return LPLVarargs.varargsOf(array);
    }
}
