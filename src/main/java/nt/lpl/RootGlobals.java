/*
 * Serves the fixed root scope of built-in names for one LPL environment: a name maps to a shared
 * default class, one of four library objects made per instance, or a built-in function, and any
 * other name yields UNDEFINED. The include function keeps state across calls in modules and libs,
 * so a module path that ran to completion is recorded and later includes return TRUE without
 * running it again. range returns an array over a RangeList that computes each element from start
 * and step, and eval compiles code against a scope picked by its second argument. Writes to this
 * scope are rejected.
 */
package nt.lpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.AbstractList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;

import nt.lpl.compiler.LPLCompiledFileCreator;
import nt.lpl.compiler.LPLCompilerException;
import nt.lpl.lib.ExternLPLLibrary;
import nt.lpl.types.LPLArray;
import nt.lpl.types.LPLFunction;
import nt.lpl.types.LPLIterator;
import nt.lpl.types.LPLNumber;
import nt.lpl.types.LPLObject;
import nt.lpl.types.LPLString;
import nt.lpl.types.LPLType;
import nt.lpl.types.LPLValue;
import nt.lpl.types.LPLVarargs;
import nt.lpl.types.objects.LPLClass;
import nt.lpl.types.objects.LPLObjectDefaults;
import nt.lpl.types.objects.LPLObjectInstance;
import nt.lpl.types.objects.libs.IOLib;
import nt.lpl.types.objects.libs.MathLib;
import nt.lpl.types.objects.libs.SystemLib;
import nt.lpl.types.objects.libs.ThreadLib;

final class RootGlobals extends AbstractGlobals {

    /**
     * Supplies the root path, file formats, compiler, globals and class loader that include and
     * eval read when they are called.
     */
    private LPLEnvironment env;
    /**
     * The library objects are made once per RootGlobals, so every lookup of a library name returns
     * the same object; IO and System are given the environment.
     */
    private final LPLValue MATH_LIB;
    private final LPLValue THREAD_LIB;
    private final LPLValue IO_LIB;
    private final LPLValue SYSTEM_LIB;

    RootGlobals(LPLEnvironment env) {
        this.env = env;
        this.MATH_LIB = new MathLib();
        this.THREAD_LIB = new ThreadLib();
        this.IO_LIB = new IOLib(env);
        this.SYSTEM_LIB = new SystemLib(env);
    }

    @Override
    public final void setGlobalValue(String name, LPLValue value) {
        // Every write throws, so no built-in name can be rebound through this scope.
        throw new UnsupportedOperationException();
    }

    @Override
    public final LPLValue getGlobalValue(String name) {
        // The string switch matches names exactly and case-sensitively; a null name throws
        // NullPointerException here.
        switch (name) {
            case "Object":
                return LPLObjectDefaults.OBJECT_CLASS;
            case "Number":
                return LPLObjectDefaults.NUMBER_CLASS;
            case "Boolean":
                return LPLObjectDefaults.BOOLEAN_CLASS;
            case "String":
                return LPLObjectDefaults.STRING_CLASS;
            case "Array":
                return LPLObjectDefaults.ARRAY_CLASS;
            case "Map":
                return LPLObjectDefaults.MAP_CLASS;
            case "Struct":
                return LPLObjectDefaults.STRUCT_LIB;
            case "Math":
                return this.MATH_LIB;
            case "Thread":
                return this.THREAD_LIB;
            case "IO":
                return this.IO_LIB;
            case "System":
                return this.SYSTEM_LIB;
            case "include":
                return this.INCLUDE;
            case "assert":
                return this.ASSERT;
            case "iterator":
                return this.ITERATOR;
            case "exception":
                return this.EXCEPTION;
            case "typename":
                return this.TYPENAME;
            case "isinstance":
                return this.ISINSTANCE;
            case "range":
                return this.RANGE;
            case "eval":
                return this.EVAL;

            default:
                // Unknown names give UNDEFINED instead of an error.
                return LPLValue.UNDEFINED;
        }
    }

