package nt.lpl.types.objects;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import nt.lpl.LPLRuntimeException;
import nt.lpl.types.LPLArray;
import nt.lpl.types.LPLObject;
import nt.lpl.types.LPLValue;
import nt.lpl.types.LPLVarargs;

/**
 * A class object: named attributes (methods, operators, "class" and "super") held by a container,
 * and a factory for its instances. "super" is an array of the base classes, empty for the root
 * class.
 */
public final class LPLClass extends LPLObject {

    private final ClassAttributeContainer container;
    private final Function<LPLClass, ? extends LPLObject> factory;

    private LPLClass(ClassAttributeContainer container, Function<LPLClass, ? extends LPLObject> factory, LPLValue[] bases) {
        this.container = container;
        this.factory = factory;
        container.setClassSelfObject(this);
        container.setClassSuperObject(new LPLArray(bases));
    }

    /**
     * Creates the root class, which has no superclass; only Object is made this way.
     */
    public static LPLClass createClassInstance(ClassAttributeContainer container, boolean root) {
        return new LPLClass(container, null, new LPLValue[0]);
    }

    public static LPLClass createClassInstance(ClassAttributeContainer container, LPLClass superClass) {
        return new LPLClass(container, null, new LPLValue[]{superClass});
    }

    public static LPLClass createClassInstance(ClassAttributeContainer container,
            Function<LPLClass, ? extends LPLObject> factory, LPLClass superClass) {
        return new LPLClass(container, factory, new LPLValue[]{superClass});
    }

    /**
     * The given attributes win over the names inherited from superClass.
     */
    public static LPLClass createClassInstance(Map<String, LPLValue> attributes,
            Function<LPLClass, ? extends LPLObject> factory, LPLClass superClass) {
        ClassAttributeContainer container = new MapClassAttributeContainer(attributes);
        container.addSuperClassAttributes(superClass.container.map());
        return new LPLClass(container, factory, new LPLValue[]{superClass});
    }

    // Script classes: the arguments are the base classes, and the class body runs afterwards.
    public static LPLClass createClassInstance() {
        return createScriptClass();
    }

    public static LPLClass createClassInstance(LPLValue base) {
        return createScriptClass(base);
    }

    public static LPLClass createClassInstance(LPLValue base1, LPLValue base2) {
        return createScriptClass(base1, base2);
    }

    public static LPLClass createClassInstance(LPLValue base1, LPLValue base2, LPLValue base3) {
        return createScriptClass(base1, base2, base3);
    }

    public static LPLClass createClassInstance(LPLVarargs bases) {
        return createScriptClass(LPLVarargs.varargsStream(bases).toArray(LPLValue[]::new));
    }

    /**
     * Each base's attributes are copied in; with several bases the first that has a name wins.
     */
    private static LPLClass createScriptClass(LPLValue... bases) {
        ClassAttributeContainer container = new MapClassAttributeContainer(new HashMap<>());
        for (LPLValue base : bases) {
            if (!(base instanceof LPLClass))
                throw new LPLRuntimeException("Expected a class as base class, found " + base.getType().getTypeName());
            container.addSuperClassAttributes(((LPLClass) base).container.map());
        }
        return new LPLClass(container, null, bases);
    }

    @Override
    public final LPLValue getAttribute(LPLValue key) {
        LPLValue value = container.getClassAttribute(key.toJavaString());
        return value == null ? UNDEFINED : value;
    }

    @Override
    public final LPLValue setAttribute(LPLValue key, LPLValue value) {
        container.setClassAttribute(key.toJavaString(), value);
        return this;
    }

    @Override
    public final LPLValue newInstance() {
        return factory == null ? new LPLObjectInstanceFromClass(this) : factory.apply(this);
    }

    // Calling a class converts its arguments through __cast__, with no receiver.
    @Override
    public final LPLVarargs call() {
        return getAttribute(ObjectConstants.OP_CAST).call();
    }

    @Override
    public final LPLVarargs call(LPLValue arg1) {
        return getAttribute(ObjectConstants.OP_CAST).call(arg1);
    }

    @Override
    public final LPLVarargs call(LPLValue arg1, LPLValue arg2) {
        return getAttribute(ObjectConstants.OP_CAST).call(arg1, arg2);
    }

    @Override
    public final LPLVarargs call(LPLValue arg1, LPLValue arg2, LPLValue arg3) {
        return getAttribute(ObjectConstants.OP_CAST).call(arg1, arg2, arg3);
    }

    @Override
    public final LPLVarargs call(LPLVarargs varargs) {
        return getAttribute(ObjectConstants.OP_CAST).call(varargs);
    }

    /**
     * Holds the attributes of a class. "class" and "super" are answered by the container itself.
     */
    public static abstract class ClassAttributeContainer {

        public abstract void setClassAttribute(String name, LPLValue value);

        public abstract void setClassSelfObject(LPLClass classObject);

        public abstract void setClassSuperObject(LPLValue superObject);

        /**
         * Copies inherited attributes in; names already present are kept.
         */
        public abstract void addSuperClassAttributes(Map<String, LPLValue> attrib);

        public abstract LPLValue getClassAttribute(String name);

        public abstract Map<String, LPLValue> map();
    }

    /**
     * Mutable container of script classes and of classes built from a map.
     */
    private static final class MapClassAttributeContainer extends ClassAttributeContainer {

        private final Map<String, LPLValue> map;
        private LPLValue __class;
        private LPLValue __super;

        private MapClassAttributeContainer(Map<String, LPLValue> map) {
            this.map = map;
        }

        @Override
        public void setClassAttribute(String name, LPLValue value) {
            map.put(name, value);
        }

        @Override
        public void setClassSelfObject(LPLClass classObject) {
            __class = classObject;
        }

        @Override
        public void setClassSuperObject(LPLValue superObject) {
            __super = superObject;
        }

        @Override
        public void addSuperClassAttributes(Map<String, LPLValue> attrib) {
            attrib.forEach(map::putIfAbsent);
        }

        @Override
        public LPLValue getClassAttribute(String name) {
            return switch (name) {
                case "class" -> __class;
                case "super" -> __super;
                default -> map.get(name);
            };
        }

        @Override
        public Map<String, LPLValue> map() {
            return map;
        }
    }
}
