/*
 * Defines struct types for the LPL runtime. An LPLStruct is a definition with a fixed, ordered
 * list of attributes, each having a name, a locked flag and a default value. It produces
 * LPLStructInstance values that keep one slot per attribute. Calling a definition goes through
 * CAST, which creates an instance and fills its slots by position from the call arguments. A slot
 * that was never set reads as its attribute's default. STRUCT_BASE exposes script-level functions
 * that build definitions from spec lists, build instances, extend definitions and turn objects
 * into structs.
 */
package nt.lpl.types;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import nt.lpl.LPLRuntimeException;
import nt.lpl.types.objects.LPLObjectInstance;

public class LPLStruct extends LPLObject {

    /**
     * A LinkedList of attribute specs with shorthand adders. The two-argument form uses UNDEFINED
     * as the default, and the name-only form also makes the attribute unlocked.
     */
    public static class LPLStructDataList extends LinkedList<LPLStructData> {

        public final void addData(boolean locked, String name, LPLValue defaultValue) {
            add(new LPLStructData(locked, name, defaultValue));
        }

        public final void addData(boolean locked, String name) {
            add(new LPLStructData(locked, name, UNDEFINED));
        }

        public final void addData(String name) {
            add(new LPLStructData(name));
        }

    }

    /**
     * An immutable per-attribute record used at run time. Its id is the attribute's slot index in
     * every instance's array, and also its index in idToName and idToData.
     */
    private static final class StructData {

        private final int id;
        private final boolean locked;
        private final LPLValue defaultValue;

        private StructData(int id, LPLValue defaultValue, boolean locked) {
            this.id = id;
            this.locked = locked;
            this.defaultValue = Objects.requireNonNull(defaultValue);
        }

    }

    /**
     * A mutable spec for one attribute, used only to build an LPLStruct. The name and the default
     * must be non-null, and both the constructor and the setters enforce this.
     */
    public static final class LPLStructData {

        private String name;
        private boolean locked;
        private LPLValue defaultValue;

        public LPLStructData(boolean locked, String name, LPLValue defaultValue) {
            this.locked = locked;
            this.name = Objects.requireNonNull(name);
            this.defaultValue = Objects.requireNonNull(defaultValue);
        }

        public LPLStructData(String name) {
            this(false, name, UNDEFINED);
        }

        public final void setName(String name) {
            this.name = Objects.requireNonNull(name);
        }

        public final String getName() {
            return name;
        }

        public final void setLocked(boolean locked) {
            this.locked = locked;
        }

        public final boolean isLocked() {
            return locked;
        }

        public final void setDefaultValue(LPLValue value) {
            this.defaultValue = Objects.requireNonNull(value);
        }

        public final LPLValue getDefaultValue() {
            return defaultValue;
        }

        /**
         * Copies the current locked flag and default into a new StructData. Changing this spec
         * after a struct was built from it therefore does not affect that struct.
         */
        private StructData toInnerData(int id) {
            return new StructData(id, defaultValue, locked);
        }

    }

    /**
     * The constructor keeps these three lookups in step: name to record, position to name, and
     * position to record. If a name appears twice, the map keeps the later position while both
     * arrays hold both entries.
     */
    private final HashMap<String, StructData> nameToData;
    private final String[] idToName;
    private final StructData[] idToData;

    public LPLStruct(Collection<LPLStruct.LPLStructData> attributes) {
        this.nameToData = new HashMap<>(attributes.size());
        this.idToName = new String[attributes.size()];
        this.idToData = new StructData[attributes.size()];

        // Positions follow the iteration order of the input. Example: specs a then b give a id 0
        // and b id 1.
        int count = 0;
        for (LPLStructData data : attributes) {
            idToData[count] = data.toInnerData(count);
            nameToData.put(data.name, idToData[count]);
            idToName[count++] = data.name;
        }
    }