    // --=== include function implementation ===--
    private final LoadedMap modules = new LoadedMap();
    /**
     * Keyed by the jar path exactly as written, so two spellings of one jar get separate infos and
     * separate class loaders.
     */
    private final HashMap<String, ExternLibInfo> libs = new HashMap<>();
    /**
     * include: runs the module at a path relative to the root at most once per successful load; a
     * path already recorded returns TRUE without running again. When neither compiled nor source
     * file exists it returns FALSE and a message. A path ending in .jar loads that jar's extern
     * libraries instead.
     */
    private final LPLValue INCLUDE = LPLFunction.createFunction((pathValue) -> {
        // Modules are keyed by the raw path string, so "a/b" and "./a/b" count as different
        // modules.
        String path = pathValue.toString();
        LPLFunction module = modules.modules.get(path);
        if (module != null) {
            return LPLValue.TRUE;
        }
        boolean compiled = true;
        // env is read at call time; the field initialisers that build these functions run before
        // the constructor assigns env, so it would still be null there.
        File root = env.getRootPath();
        if (path.endsWith(".jar")) {
            // A jar under the root holds extern libraries; libs keeps one info per jar, so each
            // library is initialised once.
            if (!new File(root, path).isFile()) {
                return error("Script '" + path + "' not found");
            }
            // If building the ExternLibInfo throws, computeIfAbsent stores nothing and the next
            // include of that jar tries again.
            libs.computeIfAbsent(path, (p) -> new ExternLibInfo(env, new File(root, p))).loadAllLibs();
            return LPLValue.TRUE;
        }
        File file = new File(root.getAbsolutePath() + "/" + path + "." + env.getCompiledFileFormat());
        // The compiled file is tried first; its name is the path plus the compiled file format.
        if (file.exists() && file.isFile()) {
            try {
                File sfile = new File(root.getAbsolutePath() + "/" + path + "." + env.getSourceFileFormat());
                compiled = Files.getLastModifiedTime(sfile.toPath()).compareTo(Files.getLastModifiedTime(file.toPath())) == 0;
                if (!compiled) {
                    file = sfile;
                }
            } catch (IOException ex) {
                throw new LPLRuntimeException(ex);
            }
        } else {
            // With no compiled file the source must exist; otherwise include returns FALSE and the
            // message rather than throwing.
            file = new File(root.getAbsolutePath() + "/" + path + "." + env.getSourceFileFormat());
            if (!(file.exists() && file.isFile())) {
                return error("Script '" + path + "' not found");
            }
            compiled = false;
        }
        try {
            if (compiled) {
                module = env.readCompiledFile(file);
            } else {
                // Collects the compiled data during compilation so it can be written out
                // afterwards.
                LPLCompiledFileCreator cfc = new LPLCompiledFileCreator();
                // The module name takes the path with slashes replaced, so "lib/util" is compiled
                // as "lib$util".
                module = env.compile(file, path.replace('/', '$'), cfc);
                try {
                    File cfile = new File(root.getAbsolutePath() + "/" + path + "." + env.getCompiledFileFormat());
                    // Writing the cache and stamping it with the source's time lets the next
                    // include take the compiled path; any failure is ignored, so the module still
                    // runs and is simply recompiled next time.
                    cfc.compileAllData(cfile);
                    Files.setLastModifiedTime(cfile.toPath(), Files.getLastModifiedTime(file.toPath()));
                } catch (Throwable th) {
                }
            }
            // The module is recorded only after its top-level code returns, so a module that
            // throws stays unrecorded and a later include runs it again.
            module.call();
            modules.modules.put(path, module);
            return LPLValue.TRUE;
        } catch (LPLCompilerException | IOException ex) {
            throw new LPLRuntimeException(ex);
        }
    });

    /**
     * Builds the two-value failure result: FALSE followed by the message.
     */
    private static LPLVarargs error(String message) {
        return LPLVarargs.varargsOf(LPLValue.FALSE, new LPLString(message));
    }

    private final LPLValue ASSERT = LPLFunction.createFunction((condition) -> {
        // Converts the condition to TRUE or FALSE and raises no error of its own on a false
        // condition.
        return condition.toJavaBoolean() ? LPLValue.TRUE : LPLValue.FALSE;
    });

