/*
 * Generates, with BCEL, the class file of one compiled function class, whose superclass is an
 * LPLFunction subclass chosen by argument count and by whether defaults exist. The compiler calls
 * the emitter methods in source order, and each appends instructions to `main`, the body of the
 * `call` method, mostly working on operands already on the JVM stack and leaving its result there.
 * Number and string constants become static fields, which are filled in by a separate `init` list
 * that becomes the static initializer. Compile-time maps translate language slots to JVM locals,
 * track which slots hold pointer cells and which locals hold struct field lists, and cache
 * constant fields. Forward jumps are recorded by `markBranch` and resolved in `completeClass`,
 * which must be called last because it disposes the lists and returns the class bytes.
 */
package nt.lpl.compiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Collectors;

import nt.lpl.LPLEnvironment;
import nt.lpl.LPLGlobals;
import nt.lpl.LPLRuntimeException;
import nt.lpl.compiler.CompilerUnit.Variable;
import nt.lpl.compiler.CompilerUnit.VariableType;
import nt.lpl.types.LPLArray;
import nt.lpl.types.LPLBoolean;
import nt.lpl.types.LPLFunction;
import nt.lpl.types.LPLFunction.LPLFunctionOneArg;
import nt.lpl.types.LPLFunction.LPLFunctionOneArgDefault;
import nt.lpl.types.LPLFunction.LPLFunctionThreeArgs;
import nt.lpl.types.LPLFunction.LPLFunctionThreeArgsDefault;
import nt.lpl.types.LPLFunction.LPLFunctionTwoArgs;
import nt.lpl.types.LPLFunction.LPLFunctionTwoArgsDefault;
import nt.lpl.types.LPLFunction.LPLFunctionVarargs;
import nt.lpl.types.LPLFunction.LPLFunctionVarargsDefault;
import nt.lpl.types.LPLFunction.LPLFunctionZeroArgs;
import nt.lpl.types.LPLIterator;
import nt.lpl.types.LPLNumber;
import nt.lpl.types.LPLNumber.LPLDouble;
import nt.lpl.types.LPLNumber.LPLFloat;
import nt.lpl.types.LPLNumber.LPLInteger;
import nt.lpl.types.LPLNumber.LPLLong;
import nt.lpl.types.LPLPointer;
import nt.lpl.types.LPLString;
import nt.lpl.types.LPLStruct;
import nt.lpl.types.LPLStruct.LPLStructData;
import nt.lpl.types.LPLThread;
import nt.lpl.types.LPLValue;
import nt.lpl.types.LPLVarargs;
import nt.lpl.types.objects.LPLClass;
import nt.lpl.types.objects.LPLMap;
import nt.lpl.types.objects.LPLObjectInstance;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.CompoundInstruction;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IFNE;
import org.apache.bcel.generic.IFNONNULL;
import org.apache.bcel.generic.IF_ACMPNE;
import org.apache.bcel.generic.IF_ICMPLE;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Every public emitter appends to the single shared instruction list, so the order of calls is
 * exactly the order of the generated bytecode.
 */
public final class JavaBuilder {

    // Types
    public static final String STR_TYPE_VALUE = LPLValue.class.getName();
    /**
     * Taken from the runtime class of the shared NULL instance rather than from a class literal.
     */
    public static final String STR_TYPE_NULL = LPLValue.NULL.getClass().getName();
    public static final String STR_TYPE_INTEGER = LPLInteger.class.getName();
    public static final String STR_TYPE_LONG = LPLLong.class.getName();
    public static final String STR_TYPE_FLOAT = LPLFloat.class.getName();
    public static final String STR_TYPE_DOUBLE = LPLDouble.class.getName();
    public static final String STR_TYPE_BOOLEAN = LPLBoolean.class.getName();
    public static final String STR_TYPE_STRING = LPLString.class.getName();
    public static final String STR_TYPE_LIST = LPLArray.class.getName();
    public static final String STR_TYPE_MAP = LPLMap.class.getName();
    public static final String STR_TYPE_OBJECT = LPLObjectInstance.class.getName();
    public static final String STR_TYPE_FUNCTION = LPLFunction.class.getName();
    public static final String STR_TYPE_THREAD = LPLThread.class.getName();
    public static final String STR_TYPE_ITERATOR = LPLIterator.class.getName();
    public static final String STR_TYPE_POINTER = LPLPointer.class.getName();
    public static final String STR_TYPE_GLOBALS = LPLGlobals.class.getName();
    public static final String STR_TYPE_VARARGS = LPLVarargs.class.getName();
    public static final String STR_TYPE_HASHMAP = HashMap.class.getName();
    public static final String STR_TYPE_LINKEDLIST = LinkedList.class.getName();
    public static final String STR_TYPE_STRUCT_DATA = LPLStructData.class.getName();
    public static final String STR_TYPE_STRUCT = LPLStruct.class.getName();
    public static final String STR_TYPE_SUPPORT = SupportOperations.class.getName();
    
    /**
     * BCEL object types that mirror the class names above, used in field, method and invoke
     * signatures.
     */
    public static final ObjectType TYPE_VALUE = new ObjectType(STR_TYPE_VALUE);
    public static final ObjectType TYPE_NULL = new ObjectType(STR_TYPE_NULL);
    public static final ObjectType TYPE_INTEGER = new ObjectType(STR_TYPE_INTEGER);
    public static final ObjectType TYPE_LONG = new ObjectType(STR_TYPE_LONG);
    public static final ObjectType TYPE_FLOAT = new ObjectType(STR_TYPE_FLOAT);
    public static final ObjectType TYPE_DOUBLE = new ObjectType(STR_TYPE_DOUBLE);
    public static final ObjectType TYPE_BOOLEAN = new ObjectType(STR_TYPE_BOOLEAN);
    public static final ObjectType TYPE_STRING = new ObjectType(STR_TYPE_STRING);
    public static final ObjectType TYPE_LIST = new ObjectType(STR_TYPE_LIST);
    public static final ObjectType TYPE_MAP = new ObjectType(STR_TYPE_MAP);
    public static final ObjectType TYPE_OBJECT = new ObjectType(STR_TYPE_OBJECT);
    public static final ObjectType TYPE_FUNCTION = new ObjectType(STR_TYPE_FUNCTION);
    public static final ObjectType TYPE_THREAD = new ObjectType(STR_TYPE_THREAD);
    public static final ObjectType TYPE_ITERATOR = new ObjectType(STR_TYPE_ITERATOR);
    public static final ObjectType TYPE_POINTER = new ObjectType(STR_TYPE_POINTER);
    public static final ObjectType TYPE_GLOBALS = new ObjectType(STR_TYPE_GLOBALS);
    public static final ObjectType TYPE_VARARGS = new ObjectType(STR_TYPE_VARARGS);
    public static final ObjectType TYPE_HASHMAP = new ObjectType(STR_TYPE_HASHMAP);
    public static final ObjectType TYPE_LINKEDLIST = new ObjectType(STR_TYPE_LINKEDLIST);
    public static final ObjectType TYPE_STRUCT_DATA = new ObjectType(STR_TYPE_STRUCT_DATA);
    public static final ObjectType TYPE_STRUCT = new ObjectType(STR_TYPE_STRUCT);
    public static final ObjectType TYPE_SUPPORT = new ObjectType(STR_TYPE_SUPPORT);
    
    /**
     * One-dimensional LPLValue array: the type of the `__upptrs` field and of the arrays that
     * `wrapArg` fills.
     */
    public static final ArrayType TYPE_ARRAY_VALUE = new ArrayType(TYPE_VALUE, 1);
    
    // Functions
    public static final int VARARGS_TYPE = 4;

    public static final String STR_FUNC0 = LPLFunctionZeroArgs.class.getName();
    public static final String STR_FUNC1 = LPLFunctionOneArg.class.getName();
    public static final String STR_FUNC2 = LPLFunctionTwoArgs.class.getName();
    public static final String STR_FUNC3 = LPLFunctionThreeArgs.class.getName();
    public static final String STR_FUNCV = LPLFunctionVarargs.class.getName();
    public static final String STR_FUNC1D = LPLFunctionOneArgDefault.class.getName();
    public static final String STR_FUNC2D = LPLFunctionTwoArgsDefault.class.getName();
    public static final String STR_FUNC3D = LPLFunctionThreeArgsDefault.class.getName();
    public static final String STR_FUNCVD = LPLFunctionVarargsDefault.class.getName();
    /**
     * Row 0 is used when there are no default values and row 1 when there are. The column is the
     * argument count 0 to 3, or VARARGS_TYPE (4) for varargs. Both rows share the zero-argument
     * class. For example, two plain arguments with one default select row 1, column 2, which is
     * STR_FUNC2D.
     */
    private static final String[][] STR_FUNC_TYPES = new String[][]{
        new String[]{STR_FUNC0, STR_FUNC1, STR_FUNC2, STR_FUNC3, STR_FUNCV},
        new String[]{STR_FUNC0, STR_FUNC1D, STR_FUNC2D, STR_FUNC3D, STR_FUNCVD}
    };
    /**
     * Name of the generated body method, which the generated `main` also invokes.
     */
    public static final String STR_FUNC_NAME = "call";

    /**
     * `setGlobals` writes the private `__G` field, and `loadGlobal`, `storeGlobal` and
     * `createClosure` read it.
     */
    public static final String STR_FUNC_SET_GLOBALS = "setGlobals";
    public static final String STR_GLOBALS_ATTRIBUTE = "__G";
    