    /**
     * Same construction as the Collection form, with positions taken from array order.
     */
    public LPLStruct(LPLStructData[] attributes) {
        this.nameToData = new HashMap<>(attributes.length);
        this.idToName = new String[attributes.length];
        this.idToData = new StructData[attributes.length];

        int count = 0;
        for (LPLStructData data : attributes) {
            idToData[count] = data.toInnerData(count);
            nameToData.put(data.name, idToData[count]);
            idToName[count++] = data.name;
        }
    }

    /**
     * Builds a new definition from the specs and returns the result of callLimited on it.
     */
    public static final LPLValue createInstance(Collection<LPLStruct.LPLStructData> attributes) {
        return new LPLStruct(attributes).callLimited();
    }

    public static final LPLValue createInstance(LPLStructData[] attributes) {
        return new LPLStruct(attributes).callLimited();
    }

    /**
     * Calling the definition creates an instance. CAST receives this definition as its first
     * argument and the call's arguments after it, and those arguments fill slots in declaration
     * order.
     */
    @Override
    public final LPLVarargs call() {
        return CAST.call(this);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0) {
        return CAST.call(this, arg0);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1) {
        return CAST.call(this, arg0, arg1);
    }

    /**
     * With three or more arguments the definition is prepended through varargsOf, so CAST still
     * finds it at position zero.
     */
    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
        return CAST.call(varargsOf(this, arg0, arg1, arg2));
    }

    @Override
    public final LPLVarargs call(LPLVarargs args) {
        return CAST.call(varargsOf(this, args));
    }

    /**
     * An inner class, so each instance reads its definition's map and arrays directly. Slots of
     * any two instances of the same definition line up by id.
     */
    private final class LPLStructInstance extends LPLValue {

        /**
         * A null slot means "not set", and every read falls back to that attribute's default. The
         * array is sized to the definition's attribute count.
         */
        private final LPLValue[] attributes = new LPLValue[idToName.length];
        /**
         * Stays true until the first initInNew. While it is true, the first initialisation may
         * write locked slots and "__init__" resolves to INIT.
         */
        private boolean init = true;

        @Override
        public final LPLType getType() {
            return LPLType.STRUCT;
        }

        @Override
        public final List<LPLValue> toJavaList() {
            // Arrays.asList returns a view backed by the slot array. Unset attributes therefore
            // appear as null rather than as their default.
            return Arrays.asList(attributes);
        }

        @Override
        public final Map<LPLValue, LPLValue> toJavaMap() {
            // Keys are the attribute names wrapped as LPLString, and each value is the effective
            // one, meaning the default for an unset slot.
            return nameToData.entrySet()
                    .stream()
                    .collect(Collectors.toMap(e -> new LPLString(e.getKey()),
                            e -> attributes[e.getValue().id] == null
                                    ? e.getValue().defaultValue
                                    : attributes[e.getValue().id]));
        }

        private LPLStruct structBase() {
            return LPLStruct.this;
        }

        @Override
        public final LPLValue getAttribute(LPLValue key) {
            // This check runs before the lookup so "__init__" answers even though it is not a
            // declared attribute. Once init is false, the name is looked up like any other and
            // throws unless it is declared.
            if (init && key.toString().equals("__init__")) {
                return LPLStruct.INIT;
            }
            StructData data;
            // A numeric key is taken as a slot position in declaration order. Any other key is
            // matched by its string form.
            if (key.isNumber()) {
                data = idToData[key.toJavaInt()];
            } else {
                data = nameToData.get(key.toString());
            }
            if (data == null) {
                throw new LPLRuntimeException("Attribute '" + key + " does not exists in struct");
            }
            LPLValue value = attributes[data.id];
            return value == null ? data.defaultValue : value;
        }

        @Override
        public final LPLValue setAttribute(LPLValue key, LPLValue value) {
            StructData data;
            if (key.isNumber()) {
                data = idToData[key.toJavaInt()];
            } else {
                data = nameToData.get(key.toString());
            }
            if (data == null) {
                throw new LPLRuntimeException("Attribute '" + key + " does not exists in struct");
            }
            // Locked attributes cannot change here, even on a fresh instance. They only get a
            // value from their default or from initInNew during the first initialisation.
            if (data.locked) {
                throw new LPLRuntimeException("Attribute '" + key + " is locked");
            }
            // Returns the stored value, so the assignment can be used as an expression.
            return attributes[data.id] = value;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof LPLStructInstance) {
                final LPLStructInstance other = (LPLStructInstance) o;
                // Instances are compared by definition identity. Instances of different
                // definitions are never equal, even when their attribute lists match.
                if (LPLStruct.this != other.structBase()) {
                    return false;
                }
                for (int i = 0; i < attributes.length; i++) {
                    // unset attributes compare by their default value
                    LPLValue mine = attributes[i] == null ? idToData[i].defaultValue : attributes[i];
                    LPLValue theirs = other.attributes[i] == null ? idToData[i].defaultValue : other.attributes[i];
                    // Compares effective values with LPL equality, so an unset attribute equals
                    // one explicitly set to its default.
                    if (!mine.equals(theirs).toJavaBoolean()) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public final LPLValue equals(LPLValue other) {
            // Turns the Java-level comparison into the LPL TRUE or FALSE value; notEquals below is
            // its inverse.
            return equals((Object) other) ? TRUE : FALSE;
        }

        @Override
        public final LPLValue notEquals(LPLValue other) {
            return equals((Object) other) ? FALSE : TRUE;
        }

        @Override
        public final boolean isPrimitive() {
            return false;
        }

        /**
         * Calling an instance runs INIT with the instance first, which refills slots by position.
         * After the first initialisation, only unlocked slots change.
         */
        @Override
        public final LPLVarargs call() {
            return INIT.call(this);
        }

        @Override
        public final LPLVarargs call(LPLValue arg0) {
            return INIT.call(this, arg0);
        }

        @Override
        public final LPLVarargs call(LPLValue arg0, LPLValue arg1) {
            return INIT.call(this, arg0, arg1);
        }

        @Override
        public final LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
            return INIT.call(varargsOf(this, arg0, arg1, arg2));
        }

        @Override
        public final LPLVarargs call(LPLVarargs args) {
            return INIT.call(varargsOf(this, args));
        }

        @Override
        public final LPLValue length() {
            return new LPLNumber.LPLInteger(attributes.length);
        }

        /**
         * Each call returns a new iterator starting at slot 0, so iterations do not share
         * position.
         */
        @Override
        public final LPLIterator createIterator() {
            return new LPLStructIterator();
        }

        /**
         * Walks slots in declaration order. Each step yields the name, the effective value and the
         * position.
         */
        private final class LPLStructIterator extends LPLIterator {

            private int it = 0;

            @Override
            public final boolean hasNext() {
                return it < attributes.length;
            }

            @Override
            public final LPLVarargs next() {
                int id = it++;
                LPLValue value = attributes[id];
                value = value == null ? idToData[id].defaultValue : value;
                return varargsOf(new LPLString(idToName[id]), value, new LPLNumber.LPLInteger(id));
            }

        }

        /**
         * The loop goes over the HashMap, so attribute lines are not necessarily in declaration
         * order.
         */
        @Override
        public final String toJavaString() {
            StringBuilder sb = new StringBuilder();
            sb.append("struct {\n");
            for (Map.Entry<String, StructData> e : nameToData.entrySet()) {
                sb.append("    ");
                if (e.getValue().locked) {
                    sb.append("locked ");
                }
                sb.append(e.getKey()).append(" = ");
                LPLValue value = attributes[e.getValue().id];
                value = value == null ? e.getValue().defaultValue : value;
                // UNDEFINED is written as "undefined" instead of going through its toString.
                sb.append(value == UNDEFINED ? "undefined" : value.toString()).append(";\n");
            }
            sb.append("}");
            return sb.toString();
        }

        /**
         * Argument 0 is the instance or the definition, so argument i fills slot i-1. Example:
         * with a locked a and an unlocked b, a first call with (x, 1, 2) has nargs 3 and sets slot
         * 0 to 1 and slot 1 to 2. A later call with (x, 3, 4) changes only b, to 4. Arguments
         * beyond the attribute count are ignored, and slots without an argument keep their current
         * state.
         */
        private void initInNew(LPLVarargs args) {
            for (int i = 1; i < args.nargs() && i <= attributes.length; i++) {
                if (init || !idToData[i - 1].locked) {
                    attributes[i - 1] = args.arg(i);
                }
            }
            // Cleared only after the loop, so the whole first initialisation may write locked
            // slots.
            this.init = false;
        }

        @Override
        public final int toJavaInt() {
            throw new UnsupportedLPLOperationException(this, "toJavaInt");
        }

        @Override
        public final long toJavaLong() {
            throw new UnsupportedLPLOperationException(this, "toJavaLong");
        }

        @Override
        public final float toJavaFloat() {
            throw new UnsupportedLPLOperationException(this, "toJavaFloat");
        }

        @Override
        public final double toJavaDouble() {
            throw new UnsupportedLPLOperationException(this, "toJavaDouble");
        }

        /**
         * An instance is always truthy; negate returns FALSE to match.
         */
        @Override
        public final boolean toJavaBoolean() {
            return true;
        }

        @Override
        public final LPLValue plus(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "plus");
        }

        @Override
        public final LPLValue minus(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "minus");
        }

        @Override
        public final LPLValue multiply(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "multiply");
        }

        @Override
        public final LPLValue divide(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "divide");
        }

        @Override
        public final LPLValue module(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "module");
        }

        @Override
        public final LPLValue negative() {
            throw new UnsupportedLPLOperationException(this, "negative");
        }

        @Override
        public final LPLValue increase() {
            throw new UnsupportedLPLOperationException(this, "increase");
        }

        @Override
        public final LPLValue decrease() {
            throw new UnsupportedLPLOperationException(this, "decrease");
        }

        @Override
        public final LPLValue shiftLeft(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "shiftLeft");
        }

        @Override
        public final LPLValue shiftRight(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "shiftRight");
        }

        @Override
        public final LPLValue logicAnd(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "logicAnd");
        }

        @Override
        public final LPLValue logicOr(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "logicOr");
        }

        @Override
        public final LPLValue logicNot() {
            throw new UnsupportedLPLOperationException(this, "logicNot");
        }

        @Override
        public final LPLValue logicXor(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "logicXor");
        }

        @Override
        public final LPLValue greaterThan(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "greaterThan");
        }

        @Override
        public final LPLValue smallerThan(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "smallerThan");
        }

        @Override
        public final LPLValue greaterOrEqualsThan(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "greaterOrEqualsThan");
        }

        @Override
        public final LPLValue smallerOrEqualsThan(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "smallerOrEqualsThan");
        }

        @Override
        public final LPLValue negate() {
            return FALSE;
        }

        @Override
        public final LPLValue in(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "in");
        }

        @Override
        public final LPLValue append(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "append");
        }

        /**
         * Method-style call: looks up the attribute by name or position, or gets INIT for
         * "__init__" before initialisation. It then calls that attribute with the instance as the
         * first argument.
         */
        @Override
        public final LPLVarargs invoke(LPLValue functionKey) {
            return getAttribute(functionKey).call(this);
        }

        @Override
        public final LPLVarargs invoke(LPLValue functionKey, LPLValue arg0) {
            return getAttribute(functionKey).call(this, arg0);
        }

        @Override
        public final LPLVarargs invoke(LPLValue functionKey, LPLValue arg0, LPLValue arg1) {
            return getAttribute(functionKey).call(this, arg0, arg1);
        }

        @Override
        public final LPLVarargs invoke(LPLValue functionKey, LPLValue arg0, LPLValue arg1, LPLValue arg2) {
            return getAttribute(functionKey).call(new LPLVarargs.ArrayVarargs(new LPLValue[]{this, arg0, arg1}, arg2));
        }

        @Override
        public final LPLVarargs invoke(LPLValue functionKey, LPLVarargs args) {
            return getAttribute(functionKey).call(new LPLVarargs.PairVarargs(this, args));
        }

        @Override
        public final LPLValue newInstance() {
            throw new UnsupportedLPLOperationException(this, "newInstance");
        }

        @Override
        public final boolean hasNext() {
            throw new UnsupportedLPLOperationException(this, "hasNext");
        }

        @Override
        public final LPLVarargs next() {
            throw new UnsupportedLPLOperationException(this, "next");
        }

        @Override
        public final void setPointerValue(LPLValue value) {
            throw new UnsupportedLPLOperationException(this, "setPointerValue");
        }

        @Override
        public final LPLValue getPointerValue() {
            throw new UnsupportedLPLOperationException(this, "getPointerValue");
        }

    }

    /**
     * Returns an instance with every slot unset and init true. Its locked attributes can only get
     * non-default values through the first call that reaches INIT.
     */
    @Override
    public final LPLValue newInstance() {
        return new LPLStructInstance();
    }

    /**
     * Argument 0 must be a struct instance, or the cast fails. The function fills slots from the
     * remaining arguments and has no result of its own.
     */
    private static final LPLValue INIT = LPLFunction.createVVarFunction((LPLVarargs args) -> {
        LPLStructInstance struct = (LPLStructInstance) args.arg0();
        struct.initInNew(args);
    });

    /**
     * Argument 0 is converted with toLPLObject and must be an LPLStruct. Because initInNew runs at
     * once, instances made by calling a definition already have init false and no "__init__" hook.
     */
    private static final LPLValue CAST = LPLFunction.createVarFunction((LPLVarargs args) -> {
        LPLStruct base = (LPLStruct) args.arg0().toLPLObject();
        LPLStructInstance struct = (LPLStructInstance) base.newInstance();
        struct.initInNew(args);
        return struct;
    });

    /**
     * Each element of the iterable is a spec read by its length. Length 0 is skipped, 1 means
     * [name], 2 means [name, locked], and 3 or more means [name, locked, default], with any
     * further entries ignored. Example: [["x"], ["y", true, 5]] gives x as unlocked and undefined
     * at id 0, and y as locked with default 5 at id 1. The function returns the definition.
     */
    private static final LPLValue CREATE = LPLFunction.createFunction(arg0 -> {
        LinkedList<LPLStructData> list = new LinkedList<>();
        for (LPLValue value : arg0.createIterableLimited()) {
            int len = value.length().toJavaInt();
            if (len < 1) {
                continue;
            } else if (len == 1) {
                list.add(new LPLStructData(value.getAttribute(ZERO).toJavaString()));
            } else if (len == 2) {
                list.add(new LPLStructData(value.getAttribute(ONE).toJavaBoolean(),
                        value.getAttribute(ZERO).toJavaString(),
                        UNDEFINED));
            } else {
                list.add(new LPLStructData(value.getAttribute(ONE).toJavaBoolean(),
                        value.getAttribute(ZERO).toString(),
                        value.getAttribute(new LPLNumber.LPLInteger(2))));
            }
        }
        return new LPLStruct(list);
    });

    /**
     * Reads specs exactly like CREATE, but calls the new definition with no arguments. The result
     * is an instance whose attributes all start at their defaults, with init already false.
     */
    private static final LPLValue CREATE_INSTANCE = LPLFunction.createFunction(arg0 -> {
        LinkedList<LPLStructData> list = new LinkedList<>();
        for (LPLValue value : arg0.createIterableLimited()) {
            int len = value.length().toJavaInt();
            if (len < 1) {
                continue;
            } else if (len == 1) {
                list.add(new LPLStructData(value.getAttribute(ZERO).toJavaString()));
            } else if (len == 2) {
                list.add(new LPLStructData(value.getAttribute(ONE).toJavaBoolean(),
                        value.getAttribute(ZERO).toJavaString(),
                        UNDEFINED));
            } else {
                list.add(new LPLStructData(value.getAttribute(ONE).toJavaBoolean(),
                        value.getAttribute(ZERO).toString(),
                        value.getAttribute(new LPLNumber.LPLInteger(2))));
            }
        }
        return new LPLStruct(list).call();
    });
    
    /**
     * Returns the definition an instance was made from; the argument must be a struct instance.
     */
    private static final LPLValue STRUCT_DEF = LPLFunction.createFunction(arg0 -> {
        return ((LPLStruct.LPLStructInstance)arg0).structBase();
    });
    
    /**
     * With only a base argument, returns the base itself rather than a copy. Otherwise it builds a
     * new definition: the base's attributes in their order, then, in argument order, each further
     * struct's attributes whose names the base lacks. Example: base {a, b} extended by {b, c}
     * gives {a, b, c}, with b taken from the base. Names are checked only against the base, so a
     * name found in two extra structs is added twice, and name lookups then reach the later one.
     */
    private static final LPLValue EXTENDS = LPLFunction.createVarFunction(args -> {
        LPLStruct base = (LPLStruct) args.arg0().toLPLObject();
        if(args.nargs() == 1) return base;
        LinkedList<LPLStructData> list = new LinkedList<>();
        for(int i = 0;i < base.idToName.length;i++){
            list.add(new LPLStructData(base.idToData[i].locked, base.idToName[i], base.idToData[i].defaultValue));
        }
        for(LPLValue value : iterableVarargs(subVarargs(args, 1))) {
            LPLStruct structDef = (LPLStruct) value.toLPLObject();
            for(int i = 0;i < structDef.idToData.length;i++)
                if(!base.nameToData.containsKey(structDef.idToName[i])){
                    list.add(new LPLStructData(structDef.idToData[i].locked, structDef.idToName[i], structDef.idToData[i].defaultValue));
                }
        }
        return new LPLStruct(list);
    });
    
    /**
     * Each entry becomes a locked attribute whose default is the entry's value, so the resulting
     * instance carries those values and setAttribute refuses to change them. Object instances
     * supply their attribute entry set. Any other value is iterated, with each step's arg0 as the
     * name and arg(1) as the value.
     */
    private static final LPLValue OBJECT_AS_STRUCT = LPLFunction.createFunction(obj -> {
        LPLStructDataList list = new LPLStructDataList();
        if(obj instanceof LPLObjectInstance){
            LPLObjectInstance instance = (LPLObjectInstance) obj;
            for(Map.Entry<LPLValue, LPLValue> e : instance.getAttributesEntrySet()){
                list.addData(true, e.getKey().toJavaString(), e.getValue());
            }
        } else {
            for(LPLVarargs e : obj.createIterable()){
                list.addData(true, e.arg0().toJavaString(), e.arg(1));
            }
        }
        return createInstance(list);
    });

    /**
     * A script-facing namespace matched by the key's Java string form. Unknown names yield
     * UNDEFINED instead of an error.
     */
    public static final LPLValue STRUCT_BASE = new LPLObject() {

        @Override
        public final LPLValue getAttribute(LPLValue key) {
            switch (key.toJavaString()) {
                case "create":
                    return CREATE;
                case "createInstance":
                    return CREATE_INSTANCE;
                case "base":
                    return STRUCT_DEF;
                case "extends":
                    return EXTENDS;
                case "objectAsStruct":
                    return OBJECT_AS_STRUCT;
                default:
                    return UNDEFINED;
            }
        }
    };

}