    private final LPLValue ITERATOR = new IteratorClass();

    /**
     * With no arguments returns nothing, with one returns it as an integer, and with more returns
     * that integer followed by the other arguments unchanged, so exception(2, "msg") yields 2 and
     * "msg".
     */
    private final LPLValue EXCEPTION = LPLFunction.createVarFunction((args) -> {
        int len = args.nargs();
        if (len <= 0) {
            return LPLVarargs.EMPTY;
        }
        if (len == 1) {
            return new LPLNumber.LPLInteger(args.arg0().toJavaInt());
        }
        // Slot 0 holds the integer code; slots 1 to n-1 copy the remaining arguments in order.
        LPLValue[] results = new LPLValue[args.nargs()];
        results[0] = new LPLNumber.LPLInteger(args.arg0().toJavaInt());
        for (int i = 1; i < results.length; i++) {
            results[i] = args.arg(i);
        }
        return LPLVarargs.varargsOf(results, LPLVarargs.EMPTY);
    });

    /**
     * With only a target, returns its type name as a string; with a type name, decodes it and
     * answers whether the target has exactly that type, throwing for a name that does not decode.
     */
    private final LPLValue TYPENAME = LPLFunction.createFunction((target, typeName) -> {
        if (typeName == LPLValue.UNDEFINED) {
            return new LPLString(target.getType().getTypeName());
        }
        LPLType type = LPLType.decode(typeName.toString());
        if (type == null) {
            throw new LPLRuntimeException("Invalid typename");
        }
        return target.getType() == type ? LPLValue.TRUE : LPLValue.FALSE;
    });

    /**
     * Any other combination of arguments throws rather than returning FALSE.
     */
    private final LPLValue ISINSTANCE = LPLFunction.createFunction((target, classValue) -> {
        if (target instanceof LPLObjectInstance && classValue instanceof LPLClass) {
            LPLObjectInstance obj = (LPLObjectInstance) target;
            LPLClass clazz = (LPLClass) classValue;
            // Reads the instance's "class" and "super" attributes and walks the class hierarchy
            // from them.
            return isInstance(obj.getAttribute(CLASS), obj.getAttribute(SUPER), clazz);
        }
        throw new LPLRuntimeException("Require an object instance in first parameter and class instance in second parameter");
    });

    private static final LPLString CLASS = new LPLString("class");
    private static final LPLString SUPER = new LPLString("super");

    /**
     * Matches the object's class first, then each value its super iterator yields, recursing into
     * that value's own "super" attribute depth-first. For C extending B extending A, isinstance(c,
     * A) fails on C, fails on B, recurses into B's supers and matches A.
     */
    private static LPLValue isInstance(LPLValue objclass, LPLValue sp, LPLClass cl) {
        if (objclass.equals(cl).toJavaBoolean()) {
            return LPLValue.TRUE;
        }
        LPLIterator it = sp.createIterator();
        while (it.hasNext()) {
            LPLValue scl = it.next().arg0();
            if (scl.equals(cl).toJavaBoolean()) {
                return LPLValue.TRUE;
            }
            LPLValue ssp = scl.getAttribute(SUPER);
            if (isInstance(scl, ssp, cl) == LPLValue.TRUE) {
                return LPLValue.TRUE;
            }
        }
        return LPLValue.FALSE;
    }

    /**
     * range(n) counts from 0 to n in steps of 1, range(a, b) from a to b in steps of 1, and
     * range(a, b, s) uses step s; values are doubles. A negative step counts down: range(5, 0, -1)
     * gives 5, 4, 3, 2, 1.
     */
    private final LPLValue RANGE = LPLFunction.createFunction((start, stop, step) -> {
        RangeList lrange;
        if (stop == LPLValue.UNDEFINED && step == LPLValue.UNDEFINED) {
            lrange = new RangeList(0, start.toJavaDouble(), 1);
        } else if (step == LPLValue.UNDEFINED) {
            lrange = new RangeList(start.toJavaDouble(), stop.toJavaDouble(), 1);
        } else {
            lrange = new RangeList(start.toJavaDouble(), stop.toJavaDouble(), step.toJavaDouble());
        }
        return new LPLArray(lrange);
    });