    /**
     * Shared parameter-type arrays for the invoke signatures, named by their parameter kinds in
     * order.
     */
    public static final Type[] NO_ARGS = new Type[0];
    public static final Type[] ARGS_VALUE = new Type[]{TYPE_VALUE};
    public static final Type[] ARGS_VALUE_VALUE = new Type[]{TYPE_VALUE, TYPE_VALUE};
    public static final Type[] ARGS_VALUE_VALUE_VALUE = new Type[]{TYPE_VALUE, TYPE_VALUE, TYPE_VALUE};
    public static final Type[] ARGS_VALUE_VALUE_VALUE_VALUE = new Type[]{TYPE_VALUE, TYPE_VALUE, TYPE_VALUE, TYPE_VALUE};
    public static final Type[] ARGS_VARARGS = new Type[]{TYPE_VARARGS};
    public static final Type[] ARGS_VALUE_VARARGS = new Type[]{TYPE_VALUE, TYPE_VARARGS};
    public static final Type[] ARGS_A_VALUE = new Type[]{new ArrayType(TYPE_VALUE, 1)};
    
    /**
     * Indexed with the same column as STR_FUNC_TYPES, so the `call` signature matches the chosen
     * superclass.
     */
    private static final Type[][] ARGS_FUNCS = new Type[][]{
        NO_ARGS, ARGS_VALUE, ARGS_VALUE_VALUE, ARGS_VALUE_VALUE_VALUE, ARGS_VARARGS
    };
    
    /**
     * Parameter names for `call`, using the same column index as ARGS_FUNCS.
     */
    private static final String[][] STR_FUNC_NAMES = new String[][]{
        new String[]{}, new String[]{"arg0"}, new String[]{"arg0", "arg1"}, new String[]{"arg0", "arg1", "arg2"}, new String[]{"args"}
    };
    
    // Etc...
    private static final String STR_CONSTANT_PREFIX = "c";
    /**
     * JVM locals get this prefix plus the size of localVars at the moment they are created, so the
     * names are l0, l1 and so on.
     */
    private static final String STR_LOCAL_PREFIX = "l";
    private static final String STR_UPPOINTER_PREFIX = "u";
    
    // General
    
    private final ConstantPoolGen cp;
    /**
     * The class under construction. Its constant pool is shared by every instruction that is
     * emitted.
     */
    private final ClassGen cg;
    /**
     * Body of `call`. Every private `append` adds to the end of this list.
     */
    private final InstructionList main;
    /**
     * Body of the static initializer that fills the constant fields. It is emitted only if some
     * constant was created.
     */
    private final InstructionList init;
    private final InstructionFactory factory;
    /**
     * Generator for `call`. Both locals and exception handlers are registered on it.
     */
    private final MethodGen main_m;

    private final String className;
    private final String fileName;
    /**
     * Number of declared parameters. Values 0 to 3 that are not packed give a fixed-arity `call`,
     * and anything else gives a varargs `call`.
     */
    private final int argsLen;
    private final int defaultValues;
    /**
     * When true, the last parameter collects the remaining arguments as an array, and `call`
     * always takes varargs, even with three or fewer parameters.
     */
    private final boolean packedExtraArgs;
    
    /**
     * For example, argsLen 2 with nothing packed gives `call(arg0, arg1)`, while argsLen 5, or
     * argsLen 2 with packed extras, gives `call(args)`. The superclass, the signature and the
     * parameter names all use the same index expression, so they always agree.
     */
    public JavaBuilder(String className, String fileName, int argsLen, boolean packedExtraArgs, int defaultValues) {
        this.className = className;
        this.fileName = fileName;
        this.argsLen = argsLen;
        this.defaultValues = defaultValues;
        this.packedExtraArgs = packedExtraArgs;

        // The class is public and final, and it implements no interfaces.
        cg = new ClassGen(className,
                STR_FUNC_TYPES[defaultValues > 0 ? 1 : 0][argsLen <= 3 && !packedExtraArgs ? argsLen : VARARGS_TYPE],
                fileName, Const.ACC_FINAL | Const.ACC_PUBLIC | Const.ACC_SUPER, new String[]{});
        cp = cg.getConstantPool();
        main = new InstructionList();
        init = new InstructionList();
        factory = new InstructionFactory(cg, cp);
        
        main_m = new MethodGen(Const.ACC_PUBLIC | Const.ACC_FINAL,
                TYPE_VARARGS, ARGS_FUNCS[argsLen <= 3 && !packedExtraArgs ? argsLen : VARARGS_TYPE],
                STR_FUNC_NAMES[argsLen <= 3 && !packedExtraArgs ? argsLen : VARARGS_TYPE],
                STR_FUNC_NAME, STR_TYPE_VALUE, main, cp);
        
        // This must run after main_m exists, because it allocates locals on it, and before any
        // body code, because the unpacking instructions must come first in `call`.
        initVarargLocals();

        // The `__G` field and its setter are added to every generated class.
        createGlobalsSetter();
    }