    private final LPLValue EVAL = LPLFunction.createFunction((code, scope) -> {
        LPLGlobals globals;
        // Without a scope eval gets fresh globals, with boolean true it uses the environment's own
        // globals, and any other value, false included, is wrapped over the environment's globals.
        if (scope == LPLValue.UNDEFINED) {
            globals = LPLGlobals.createGlobals(env);
        } else if (scope.isBoolean() && scope.toJavaBoolean()) {
            globals = env.getGlobals();
        } else {
            globals = LPLGlobals.wrap(env.getGlobals(), scope);
        }
        try {
            LPLClassLoader cl = env.getClassLoader();
            // Without an environment class loader, a new one parented on this class's loader is
            // made for each call.
            cl = cl == null ? new LPLClassLoader(this.getClass().getClassLoader()) : cl;
            LPLFunction fnc = LPLCompiler.compileAsEval(code.toJavaString(), globals, cl);
            return fnc.call();
        } catch (LPLCompilerException ex) {
            // Only the compiler message is kept; the original exception is not attached as the
            // cause.
            throw new LPLRuntimeException(ex.getLocalizedMessage());
        }
    });

    /**
     * Called with one value it returns that value's own iterator; called with two functions it
     * builds an iterator that calls them.
     */
    private static final class IteratorClass extends LPLObject {

        @Override
        public final LPLVarargs call(LPLValue iterable) {
            return iterable.createIterator();
        }

        @Override
        public final LPLVarargs call(LPLValue hasNext, LPLValue next) {
            try {
                IteratorInstance it = new IteratorInstance();
                // UNDEFINED marks a missing argument; both arguments must be functions before they
                // are stored.
                if (hasNext == UNDEFINED || next == UNDEFINED || !hasNext.isFunction() || !next.isFunction()) {
                    throw new LPLRuntimeException("Expected two valid functions in iterator declaration.");
                }
                it.hasNext = hasNext;
                it.next = next;
                return it;
            } catch (ClassCastException ex) {
                throw new LPLRuntimeException("Expected a valid iterator for init");
            }
        }
    }

    /**
     * Its fields are set only by IteratorClass before the instance is returned; hasNext converts
     * its function's result to a Java boolean, and next returns every value its function produces.
     */
    private static final class IteratorInstance extends LPLIterator {

        private LPLValue hasNext;
        private LPLValue next;

        @Override
        public final boolean hasNext() {
            return this.hasNext.callLimited().toJavaBoolean();
        }

        @Override
        public final LPLVarargs next() {
            return this.next.call();
        }

    }

    /**
     * A read-only list that holds no elements: each value is computed from from, step and an
     * index.
     */
    private static final class RangeList extends AbstractList<LPLValue> {

        private final double from;
        private final double to;
        private final double step;
        private final int size;

        private RangeList(double from, double to, double step) {
            this.from = from;
            this.to = to;
            this.step = step;
            // Element count is (to - from) / step truncated, 0 when negative, so stop is excluded:
            // range(5) has 0 to 4, range(0, 5, 2) has 2.5 truncated to 2 elements, 0 and 2.
            this.size = Math.max(0, (int) ((to - from) / step));
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public boolean isEmpty() {
            return size == 0;
        }

        @Override
        public boolean contains(Object o) {
            // Only numbers can match: the value's position (n - from) / step must be a whole
            // number from 0 up to size - 1. For range(0, 5, 2), size 2: 2 gives 1 and matches, 3
            // gives 1.5 and fails, 4 gives 2 and fails.
            if (o instanceof LPLNumber) {
                LPLNumber num = (LPLNumber) o;
                double fnum = (num.toJavaDouble() - from) / step;
                if (fnum < 0) {
                    return false;
                }
                int inum = (int) fnum;
                if (inum != fnum) {
                    return false;
                }
                return inum < size;
            }
            return false;
        }

        @Override
        public Iterator<LPLValue> iterator() {
            return listIterator();
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            // True for an empty collection, since no element fails.
            return c.stream().noneMatch((o) -> !contains(o));
        }

        @Override
        public LPLValue get(int index) {
            // Element i is from + step * i, so range(1, 2, 0.25) has 4 elements and get(3) is
            // 1.75.
            if (index < 0 || index >= size) {
                throw new IndexOutOfBoundsException();
            }
            return new LPLNumber.LPLDouble(from + (step * index));
        }

        @Override
        public ListIterator<LPLValue> listIterator() {
            return listIterator(0);
        }

        @Override
        public ListIterator<LPLValue> listIterator(int index) {
            // The cursor starts at index unchecked; next and previous go through get, so moving
            // past either end throws IndexOutOfBoundsException. The mutating methods all throw.
            return new ListIterator<LPLValue>() {
                private int it = index;

                @Override
                public boolean hasNext() {
                    return it < size;
                }

                @Override
                public LPLValue next() {
                    return get(it++);
                }

                @Override
                public boolean hasPrevious() {
                    return it > 0;
                }

                @Override
                public LPLValue previous() {
                    return get(--it);
                }

                @Override
                public int nextIndex() {
                    return it;
                }

                @Override
                public int previousIndex() {
                    return it - 1;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void set(LPLValue e) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void add(LPLValue e) {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    /**
     * One per jar: a class loader over the jar, the properties mapping library names to class
     * names, and the names already initialised.
     */
    private static final class ExternLibInfo {

        private final LPLEnvironment env;
        private final Properties info;
        private final HashMap<String, Void> loaded;
        private final URLClassLoader cl;
        private boolean loadAll;

        private ExternLibInfo(LPLEnvironment env, File jar) {
            try {
                this.env = env;
                this.cl = new URLClassLoader(new URL[]{jar.toURI().toURL()});
                this.info = new Properties();
                // The properties are read from the jar root through this loader, so the jar must
                // contain lplExternLibInfo.properties.
                this.info.load(cl.getResourceAsStream("lplExternLibInfo.properties"));
                this.loaded = new HashMap<>();
                this.loadAll = false;
            } catch (IOException ex) {
                throw new LPLRuntimeException(ex);
            }
        }

        /**
         * Returns at once for a library already initialised; the class must carry
         * ExternLPLLibrary, whose initFunction names a public method taking the environment,
         * called with a null receiver, so it must be static.
         */
        public final void loadLib(String libname) {
            if (loaded.containsKey(libname)) {
                return;
            }
            String className = info.getProperty(libname);
            if (className == null) {
                throw new LPLRuntimeException("library '" + libname + "' does not exists.");
            }
            try {
                Class<?> c = cl.loadClass(className);
                if (!c.isAnnotationPresent(ExternLPLLibrary.class)) {
                    throw new LPLRuntimeException("Invalid library name in properties jar file");
                }
                ExternLPLLibrary linfo = c.getAnnotation(ExternLPLLibrary.class);
                Method med = c.getMethod(linfo.initFunction(), LPLEnvironment.class);
                med.invoke(null, env);
                // The name is recorded only after its init method returns without error.
                loaded.put(libname, null);
            } catch (ClassNotFoundException | LPLRuntimeException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                // Every failure, this method's own runtime errors included, is wrapped in a new
                // LPLRuntimeException.
                throw new LPLRuntimeException(ex);
            }
        }

        public final void loadAllLibs() {
            // If any library fails, loadAll stays false; those already initialised are skipped on
            // the next attempt.
            if (loadAll) {
                return;
            }
            // Libraries initialise in the Properties table's iteration order, which is
            // unspecified.
            info.forEach((key, value) -> {
                loadLib(key.toString());
            });
            loadAll = true;
        }
    }

    private static final class LoadedMap extends LPLObject {

        private final HashMap<String, LPLFunction> modules = new HashMap<>();

        @Override
        public final LPLValue getAttribute(LPLValue key) {
            // Looks a module up by the key's string form and returns UNDEFINED when that path has
            // not loaded successfully.
            LPLFunction module = this.modules.get(key.toString());
            return module == null ? UNDEFINED : module;
        }
    }

}