    /**
     * Creates {@code __G} field, and a setter method for this field.
     */
    private void createGlobalsSetter() {
        InstructionList il = new InstructionList();
        FieldGen fg = new FieldGen(Const.ACC_PRIVATE, TYPE_GLOBALS, STR_GLOBALS_ATTRIBUTE, cp);
        cg.addField(fg.getField());
        
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC | Const.ACC_FINAL, Type.VOID,
                new Type[]{TYPE_GLOBALS}, new String[]{"g"},
                STR_FUNC_SET_GLOBALS, LPLFunction.class.getName(), il, cp);
        // set globals
        il.append(InstructionConstants.THIS);
        // Local 0 is `this`, so the single parameter `g` is in local 1.
        il.append(new ALOAD(1));
        il.append(factory.createFieldAccess(className, STR_GLOBALS_ATTRIBUTE, TYPE_GLOBALS, Const.PUTFIELD));
        // return
        il.append(InstructionConstants.RETURN);
        // setMaxStack must run before getMethod, because the stack size is written into the Code
        // attribute.
        mg.setMaxStack();
        cg.addMethod(mg.getMethod());
        // Once getMethod has produced the method, its instruction list is no longer needed.
        il.dispose();
    }

    
    
    /**
     * This is the final step, and no emitter may be called afterwards because `main` and `init`
     * are disposed. The order is: static initializer, the CLASS return, the constructor, branch
     * resolution, then `call` itself, the optional `main`, and the dump.
     */
    public final byte[] completeClass(CompilerState state, boolean addMain, int classSlot) {
        // An empty `init` means no number or string constant was loaded, so no static initializer
        // is produced.
        if (!init.isEmpty()) {
            MethodGen mg = new MethodGen(Const.ACC_STATIC, Type.VOID, NO_ARGS, new String[]{}, "<clinit>",
                    cg.getClassName(), init, cg.getConstantPool());
            // The RETURN is appended after the MethodGen is built but before getMethod, which is
            // when the list is turned into bytecode.
            init.append(InstructionConstants.RETURN);
            mg.setMaxStack();
            cg.addMethod(mg.getMethod());
            init.dispose();
        }
        
        // In a class body, `call` ends by returning the class object from classSlot. If the slot
        // was never stored, loadLocal first sets it to UNDEFINED.
        if (state == CompilerState.CLASS) {
            loadLocal(classSlot);
            append(InstructionConstants.ARETURN);
        }
        // Only scripts get a public no-argument constructor here. Classes made with
        // initiateUpPointersArray receive their constructor from that method.
        if (state == CompilerState.SCRIPT)
            cg.addEmptyConstructor(Const.ACC_PUBLIC);
        
        // Every branch marked with markBranch gets its target here. If a marked branch has nothing
        // after it, this throws and reports the source line.
        resolveAllBranches();
        
        main_m.setMaxStack();
        cg.addMethod(main_m.getMethod());
        main.dispose();
        
        // The generated main does: new instance, then setGlobals with the globals of a fresh
        // environment from the command-line args, then call() with no arguments, discarding the
        // result. The zero-argument call matches main_m only when argsLen is 0 and nothing is
        // packed.
        if (addMain && state == CompilerState.SCRIPT) {
            InstructionList lmain = new InstructionList();
            MethodGen mg = new MethodGen(Const.ACC_PUBLIC | Const.ACC_STATIC, Type.VOID,
                    new Type[]{new ArrayType(new ObjectType(String.class.getName()), 1)}, new String[]{"args"},
                    "main", cg.getClassName(), lmain, cg.getConstantPool());

            lmain.append(factory.createNew(cg.getClassName()));
            lmain.append(InstructionConstants.DUP);
            lmain.append(factory.createInvoke(cg.getClassName(), "<init>", Type.VOID, new Type[]{}, Const.INVOKESPECIAL));
            
            // Stack trace: after the constructor it holds [obj]. The DUP gives [obj obj], the
            // environment call and getGlobals give [obj obj G], and setGlobals consumes one obj
            // and G, so `call` runs on the remaining [obj].
            lmain.append(InstructionConstants.DUP);
            lmain.append(new ALOAD(0));
            lmain.append(factory.createInvoke(JavaBuilder.class.getName(), "createArgsEnvironment",
                    new ObjectType(LPLEnvironment.class.getName()), new Type[]{new ArrayType(new ObjectType(String.class.getName()), 1)},
                    Const.INVOKESTATIC));
            lmain.append(factory.createInvoke(LPLEnvironment.class.getName(), "getGlobals", TYPE_GLOBALS,
                    NO_ARGS, Const.INVOKEVIRTUAL));
            
            lmain.append(factory.createInvoke(cg.getClassName(), STR_FUNC_SET_GLOBALS, Type.VOID,
                    new Type[]{TYPE_GLOBALS}, Const.INVOKEVIRTUAL));

            lmain.append(factory.createInvoke(cg.getClassName(), STR_FUNC_NAME, TYPE_VARARGS,
                    new Type[]{}, Const.INVOKEVIRTUAL));
            // The LPLVarargs result of `call` is discarded.
            lmain.append(InstructionConstants.POP);
            lmain.append(InstructionConstants.RETURN);
            mg.setMaxStack();
            cg.addMethod(mg.getMethod());
            lmain.dispose();
        }
        
        JavaClass jc = cg.getJavaClass();

        // The class is serialized into memory. An IOException is rethrown unchecked, with its text
        // in the message.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            jc.dump(baos);
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException("JavaClass.dump() threw " + ex);
        }
    }

    /**
     * Invoked by the generated static `main`. Each command-line string becomes an LPLString in an
     * LPLArray that is stored as the global `__args__` of a new environment. No arguments give an
     * empty array.
     */
    public static final LPLEnvironment createArgsEnvironment(String[] args) {
        LPLArray largs = new LPLArray(Arrays.stream(args)
                .map(a -> new LPLString(a)).collect(Collectors.toList()));
        LPLEnvironment env = new LPLEnvironment();
        env.getGlobals().setGlobalValue("__args__", largs);
        return env;
    }
    
    public final String getClassName() {
        return className;
    }

    public final String getClassFileName() {
        return fileName;
    }
    
    /**
     * These getters expose the constructor settings, for example to insertClosureDefaults through
     * another builder.
     */
    public final int getArgsCount() {
        return argsLen;
    }

    public final int getDefaultValuesCount() {
        return defaultValues;
    }
    
    /**
     * Adds the private `__locals` HashMap field and a `getLocalsExtracted` method that returns it.
     * extractLocalVars calls this at most once per class.
     */
    private void initLocalsCollector() {
        FieldGen fg = new FieldGen(Const.ACC_PRIVATE, TYPE_HASHMAP, "__locals", cp);
        cg.addField(fg.getField());

        InstructionList il = new InstructionList();
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC | Const.ACC_FINAL,
                new ObjectType(Map.class.getName()), NO_ARGS, new String[]{}, "getLocalsExtracted",
                LocalExtractor.class.getName(), il, cp);

        il.append(InstructionConstants.THIS);
        il.append(factory.createGetField(className, "__locals", TYPE_HASHMAP));
        il.append(InstructionConstants.ARETURN);
        
        mg.setMaxStack();
        cg.addMethod(mg.getMethod());
    }
    
    /**
     * Extract local variables and store them into the {@code __locals} map.
     */
    final void extractLocalVars(Variable[] vars) {
        // The field check ensures the field and its getter are added only once, however many times
        // locals are extracted.
        if (cg.containsField("__locals") == null) {
            initLocalsCollector();
        }
        // enter checking
        append(InstructionConstants.THIS);
        append(factory.createGetField(className, "__locals", TYPE_HASHMAP));
        // At run time the map is created lazily: IFNONNULL skips the creation when `__locals` is
        // already set.
        IFNONNULL branch = new IFNONNULL(null);
        append(branch);
        
        // if (__locals == null) { __locals = new HashMap() }
        append(InstructionConstants.THIS);
        append(factory.createNew(TYPE_HASHMAP));
        append(InstructionConstants.DUP);
        append(factory.createInvoke(HashMap.class.getName(), "<init>", Type.VOID, new Type[]{}, Const.INVOKESPECIAL));
        append(factory.createPutField(className, "__locals", TYPE_HASHMAP));
        
        // bridge
        branch.setTarget(append(InstructionConstants.NOP));
        
        // With no variables, only the lazy map creation is emitted.
        if (vars.length == 0)
            return ;
        
        // put locals
        for (Variable var : vars) {
            // Only local variables are copied. Each is put under its name, with the value read
            // from the JVM local that its reference maps to.
            if (var.isLocal()) {
                append(InstructionConstants.THIS);
                append(factory.createGetField(className, "__locals", TYPE_HASHMAP));
                // The key is a Java String constant, not an LPLString.
                append(new PUSH(cp, var.getName()));
                // get value
                loadLocal(var.getReference());

                append(factory.createInvoke(STR_TYPE_HASHMAP, "put", Type.OBJECT,
                    new Type[]{Type.OBJECT, Type.OBJECT}, Const.INVOKEVIRTUAL));
                // `put` returns the previous value, which is dropped to keep the stack balanced.
                append(InstructionConstants.POP);
            }
        }
    }

    //////////////////////////////
    // Local data

    private final HashMap<Integer, Integer> localVars = new HashMap<>();
    
    /**
     * Maps argument slots to local vars. With fewer than 4 unpacked arguments
     * the method parameters are used directly; otherwise the values are
     * unpacked from the varargs parameter (after inserting defaults).
     */
    private void initVarargLocals() {
        // For example, with argsLen 2 slot 0 maps to local 1 and slot 1 to local 2, because local
        // 0 is `this`.
        if (argsLen < VARARGS_TYPE && !this.packedExtraArgs) {
            for (int i = 0; i < argsLen; i++)
                localVars.put(i, i + 1);
        } else {
            // With argsLen 0 in this branch, which is possible only with packed extras, nothing is
            // unpacked.
            if (argsLen > 0) {
                // Defaults are added only in the unpacked varargs case. The superclass instance
                // method `insertDefaults` receives the incoming varargs, and its result replaces
                // the parameter in local 1 before anything is read.
                if (!this.packedExtraArgs && defaultValues > 0) {
                    append(InstructionConstants.THIS);
                    append(new ALOAD(1));
                    append(factory.createInvoke(cg.getSuperclassName(), "insertDefaults",
                            TYPE_VARARGS, new Type[]{TYPE_VARARGS}, Const.INVOKEVIRTUAL));
                    append(new ASTORE(1));
                }
                
                // When packed, the last slot receives the remaining arguments as one value, so
                // only argsLen - 1 values are extracted one by one.
                int len = this.packedExtraArgs ? argsLen - 1 : argsLen;
                
                // store locals
                append(new ALOAD(1));
                
                for (int i = 0; i < len; i++) {
                    
                    // Each DUP keeps the varargs for the next extraction. Unpacked with argsLen 5,
                    // iterations 0 to 3 duplicate and iteration 4 consumes the last copy. Packed
                    // with argsLen 3, len is 2 and both iterations duplicate, which leaves the
                    // varargs for varargsAsLPLArray.
                    if (i < argsLen - 1)
                        append(InstructionConstants.DUP);
                    
                    // Index 0 has its own no-argument accessor, and other indices push the int and
                    // call `arg`.
                    if (i == 0)
                        append(factory.createInvoke(STR_TYPE_VARARGS, "arg0",
                                TYPE_VALUE, NO_ARGS, Const.INVOKEVIRTUAL));
                    else {
                        append(new PUSH(cp, i));
                        append(factory.createInvoke(STR_TYPE_VARARGS, "arg",
                                TYPE_VALUE, new Type[]{Type.INT}, Const.INVOKEVIRTUAL));
                    }
                    // None of these slots is mapped yet, so storeLocal allocates a fresh JVM local
                    // for each one.
                    storeLocal(i);
                }
                
                if (packedExtraArgs) {
                    // The static call receives the varargs left on the stack together with the
                    // number of values already unpacked, and its result is stored in the last
                    // slot.
                    append(new PUSH(cp, len));
                    append(factory.createInvoke(STR_TYPE_VARARGS, "varargsAsLPLArray",
                                TYPE_VALUE, new Type[]{TYPE_VARARGS, Type.INT}, Const.INVOKESTATIC));
                    storeLocal(len);
                }
            }
        }
    }
    
    /**
     * Load value from local cell and push onto the stack. If cell not
     * found, create new one and initializes it.
     * @param slot 
     */
    public final InstructionHandle loadLocal(int slot) {
        // A language slot that has never been seen gets a new JVM local, which is first set to
        // UNDEFINED so that the load that follows reads an initialized local.
        Integer idx = localVars.get(slot);
        if (idx == null) {
            String name = STR_LOCAL_PREFIX + localVars.size();
            // Null start and end handles leave the local's range unset.
            LocalVariableGen local = main_m.addLocalVariable(name, TYPE_VALUE, null, null);
            idx = local.getIndex();
            localVars.put(slot, idx);
            loadUndefined();
            append(new ASTORE(idx));
        }
        return append(new ALOAD(idx));
    }
    
    /**
     * Pop the stack and store into cell. If cell not found, create
     * new one.
     * @param slot 
     */
    public final InstructionHandle storeLocal(int slot) {
        // Slots turned into pointer cells must be written through storePointer. This is why
        // castLocaltoPointer stores before it marks the slot.
        if (pointerVars.contains(slot))
            throw new IllegalStateException();
        Integer idx = localVars.get(slot);
        // Unlike loadLocal, no UNDEFINED initialization is needed, because the store itself
        // initializes the local.
        if (idx == null) {
            String name = STR_LOCAL_PREFIX + localVars.size();
            LocalVariableGen local = main_m.addLocalVariable(name, TYPE_VALUE, null, null);
            idx = local.getIndex();
            localVars.put(slot, idx);
        }
        return append(new ASTORE(idx));
    }
    
    //////////////////////////////
    // Pointer data
    
    private final HashSet<Integer> pointerVars = new HashSet<>();

    /**
     * A freed slot taken by a new local holds a plain value again, not a pointer cell.
     * @param slot 
     */
    public final void releasePointer(int slot) {
        pointerVars.remove(slot);
    }
    
    /**
     * Load the value referenced by the pointer in the cell and push it onto the stack.
     * @param slot 
     */
    public final InstructionHandle loadPointer(int slot) {
        // The slot must already be mapped and marked as a pointer, otherwise this throws. It loads
        // the cell and pushes the value the cell points to.
        if (localVars.containsKey(slot) && pointerVars.contains(slot)) {
            loadLocal(slot);
            return append(factory.createInvoke(STR_TYPE_VALUE, "getPointerValue", TYPE_VALUE, NO_ARGS, Const.INVOKEVIRTUAL));
        } else
            throw new IllegalStateException();
    }

    /**
     * Pop the stack and store into the pointer in the cell.
     * @param slot 
     */
    public final InstructionHandle storePointer(int slot) {
        // Stack trace: [value], then loading the cell gives [value cell], and SWAP gives [cell
        // value] for the receiver-first call. setPointerValue returns void, so nothing is left on
        // the stack.
        if (localVars.containsKey(slot) && pointerVars.contains(slot)) {
            loadLocal(slot);
            append(InstructionConstants.SWAP);
            return append(factory.createInvoke(STR_TYPE_VALUE, "setPointerValue", Type.VOID, ARGS_VALUE, Const.INVOKEVIRTUAL));
        } else
            throw new IllegalStateException();
    }
    
    /**
     * Creates upslots field.
     */
    public final void createUpPointerSlots() {
        // create field
        FieldGen fg = new FieldGen(Const.ACC_PRIVATE, TYPE_ARRAY_VALUE, "__upptrs", cp);
        // The field only holds the array. initiateUpPointersArray allocates it in the constructor.
        cg.addField(fg.getField());
        InstructionList instr = new InstructionList();
        
        // add putter method (insertUpPointer)
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC | Const.ACC_FINAL,
                Type.VOID, new Type[]{TYPE_VALUE, Type.INT},
                new String[]{"value", "slot"}, "insertUpPointer",
                STR_TYPE_FUNCTION, instr, cp);
        
        // Generated body of insertUpPointer(value, slot): `__upptrs[slot] = value`. Local 1 is the
        // value and local 2 is the int slot.
        instr.append(InstructionConstants.THIS);
        instr.append(factory.createGetField(className, "__upptrs", TYPE_ARRAY_VALUE));
        instr.append(new ILOAD(2));
        instr.append(new ALOAD(1));
        // AASTORE takes the array reference, the index and the value in that order, which is why
        // the loads are arranged this way.
        instr.append(InstructionConstants.AASTORE);
        instr.append(InstructionConstants.RETURN);
        
        mg.setMaxStack();
        cg.addMethod(mg.getMethod());
        instr.dispose();

    }
    
    /**
     * Initialises up pointers array.
     */
    public final void initiateUpPointersArray(int count) {
        // Builds the no-argument constructor: it calls the superclass constructor, then sets
        // `__upptrs` to a new LPLValue array of `count` elements. createUpPointerSlots must also
        // have run, so that the field exists.
        InstructionList il = new InstructionList();
        // call super constructor and create __upptrs
        il.append(InstructionConstants.THIS);
        // The superclass constructor is referenced directly by its `()V` descriptor.
        il.append(new INVOKESPECIAL(cp.addMethodref(cg.getSuperclassName(), "<init>", "()V")));
        il.append(InstructionConstants.THIS);
        il.append(new PUSH(cp, count));
        il.append(new ANEWARRAY(cp.addClass(TYPE_VALUE)));
        il.append(factory.createPutField(className, "__upptrs", TYPE_ARRAY_VALUE));
        il.append(InstructionConstants.RETURN);
        
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC, Type.VOID,
                Type.NO_ARGS, new String[]{}, "<init>", className, il, cp);
        
        mg.setMaxStack();
        
        cg.addMethod(mg.getMethod());

    }

    public final InstructionHandle insertUpPointer(JavaBuilder closure, boolean fromUp,
            int fromSlot, int toSlot) {
        // Expects the closure instance on the stack. The DUP leaves one copy there once its
        // insertUpPointer returns void.
        append(InstructionConstants.DUP);
        // With fromUp the cell comes from this function's own `__upptrs[fromSlot]`, otherwise from
        // local fromSlot. In both cases the cell itself is passed, not the value it points to, so
        // both functions share the cell.
        if (fromUp) {
            append(InstructionConstants.THIS);
            append(factory.createGetField(className, "__upptrs", TYPE_ARRAY_VALUE));
            append(new PUSH(cp, fromSlot));
            append(InstructionConstants.AALOAD);
        } else
            loadLocal(fromSlot);

        // toSlot is the index in the closure's `__upptrs` that receives the cell.
        append(new PUSH(cp, toSlot));
        return append(factory.createInvoke(closure.className, "insertUpPointer",
            Type.VOID, new Type[]{TYPE_VALUE, Type.INT}, Const.INVOKEVIRTUAL));
    }
    
    
    /**
     * Pushes `__upptrs[slot].getPointerValue()`.
     */
    public final InstructionHandle loadUpPointer(int slot) {
        append(InstructionConstants.THIS);
        append(factory.createGetField(className, "__upptrs", TYPE_ARRAY_VALUE));
        append(new PUSH(cp, slot));
        append(InstructionConstants.AALOAD);
        return append(factory.createInvoke(STR_TYPE_VALUE, "getPointerValue", TYPE_VALUE, NO_ARGS, Const.INVOKEVIRTUAL));
    }

    /**
     * Stack trace: [value], then the array and index give [value arr slot], AALOAD gives [value
     * cell], and SWAP gives [cell value] for setPointerValue. The stack is then empty.
     */
    public final InstructionHandle storeUpPointer(int slot) {
        append(InstructionConstants.THIS);
        append(factory.createGetField(className, "__upptrs", TYPE_ARRAY_VALUE));
        append(new PUSH(cp, slot));
        append(InstructionConstants.AALOAD);
        append(InstructionConstants.SWAP);
        return append(factory.createInvoke(STR_TYPE_VALUE, "setPointerValue", Type.VOID, ARGS_VALUE, Const.INVOKEVIRTUAL));
    }
    
    //////////////////////////////
    // Attributes
    
    public final void createClassObject(int slot) {
        // The new LPLObjectInstance goes through storeLocal, so classSlot must not be a pointer
        // slot.
        doNewObject();
        storeLocal(slot);
    }

    /**
     * Pushes classObject.GET_AT(name), with the attribute name as a cached string constant.
     */
    public final InstructionHandle loadClassAttribute(int classSlot, String attName) {
        loadLocal(classSlot);
        loadConstant(new LPLString(attName));
        return doOp(Operator.GET_AT);
    }
    
    /**
     * Stack trace: [v], then the class object gives [v cls], SWAP gives [cls v], the name gives
     * [cls v key], and SWAP gives [cls key v] for the ternary PUT_AT. Its result is popped.
     */
    public final InstructionHandle storeClassAttribute(int classSlot, String attName) {
        loadLocal(classSlot);
        append(InstructionConstants.SWAP);
        loadConstant(new LPLString(attName));
        append(InstructionConstants.SWAP);
        doOp(Operator.PUT_AT);
        return append(InstructionConstants.POP);
    }
    
    //////////////////////////////
    // Pointer Slots
    
    /**
     * Transfer data from normal local to pointer local.
     * @param slot 
     */
    public final InstructionHandle castLocaltoPointer(int slot) {
        // Converting a slot twice throws, because its value would already be a pointer cell.
        if (pointerVars.contains(slot))
            throw new IllegalStateException();
        
        // Stack trace: NEW and DUP give [p p], the current value gives [p p v], and the
        // constructor consumes two to leave [p]. That cell is then stored back into the same JVM
        // local.
        append(factory.createNew(TYPE_POINTER));
        append(InstructionConstants.DUP);
        loadLocal(slot);
        append(factory.createInvoke(STR_TYPE_POINTER, "<init>", Type.VOID, new Type[]{TYPE_VALUE}, Const.INVOKESPECIAL));
        
        InstructionHandle ih = storeLocal(slot);
        // The slot is marked only after the store, because storeLocal rejects pointer slots.
        pointerVars.add(slot);
        return ih;
    }

    //////////////////////////////
    // Globals
    /**
     * Load value from heap and push onto the stack.
     * @param namevar 
     */
    public final InstructionHandle loadGlobal(String namevar) {
        // Pushes `this.__G.getGlobalValue(name)`. `__G` is assigned only by setGlobals, so that
        // must run on the instance before `call`.
        append(InstructionConstants.THIS);
        append(factory.createGetField(className, STR_GLOBALS_ATTRIBUTE, TYPE_GLOBALS));
        append(new PUSH(cp, namevar));
        return append(factory.createInvoke(STR_TYPE_GLOBALS, "getGlobalValue",
                TYPE_VALUE, new Type[]{Type.STRING}, Const.INVOKEVIRTUAL));
    }
    
    /**
     * Store value into heap.
     * @param namevar 
     */
    public final InstructionHandle storeGlobal(String namevar) {
        // get globals
        append(InstructionConstants.THIS);
        // Stack trace: [v], then `__G` gives [v G], SWAP gives [G v], the name gives [G v n], and
        // SWAP gives [G n v] for setGlobalValue, which leaves nothing.
        append(factory.createGetField(className, STR_GLOBALS_ATTRIBUTE, TYPE_GLOBALS));
        append(InstructionConstants.SWAP);
        append(new PUSH(cp, namevar));
        append(InstructionConstants.SWAP);
        return append(factory.createInvoke(STR_TYPE_GLOBALS, "setGlobalValue",
                Type.VOID, new Type[]{Type.STRING, TYPE_VALUE}, Const.INVOKEVIRTUAL));
    }
    
    //////////////////////////////
    // Operators, Branching, etc...
    
    /**
     * Do operation on values in stack (first - left operand, second - right operand).
     * @param op operator
     */
    public final InstructionHandle doOp(Operator op) {
        // Of the operators without a method name, only REF_EQ is supported, through doIs. Any
        // other throws.
        if (!op.containsFuncName()) {
            if (op == Operator.REF_EQ)
                return doIs();
            else
                throw new IllegalStateException();
        }
        // IN swaps the operands, so the right operand becomes the receiver and the left one the
        // argument.
        if (op == Operator.IN)
            append(InstructionConstants.SWAP);
        
        // The deeper operand is always the receiver. A binary operator passes one more value, a
        // ternary operator two, and a unary operator none. For example, PUT_AT on [obj key value]
        // calls the method on obj with key and value.
        Type[] args = op.isBinary() ? ARGS_VALUE :
                op.isTernary() ? ARGS_VALUE_VALUE : NO_ARGS;
        return append(factory.createInvoke(STR_TYPE_VALUE, op.getFuncName(), TYPE_VALUE, args, Const.INVOKEVIRTUAL));
    }
    
    /**
     * Is equals operator: equals references.
     */
    public final InstructionHandle doIs() {
        // Compares the two references on the stack. Unequal references jump to the FALSE load, and
        // equal ones push TRUE and then jump past it.
        IF_ACMPNE cmp = new IF_ACMPNE(null);
        GOTO g = new GOTO(null);
        append(cmp);
        
        loadBoolean(true);
        InstructionHandle ih = append(g);
        InstructionHandle ih2 = loadBoolean(false);
        
        cmp.setTarget(ih2);
        // The GOTO's target does not exist yet. Marking it while the FALSE load is the last
        // instruction makes resolveAllBranches aim it at whatever is appended next. -1 stands in
        // place of a source line in the error message.
        markBranch(ih, -1);
                
        // The returned handle is the FALSE load, the last instruction emitted.
        return ih2;
    }
    
    public final InstructionHandle doRefEq() {
        return doIs();
    }
    
    /**
     * The target is null. It must be set later, either by the caller or through markBranch.
     */
    public final InstructionHandle createEmptyGoto() {
        return append(new GOTO(null));
    }
    
    public final InstructionHandle createGoto(InstructionHandle ih) {
        return append(new GOTO(ih));
    }
    
    /**
     * Records a branch, the instruction that was last when the branch was marked, and the source
     * line used in the error message.
     */
    private static final class BranchInfo {
        private final BranchInstruction instr;
        private final InstructionHandle target;
        private final int line;
        private BranchInfo(BranchInstruction i, InstructionHandle t, int line) {
            instr = i;
            target = t;
            this.line = line;
        }
    }
    
    private final LinkedList<BranchInfo> branchInfo = new LinkedList<>();
    
    /**
     * The recorded target is the end of `main` at the moment of marking, not the branch itself.
     * The actual jump lands on the instruction appended right after that end. Passing a non-branch
     * handle throws.
     */
    public final void markBranch(InstructionHandle igoto, int line) {
        Instruction i = igoto.getInstruction();
        if (i instanceof BranchInstruction) {
            branchInfo.add(new BranchInfo((BranchInstruction) i, main.getEnd(), line));
        } else
            throw new IllegalStateException();
    }
    
    /**
     * Each pending branch is pointed at the instruction following its recorded end. Nothing
     * following means the code after it was never emitted, so this throws with the line.
     */
    private void resolveAllBranches() {
        for (BranchInfo b : branchInfo) {
            InstructionHandle ih = b.target.getNext();
            if (ih != null)
                b.instr.setTarget(ih);
            else
                throw new IllegalStateException("In line: " + b.line);
        }
    }
    
    /**
     * Turns the top LPLValue into a JVM boolean int, ready for doIf.
     */
    public final InstructionHandle doCheckAssertion() {
        return append(factory.createInvoke(STR_TYPE_VALUE, "toJavaBoolean", Type.BOOLEAN,
                NO_ARGS, Const.INVOKEVIRTUAL));
    }
    
    /**
     * Expects an int on the stack. Without inverse the jump is taken when the value is 0 (false),
     * and with inverse when it is non-zero. The target is left null for the caller to set.
     */
    public final InstructionHandle doIf(boolean inverse) {
        if (!inverse) {
            return append(new IFEQ(null));
        } else {
            return append(new IFNE(null));
        }
    }
    
    /**
     * Pops two ints and jumps when the first is less than or equal to the second. The target is
     * null.
     */
    public final InstructionHandle doIfLsThan() {
        return append(new IF_ICMPLE(null));
    }
    
    
    /**
     * Get from collection.
     */
    public final InstructionHandle doGet() {
        return doOp(Operator.GET_AT);
    }
    
    /**
     * Set from collection.
     */
    public final InstructionHandle doSet() {
        return doOp(Operator.PUT_AT);
    }
    
    //////////////////////////////
    // Data Structures
    
    public final InstructionHandle doNewList() {
        // Leaves a single reference to a new, empty LPLArray. The DUP copy is consumed by the
        // constructor.
        append(factory.createNew(TYPE_LIST));
        append(InstructionConstants.DUP);
        return append(factory.createInvoke(STR_TYPE_LIST, "<init>", Type.VOID, NO_ARGS, Const.INVOKESPECIAL));
    }
    
    public final InstructionHandle doAddLastList() {
        // Stack [list value]. The value is appended and the returned LPLValue is left on the
        // stack.
        return append(factory.createInvoke(STR_TYPE_VALUE, "append", TYPE_VALUE, ARGS_VALUE, Const.INVOKEVIRTUAL));
    }

    /**
     * Kept static so that loadConstant sees the same key objects on each use, and the constants
     * map reuses one field per class.
     */
    private static final LPLValue VALUE_STR_WRITE =  new LPLString("write");
    private static final LPLValue VALUE_STR_NEWLINE = new LPLString("\n");
    
    /**
     * Pop the stack and print result to screen.
     */
    public final InstructionHandle doPrintln() {
        // Stack trace: [v], then IO and "write" give [v IO "write"], GET_AT gives [v write], SWAP
        // gives [write v], and adding the newline and CONCAT give [write text] for a one-argument
        // single-result call. Its result is popped.
        loadGlobal("IO");
        loadConstant(VALUE_STR_WRITE);
        doOp(Operator.GET_AT);
        append(InstructionConstants.SWAP);
        loadConstant(VALUE_STR_NEWLINE);
        doOp(Operator.CONCAT);
        doCall(1, false);
        return append(InstructionConstants.POP);
    }
    
    public final InstructionHandle doNewMap() {
        // Leaves a single reference to a new, empty LPLMap.
        append(factory.createNew(TYPE_MAP));
        append(InstructionConstants.DUP);
        return append(factory.createInvoke(STR_TYPE_MAP, "<init>", Type.VOID, NO_ARGS, Const.INVOKESPECIAL));
    }
    
    public final InstructionHandle doNewObject() {
        // Leaves a single reference to a new LPLObjectInstance, which createClassObject also uses.
        append(factory.createNew(TYPE_OBJECT));
        append(InstructionConstants.DUP);
        return append(factory.createInvoke(STR_TYPE_OBJECT, "<init>", Type.VOID, NO_ARGS, Const.INVOKESPECIAL));
    }
    
    public final InstructionHandle doLen() {
        // The length is returned as an LPLValue, not as a JVM int.
        return append(factory.createInvoke(STR_TYPE_VALUE, "length", TYPE_VALUE, NO_ARGS, Const.INVOKEVIRTUAL));
    }

    /**
     * The attribute name becomes a cached string constant, passed to a static helper that returns
     * an LPLFunction.
     */
    public final InstructionHandle createAttribute(String namevar) {
        loadConstant(new LPLString(namevar));
        return append(factory.createInvoke(STR_TYPE_SUPPORT, "createAttributeAccessor", TYPE_FUNCTION,
                new Type[]{TYPE_VALUE}, Const.INVOKESTATIC));
    }
    
    //////////////////////////////
    // Functions
    
    public final InstructionHandle doReturn(boolean returnAnything) {
        // `call` always returns LPLVarargs. A bare return pushes the EMPTY varargs, and otherwise
        // the caller must already have pushed the result.
        if (!returnAnything)
            loadEmpty();
        return append(InstructionConstants.ARETURN);
    }
    
    //////////////////////////////
    // Raising Exceptions
    
    public final InstructionHandle initDoRaise() {
        // The uninitialized exception and its copy must be under the raised value, so this is
        // emitted before the expression, and doRaise runs the constructor afterwards.
        append(factory.createNew(new ObjectType(LPLRuntimeException.LPLInnerException.class.getName())));
        return append(InstructionConstants.DUP);
    }
    
    public final InstructionHandle doRaise(boolean raiseAnything) {
        // A bare raise passes EMPTY varargs to the constructor. Otherwise the raised value must
        // already be on the stack.
        if (!raiseAnything)
            append(factory.createGetStatic(STR_TYPE_VARARGS, "EMPTY", TYPE_VARARGS));
        
        // The constructor consumes one copy and ATHROW throws the other.
        append(factory.createInvoke(
                LPLRuntimeException.LPLInnerException.class.getName(),
                "<init>", Type.VOID, new Type[]{TYPE_VARARGS}, Const.INVOKESPECIAL));
        
        return append(InstructionConstants.ATHROW);
    }
    
    //////////////////////////////
    // Iterators
    
    public final InstructionHandle doToInt() {
        // Converts the top value to a JVM int, for example for IF_ICMPLE.
        return append(factory.createInvoke(STR_TYPE_VALUE, "toJavaInt", Type.INT, NO_ARGS, Const.INVOKEVIRTUAL));
    }
    
    public final InstructionHandle doCreateIterator() {
        // Invoked on the LPLValue type, but the signature returns an LPLIterator.
        return append(factory.createInvoke(STR_TYPE_VALUE, "createIterator", TYPE_ITERATOR,
                NO_ARGS, Const.INVOKEVIRTUAL));
    }
    
    public final InstructionHandle doIteratorHasNext() {        
        // The boolean result is an int on the stack, usable with IFEQ or IFNE.
        return append(factory.createInvoke(STR_TYPE_VALUE, "hasNext", Type.BOOLEAN,
                NO_ARGS, Const.INVOKEVIRTUAL));
    }
    
    /**
     * With varargs the iterator yields LPLVarargs through `next`, and otherwise a single LPLValue
     * through `nextLimited`.
     */
    public final InstructionHandle doIteratorNext(boolean varargs) {
        String funcName = varargs ? "next" : "nextLimited";
        Type resultType = varargs ? TYPE_VARARGS : TYPE_VALUE;
        return append(factory.createInvoke(STR_TYPE_VALUE, funcName, resultType, NO_ARGS, Const.INVOKEVIRTUAL));
    }

    /**
     * Expects LPLVarargs on the stack and uses the same accessor choice as initVarargLocals:
     * `arg0` for index 0, otherwise `arg(index)`.
     */
    public final InstructionHandle getValueFromVarargs(int index) {
        if (index == 0)
            return append(factory.createInvoke(STR_TYPE_VARARGS, "arg0", TYPE_VALUE, NO_ARGS, Const.INVOKEVIRTUAL));
        else {
            append(new PUSH(cp, index));
            return append(factory.createInvoke(STR_TYPE_VARARGS, "arg", TYPE_VALUE, new Type[]{Type.INT}, Const.INVOKEVIRTUAL));
        }
    }
    
    /**
     * Pop two values: varargs and varargs. Creates nested varargs struct: tail varargs and
     * pushes newly created varargs. First varargs in stack is head.
     * @return creates varargs and push it to stack
     */
    public final InstructionHandle createTailVarargs() {
        // Static call that consumes both varargs and pushes one.
        return append(factory.createInvoke(STR_TYPE_VARARGS, "varargsOf", TYPE_VARARGS, 
                new Type[]{TYPE_VARARGS, TYPE_VARARGS}, Const.INVOKESTATIC));
    }
    
    // WARNING: method will leave value on stack
    public final InstructionHandle wrapArgsToArray(int argsLen) {
        // Packs the top argsLen values into one LPLVarargs. 0 pushes EMPTY and 1 emits nothing,
        // leaving the single value as it is. Counts 2 to 6 use fixed helpers.
        switch (argsLen) {
            case 0: return append(factory.createGetStatic(STR_TYPE_VARARGS, "EMPTY", TYPE_VARARGS));
            case 1: return getLastHandle();
            case 2: return append(factory.createInvoke(STR_TYPE_SUPPORT, "wrap2Args", TYPE_VARARGS,
                        new Type[]{TYPE_VALUE, TYPE_VALUE}, Const.INVOKESTATIC));
            case 3: return append(factory.createInvoke(STR_TYPE_SUPPORT, "wrap3Args", TYPE_VARARGS,
                        new Type[]{TYPE_VALUE, TYPE_VALUE, TYPE_VALUE}, Const.INVOKESTATIC));
            case 4: return append(factory.createInvoke(STR_TYPE_SUPPORT, "wrap4Args", TYPE_VARARGS,
                        new Type[]{TYPE_VALUE, TYPE_VALUE, TYPE_VALUE, TYPE_VALUE}, Const.INVOKESTATIC));
            case 5: return append(factory.createInvoke(STR_TYPE_SUPPORT, "wrap5Args", TYPE_VARARGS,
                        new Type[]{TYPE_VALUE, TYPE_VALUE, TYPE_VALUE, TYPE_VALUE, TYPE_VALUE}, Const.INVOKESTATIC));
            case 6: return append(factory.createInvoke(STR_TYPE_SUPPORT, "wrap6Args", TYPE_VARARGS,
                        new Type[]{TYPE_VALUE, TYPE_VALUE, TYPE_VALUE, TYPE_VALUE, TYPE_VALUE, TYPE_VALUE}, Const.INVOKESTATIC));
            // Trace for 7 values: [v0..v6], then the new array gives [v0..v6 arr]. The loop calls
            // wrapArg with index 6 on v6 and gets an array back, then index 5 on v5, and so on
            // down to index 0. Values are popped last-first, so the index counts down.
            default: {
                // create LPLValue[] arr
                append(new PUSH(cp, argsLen));
                append(new ANEWARRAY(cp.addClass(STR_TYPE_VALUE)));
                // wrap to vararg (types order is inversed)
                for (; argsLen > 0; argsLen--) {
                    append(new PUSH(cp, argsLen - 1));
                    append(factory.createInvoke(STR_TYPE_SUPPORT, "wrapArg",
                            TYPE_ARRAY_VALUE, new Type[]{TYPE_VALUE, TYPE_ARRAY_VALUE, Type.INT}, Const.INVOKESTATIC));
                }
                return append(factory.createInvoke(STR_TYPE_SUPPORT, "arrayToVarargs",
                        TYPE_VARARGS, ARGS_A_VALUE, Const.INVOKESTATIC));
            }
        }
    }
    
    /**
     * Call function with param and push result into stack
     * @param argsLen arguments count, -1 for varargs
     */
    public final InstructionHandle doCall(int argsLen, boolean multiresult) {
        // Stack [func args...]. Counts 0 to 3 use fixed overloads, -1 means one varargs is already
        // on the stack, and 4 or more are wrapped first. For example, doCall(5, false) emits
        // wrap5Args and then `callLimited(varargs)`. multiresult selects `call` returning varargs
        // or `callLimited` returning one value.
        if (argsLen < -1)
            throw new IllegalStateException();
        final String funcName = multiresult ? "call" : "callLimited";
        final Type resultType = multiresult ? TYPE_VARARGS : TYPE_VALUE;
        switch (argsLen) {
        case -1:    // Call method with vararg
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, ARGS_VARARGS, Const.INVOKEVIRTUAL));
        case 0:     // Method has no arguments
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, NO_ARGS, Const.INVOKEVIRTUAL));
        case 1:     // Method has one argument (last object in stack)
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, ARGS_VALUE, Const.INVOKEVIRTUAL));
        case 2:     // Method has two arguments
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, ARGS_VALUE_VALUE, Const.INVOKEVIRTUAL));
        case 3:     // Method has three arguments
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, ARGS_VALUE_VALUE_VALUE, Const.INVOKEVIRTUAL));
        default:    // Method accept vararg as argument.
            wrapArgsToArray(argsLen);
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, ARGS_VARARGS, Const.INVOKEVIRTUAL));
        }
    }

    /**
     * Invoke object method and push result into stack
     * @param argsLen arguments count
     */
    public final InstructionHandle doInvoke(int argsLen, boolean multiresult) {
        // Each form passes one LPLValue more than argsLen: the value just above the receiver comes
        // first, then the arguments. For example, argsLen 2 uses three value parameters. In the
        // wrapped case only the top argsLen values are packed, and that first value stays
        // separate.
        if (argsLen < -1)
            throw new IllegalStateException();
        final String funcName = multiresult ? "invoke" : "invokeLimited";
        final Type resultType = multiresult ? TYPE_VARARGS : TYPE_VALUE;
        switch (argsLen) {
        case -1:    // Call method with vararg
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, ARGS_VALUE_VARARGS, Const.INVOKEVIRTUAL));
        case 0:     // Method has no arguments
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, ARGS_VALUE, Const.INVOKEVIRTUAL));
        case 1:     // Method has one argument
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, ARGS_VALUE_VALUE, Const.INVOKEVIRTUAL));
        case 2:     // Method has two arguments
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, ARGS_VALUE_VALUE_VALUE, Const.INVOKEVIRTUAL));
        case 3:     // Method has three arguments
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, ARGS_VALUE_VALUE_VALUE_VALUE, Const.INVOKEVIRTUAL));
        default:    // Another num of arguments.
            wrapArgsToArray(argsLen);
            return append(factory.createInvoke(STR_TYPE_VALUE, funcName,
                    resultType, ARGS_VALUE_VARARGS, Const.INVOKEVIRTUAL));
        }
    }
    
    /**
     * Static SupportOperations.createObjectInstance. The class value is the first parameter,
     * followed by the arguments in the same shapes as doInvoke. The result is always a single
     * LPLValue.
     */
    public final InstructionHandle doNew(int argsLen) {
        if (argsLen < -1)
            throw new IllegalStateException();
        final String funcName = "createObjectInstance";
        final String typeName = STR_TYPE_SUPPORT;
        final Type resultType = TYPE_VALUE;
        switch (argsLen) {
        case -1:    // Call method with vararg
            return append(factory.createInvoke(typeName, funcName,
                    resultType, new Type[]{TYPE_VALUE,TYPE_VARARGS}, Const.INVOKESTATIC));
        case 0:     // Method has no arguments
            return append(factory.createInvoke(typeName, funcName,
                    resultType, ARGS_VALUE, Const.INVOKESTATIC));
        case 1:     // Method has one argument
            return append(factory.createInvoke(typeName, funcName,
                    resultType, ARGS_VALUE_VALUE, Const.INVOKESTATIC));
        case 2:     // Method has two arguments
            return append(factory.createInvoke(typeName, funcName,
                    resultType, ARGS_VALUE_VALUE_VALUE, Const.INVOKESTATIC));
        case 3:     // Method has three arguments
            return append(factory.createInvoke(typeName, funcName,
                    resultType, ARGS_VALUE_VALUE_VALUE_VALUE, Const.INVOKESTATIC));
        default:    // Another num of arguments.
            wrapArgsToArray(argsLen);
            return append(factory.createInvoke(typeName, funcName,
                    resultType, new Type[]{TYPE_VALUE, TYPE_VARARGS}, Const.INVOKESTATIC));
        }
    }
    
    /**
     * Returns an LPLClass. The -1 and wrapped forms pass the bases as one varargs.
     */
    public final InstructionHandle doNewClass(int argsLen) {
        // With 0 bases the factory takes no parameters, so nothing extra is consumed from the
        // stack.
        if (argsLen < -1)
            throw new IllegalStateException();
        final String funcName = "createClassInstance";
        final String typeName = LPLClass.class.getName();
        final Type resultType = new ObjectType(LPLClass.class.getName());
        switch (argsLen) {
        case -1:    // Call method with vararg
            return append(factory.createInvoke(typeName, funcName,
                    resultType, new Type[]{TYPE_VARARGS}, Const.INVOKESTATIC));
        case 0:     // Method has no arguments
            return append(factory.createInvoke(typeName, funcName,
                    resultType, NO_ARGS, Const.INVOKESTATIC));
        case 1:     // Method has one argument
            return append(factory.createInvoke(typeName, funcName,
                    resultType, ARGS_VALUE, Const.INVOKESTATIC));
        case 2:     // Method has two arguments
            return append(factory.createInvoke(typeName, funcName,
                    resultType, ARGS_VALUE_VALUE, Const.INVOKESTATIC));
        case 3:     // Method has three arguments
            return append(factory.createInvoke(typeName, funcName,
                    resultType, ARGS_VALUE_VALUE_VALUE, Const.INVOKESTATIC));
        default:    // Another num of arguments.
            wrapArgsToArray(argsLen);
            return append(factory.createInvoke(typeName, funcName,
                    resultType, new Type[]{TYPE_VARARGS}, Const.INVOKESTATIC));
        }
    }
    
    /**
     * Stack trace: NEW and DUP give [c c], the constructor leaves [c], DUP gives [c c], and this
     * function's `__G` gives [c c G]. setGlobals then leaves [c], so the new closure shares this
     * function's globals.
     */
    public final InstructionHandle createClosure(Class<? extends LPLFunction> closureClass) {
        append(factory.createNew(new ObjectType(closureClass.getName())));
        append(InstructionConstants.DUP);
        append(factory.createInvoke(closureClass.getName(), "<init>", Type.VOID,
                NO_ARGS, Const.INVOKESPECIAL));
        append(InstructionConstants.DUP);
        append(InstructionConstants.THIS);
        append(factory.createGetField(className, STR_GLOBALS_ATTRIBUTE, TYPE_GLOBALS));
        return append(factory.createInvoke(closureClass.getName(), STR_FUNC_SET_GLOBALS, Type.VOID,
                new Type[]{TYPE_GLOBALS}, Const.INVOKEVIRTUAL));
    }
    
    /**
     * Invokes closure's insert default values method. Stack could contains n values.
     * 
     * @param closure
     * @param last initial instr-handle
     * @return bridge-handle at the end
     */
    public final InstructionHandle insertClosureDefaults(JavaBuilder closure, InstructionHandle last) {
        // Nothing is emitted when the closure has no defaults or no parameters, and `last` is
        // returned unchanged.
        if (closure.defaultValues <= 0 || closure.argsLen <= 0)
            return last;
        // The closure's superclass type is used both as the last parameter and as the return type
        // of the static insertDefaults.
        ObjectType supert = new ObjectType(closure.cg.getSuperclassName());
        // Stack [defaults... closure]. For fixed arity the default values and the closure are
        // passed directly, with one, two or three values depending on defaultValues, and the
        // closure comes back on the stack.
        if (closure.argsLen < VARARGS_TYPE) {
            // stack: values...
            Type[] args = closure.defaultValues == 1 ? new Type[]{TYPE_VALUE, supert} :
                    closure.defaultValues == 2 ? new Type[]{TYPE_VALUE, TYPE_VALUE, supert} :
                            new Type[]{TYPE_VALUE, TYPE_VALUE, TYPE_VALUE, supert};
            
            return append(factory.createInvoke(closure.cg.getSuperclassName(),
                    "insertDefaults", supert, args, Const.INVOKESTATIC));
        } else {
            // stack: values...
            // 0. store def in temp
            LocalVariableGen temp = main_m.addLocalVariable("defs_temp", TYPE_VALUE, last, null);
            append(new ASTORE(temp.getIndex()));
            wrapArgsToArray(closure.defaultValues);
            append(new PUSH(cp, closure.argsLen)); // index
            append(new ALOAD(temp.getIndex()));
            InstructionHandle ih = append(factory.createInvoke(closure.cg.getSuperclassName(),
                    "insertDefaults", new ObjectType(closure.cg.getSuperclassName()),
                    new Type[]{TYPE_VARARGS, Type.INT, supert}, Const.INVOKESTATIC));
            // The temporary's range closes at the call that consumes the reloaded closure.
            temp.setEnd(ih);
            return ih;
        }
    }
    
    /**
     * Builds the class closure, calls it with no arguments and a single result, and leaves that
     * result on the stack.
     */
    public final InstructionHandle createMetaClass(Class<? extends LPLFunction> classClass) {
        createClosure(classClass);
        return doCall(0, false);
    }


    //////////////////////////////
    // Except
    
    public final InstructionHandle initExcept() {
        // Expects the caught Throwable on the stack, as at a handler's entry, and converts it into
        // LPLVarargs.
        return append(factory.createInvoke(LPLRuntimeException.LPLInnerException.class.getName(),
                "except", TYPE_VARARGS, new Type[]{Type.THROWABLE}, Const.INVOKESTATIC));
    }
    
    public final void createTryExceptHandle(InstructionHandle start, InstructionHandle end) {
        // The handler begins at the instruction right after `end`, so the handler code must
        // already follow `end` when this is called. Any Throwable thrown between start and end is
        // caught.
        InstructionHandle target = end.getNext();
        main_m.addExceptionHandler(start, end, target, Type.THROWABLE);
    }
    
    //////////////////////////////
    // STRUCTS
    
    private final HashMap<Integer, Integer> structLists = new HashMap<>();
    /**
     * Key for the next struct list. It only grows, so keys are never reused even after lists are
     * removed.
     */
    private int structListsCount = 0;
    
    /**
     * Each declaration stores a new LinkedList of field data in its own local. The Variable is
     * built with the counter value before storeStructList advances it, so its reference is the key
     * of that list.
     */
    final Variable initStructDeclaration() {
        // init linkedList
        append(factory.createNew(TYPE_LINKEDLIST));
        append(InstructionConstants.DUP);
        append(factory.createInvoke(STR_TYPE_LINKEDLIST, "<init>", Type.VOID, NO_ARGS, Const.INVOKESPECIAL));
        Variable var = new Variable(VariableType.STRUCT_LIST, "<<STRUCT_LIST | " + structListsCount + ">>", structListsCount, false);
        storeStructList();
        return var;
    }
    
    /**
     * Pushes [list data data locked name]. The caller then pushes the field value and calls
     * insertStructDataInList.
     */
    final InstructionHandle initInsertStructDataInList(Variable structListVar, String name, boolean locked) {
        // load struct list
        loadStructList(structListVar);
        // create struct data
        append(factory.createNew(TYPE_STRUCT_DATA));
        append(InstructionConstants.DUP);
        // boolean
        append(new PUSH(cp, locked));
        // name
        return append(new PUSH(cp, name));
    }
    
    final InstructionHandle insertStructDataInList() {
        // Constructs the struct data as (locked, name, value) and adds it to the list. The boolean
        // result of add is dropped.
        append(factory.createInvoke(STR_TYPE_STRUCT_DATA, "<init>", Type.VOID,
                new Type[]{Type.BOOLEAN, Type.STRING, TYPE_VALUE}, Const.INVOKESPECIAL));
        // add to linkedList
        append(factory.createInvoke(STR_TYPE_LINKEDLIST, "add", Type.BOOLEAN,
                new Type[]{Type.OBJECT}, Const.INVOKEVIRTUAL));
        return append(InstructionConstants.POP);
    }
    
    /**
     * Stack trace: NEW and DUP give [s s], the field list gives [s s list], and the constructor
     * leaves [s]. The list's mapping is removed at compile time right after it is loaded, so any
     * later use of the same Variable throws.
     */
    final InstructionHandle createStruct(Variable structListVar) {
        // new struct
        append(factory.createNew(TYPE_STRUCT));
        // dup
        append(InstructionConstants.DUP);
        loadStructList(structListVar);
        destroyStructList(structListVar);
        return append(factory.createInvoke(STR_TYPE_STRUCT, "<init>", Type.VOID,
                new Type[]{new ObjectType(Collection.class.getName())}, Const.INVOKESPECIAL));
    }
    
    // WARNING: store struct in the last structList-id
    private InstructionHandle storeStructList() {
        // Looks up the current counter value. When that key is absent, a fresh list local is
        // registered under it, and the counter then advances, so a declaration nested in another's
        // field value gets its own list. For example, the first declaration gets local st0 under
        // key 0, and the counter becomes 1.
        Integer idx = structLists.get(structListsCount);
        if (idx == null) {
            String name = "st" + structLists.size();
            LocalVariableGen local = main_m.addLocalVariable(name, TYPE_LINKEDLIST, null, null);
            idx = local.getIndex();
            structLists.put(structListsCount, idx);
            ++structListsCount;
        }
        return append(new ASTORE(idx));
    }
    
    /**
     * Throws for a Variable that is not a struct list, or one whose list was already consumed by
     * createStruct.
     */
    private InstructionHandle loadStructList(Variable var) {
        if (!var.isStructList())
            throw new IllegalStateException();
        Integer idx = structLists.get(var.getReference());
        if (idx == null)
            throw new IllegalStateException();
        return append(new ALOAD(idx));
    }
    
    /**
     * Only the compile-time mapping is removed. The JVM local itself stays allocated in `call`.
     */
    private void destroyStructList(Variable var) {
        if (!var.isStructList())
            throw new IllegalStateException();
        Integer idx = structLists.remove(var.getReference());
        if (idx == null)
            throw new IllegalStateException();
    } 
    
    //////////////////////////////
    // STACK
    
    public final InstructionHandle dup() {
        // Raw stack helpers for the compiler, used where the emitters' operand order must be
        // adjusted.
        return append(InstructionConstants.DUP);
    }
    
    public final InstructionHandle pop() {
        return append(InstructionConstants.POP);
    }
    
    public final InstructionHandle swap() {
        return append(InstructionConstants.SWAP);
    }


    //////////////////////////////
    // PRIMITIVES
    
    public final InstructionHandle loadUndefined() {
        // These load shared static values of LPLValue, so no constant field is created.
        return append(factory.createFieldAccess(STR_TYPE_VALUE, "UNDEFINED",
                TYPE_VALUE, Const.GETSTATIC));
    }
    
    public final InstructionHandle loadNull() {
        return append(factory.createFieldAccess(STR_TYPE_VALUE, "NULL",
                TYPE_VALUE, Const.GETSTATIC));
    }
    
    /**
     * The empty LPLVarargs value, used by doReturn for a bare return.
     */
    public final InstructionHandle loadEmpty() {
        return append(factory.createFieldAccess(STR_TYPE_VARARGS, "EMPTY",
                TYPE_VARARGS, Const.GETSTATIC));
    }
    
    public final InstructionHandle loadBoolean(boolean b) {
        return append(factory.createFieldAccess(STR_TYPE_VALUE, b ? "TRUE" : "FALSE",
                TYPE_VALUE, Const.GETSTATIC));
    }
    
    //////////////////////////////
    // LOAD CONST
    
    private String createConstant() {
        // Called before the new entry is put into `constants`, so the size equals the number of
        // existing constants. For example, the third constant becomes field c2.
        String name = STR_CONSTANT_PREFIX + constants.size();
        FieldGen fg = new FieldGen(
                Const.ACC_STATIC | Const.ACC_PRIVATE | Const.ACC_FINAL,
                TYPE_VALUE, name, cp);
        cg.addField(fg.getField());
        return name;
    }
    
    /**
     * Appends to `init`, not to `main`, the code that builds an LPLInteger from the value and
     * stores it in the new static field. The other numeric and string builders below follow the
     * same pattern.
     */
    private String createIntConstant(int value) {
        String name = createConstant();
        init.append(factory.createNew(TYPE_INTEGER));
        init.append(InstructionConstants.DUP);
        init.append(new PUSH(cp, value));
        init.append(factory.createInvoke(STR_TYPE_INTEGER, "<init>", Type.VOID,
                new Type[]{Type.INT}, Const.INVOKESPECIAL));
        init.append(factory.createPutStatic(className, name, TYPE_VALUE));
        return name;
    }
    
    /**
     * Same pattern as the int constant, but the field holds an LPLLong built from a long pushed
     * from the constant pool.
     */
    private String createLongConstant(long value) {
        String name = createConstant();
        init.append(factory.createNew(TYPE_LONG));
        init.append(InstructionConstants.DUP);
        init.append(new PUSH(cp, value));
        init.append(factory.createInvoke(STR_TYPE_LONG, "<init>", Type.VOID,
                new Type[]{Type.LONG}, Const.INVOKESPECIAL));
        init.append(factory.createPutStatic(className, name, TYPE_VALUE));
        return name;
    }
    
    /**
     * Same pattern, with the field holding an LPLFloat.
     */
    private String createFloatConstant(float value) {
        String name = createConstant();
        init.append(factory.createNew(TYPE_FLOAT));
        init.append(InstructionConstants.DUP);
        init.append(new PUSH(cp, value));
        init.append(factory.createInvoke(STR_TYPE_FLOAT, "<init>", Type.VOID,
                new Type[]{Type.FLOAT}, Const.INVOKESPECIAL));
        init.append(factory.createPutStatic(className, name, TYPE_VALUE));
        return name;
    }
    
    /**
     * Same pattern, with the field holding an LPLDouble.
     */
    private String createDoubleConstant(double value) {
        String name = createConstant();
        init.append(factory.createNew(TYPE_DOUBLE));
        init.append(InstructionConstants.DUP);
        init.append(new PUSH(cp, value));
        init.append(factory.createInvoke(STR_TYPE_DOUBLE, "<init>", Type.VOID,
                new Type[]{Type.DOUBLE}, Const.INVOKESPECIAL));
        init.append(factory.createPutStatic(className, name, TYPE_VALUE));
        return name;
    }
    
    /**
     * Same pattern, with the field holding an LPLString built from a Java String constant.
     */
    private String createStringConstant(String value) {
        String name = createConstant();
        init.append(factory.createNew(TYPE_STRING));
        init.append(InstructionConstants.DUP);
        init.append(new PUSH(cp, value));
        init.append(factory.createInvoke(STR_TYPE_STRING, "<init>", Type.VOID,
                new Type[]{Type.STRING}, Const.INVOKESPECIAL));
        init.append(factory.createPutStatic(className, name, TYPE_VALUE));
        return name;
    }
    
    // Load constants (value)
    
    private final HashMap<LPLValue, String> constants = new HashMap<>();
    
    /**
     * NULL and BOOLEAN values use the shared static fields, so no field is created for them.
     * Numbers and strings are cached by value: the first use creates a static field, and later
     * equal values reuse it. Any other type throws IllegalArgumentException.
     */
    public final InstructionHandle loadConstant(LPLValue value) {
        switch (value.getType()) {
        case NULL:
            return loadNull();
        case BOOLEAN:
            return loadBoolean(value.toJavaBoolean());
        case NUMBER: {
            String name = constants.get(value);
            if (name == null) {
                LPLNumber n = (LPLNumber) value;
                // The numeric subtype picks the field's wrapper class. A number that is none of
                // the four kinds throws.
                if (n.isInteger())
                    constants.put(value, name = createIntConstant(value.toJavaInt()));
                else if (n.isLong())
                    constants.put(value, name = createLongConstant(value.toJavaLong()));
                else if (n.isFloat())
                    constants.put(value, name = createFloatConstant(value.toJavaFloat()));
                else if (n.isDouble())
                    constants.put(value, name = createDoubleConstant(value.toJavaDouble()));
                else
                    throw new IllegalStateException();
            }
            return __GetConstant(name);
        }
        case STRING: {
            String name = constants.get(value);
            if (name == null) {
                constants.put(value, name = createStringConstant(value.toString()));
            }
            return __GetConstant(name);
        }
        default:
            throw new IllegalArgumentException("Bad constant value");
        }
    }
    
    /**
     * Reads the static constant field from this generated class.
     */
    private InstructionHandle __GetConstant(String constName) {
        return append(factory.createGetStatic(className, constName, TYPE_VALUE));
    }
    
    /**
     * The overloads route each kind to the matching InstructionList.append, so branches get
     * handles whose targets can still be set, and PUSH is expanded into its concrete instruction.
     */
    private InstructionHandle append(Instruction i) {
        return main.append(i);
    }
    
    private InstructionHandle append(BranchInstruction i) {
        return main.append(i);
    }
    
    private InstructionHandle append(CompoundInstruction ci) {
        return main.append(ci);
    }
    
    /**
     * Handle of the most recently appended instruction in `call`, also returned by wrapArgsToArray
     * when it emits nothing.
     */
    public final InstructionHandle getLastHandle() {
        return main.getEnd();
    }
    
    /**
     * Handle of the first instruction in `call`, which may belong to the argument unpacking that
     * initVarargLocals emits.
     */
    public final InstructionHandle getFirstHandle() {
        return main.getStart();
    }
}
