/*
 * Emits instructions through the JavaBuilder while keeping compiler.stack, the compiler's count of
 * temporary values, in step with them. Each method pushes or pops that count to match what its
 * emitted code leaves on the operand stack. Several checks rely on the count, such as If and
 * Return reading getTempUsed. Errors about variables are reported at the compiler's current
 * instruction. Two static helpers define a compiled function class and instantiate it with its
 * globals.
 */
package nt.lpl.compiler;

import java.lang.reflect.InvocationTargetException;

import nt.lpl.LPLClassLoader;
import nt.lpl.LPLGlobals;
import nt.lpl.compiler.CompilerUnit.Variable;
import nt.lpl.types.LPLFunction;
import nt.lpl.types.LPLValue;

import org.apache.bcel.Const;
import org.apache.bcel.generic.InstructionHandle;

public final class Bytecode {

    private final CompilerUnit compiler;
    private final JavaBuilder builder;

    Bytecode(CompilerUnit c, JavaBuilder jb) {
        compiler = c;
        builder = jb;
    }

    final InstructionHandle getLastHandle() {
        return builder.getLastHandle();
    }

    /**
     * True when the most recently emitted instruction is an ARETURN, judged by its opcode alone.
     */
    final boolean isLastReturn() {
        return builder.getLastHandle().getInstruction().getOpcode() == Const.ARETURN;
    }

    /**
     * Defines the generated bytes as a class named name through the given LPLClassLoader.
     */
    public static Class<? extends LPLFunction> compileData(LPLClassLoader cl, String name, byte[] data) {
        return cl.createLPLClass(name, data);
    }
    /**
     * Parameter list used to look up a public setGlobals(LPLGlobals) on generated function
     * classes.
     */
    private static final Class<?>[] SET_GLOBALS_SIGNATURE = new Class<?>[]{LPLGlobals.class};

    public static LPLFunction createFunctionInstance(
            Class<? extends LPLFunction> fclass,
            LPLGlobals globals) {
        // Needs a public no-argument constructor and a public setGlobals method; any reflective
        // failure, including an exception thrown inside setGlobals, is rethrown unchecked as
        // IllegalStateException.
        try {
            LPLFunction f = fclass.newInstance();
            fclass.getMethod("setGlobals", SET_GLOBALS_SIGNATURE).invoke(f, globals);
            return f;
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException |
                IllegalArgumentException | InvocationTargetException ex) {
            throw new IllegalStateException(ex);
        }
    }

    final InstructionHandle store(Variable to) throws LPLCompilerException {
        // A locked variable accepts one assignment: if isLockSetted already reports it set, a
        // compile error names it; otherwise lock() is called before the store is emitted.
        if (to.isLocked()) {
            if (to.isLockSetted()) {
                throw new LPLCompilerException(compiler.instrs,
                        "Cannot change value of locked variable '" + to.getName() + "'");
            }
            to.lock();
        }
        
        // The store consumes the value on top, so one tracked temporary is released before
        // dispatching.
        compiler.stack.pop();
        // Storage kinds are tested in a fixed order (global, local pointer, up pointer, class
        // attribute), and anything else is a plain local slot; load uses the same order.
        if (to.isGlobal()) {
            return builder.storeGlobal(to.getName());
        } else if (to.isLocalPointer()) {
            return builder.storePointer(to.getReference());
        } else if (to.isUpPointer()) {
            return builder.storeUpPointer(to.getReference());
        } else if (to.isClassAttribute()) {
            return builder.storeClassAttribute(0, to.getName());
        }
        return builder.storeLocal(to.getReference());
    }

    final InstructionHandle storeNull(Variable to) throws LPLCompilerException {
        // The push is recorded so the pop inside store stays balanced, giving a net tracked change
        // of zero; storeUndefined does the same.
        builder.loadNull();
        compiler.stack.push();
        return store(to);
    }

    final InstructionHandle storeUndefined(Variable to) throws LPLCompilerException {
        builder.loadUndefined();
        compiler.stack.push();
        return store(to);
    }

    final InstructionHandle load(Variable from) throws LPLCompilerException {
        // Every load leaves one value, so the count grows by one whichever storage kind matches.
        compiler.stack.push();
        if (from.isGlobal()) {
            return builder.loadGlobal(from.getName());
        } else if (from.isLocalPointer()) {
            return builder.loadPointer(from.getReference());
        } else if (from.isUpPointer()) {
            return builder.loadUpPointer(from.getReference());
        } else if (from.isClassAttribute()) {
            return builder.loadClassAttribute(0, from.getName());
        }
        return builder.loadLocal(from.getReference());
    }

    final InstructionHandle load_c(Literal c) throws LPLCompilerException {
        compiler.stack.push();
        return builder.loadConstant(c.getValue());
    }

    final InstructionHandle If() throws LPLCompilerException {
        // A condition must already be tracked; an empty count means this was reached out of order,
        // which is an internal error rather than a source error.
        if (compiler.stack.getTempUsed() <= 0) {
            throw new IllegalStateException();
        }
        // The branch consumes the condition; here doIf(false) is used and inverseIf uses
        // doIf(true), and the branch handle is returned.
        compiler.stack.pop();
        builder.doCheckAssertion();
        return builder.doIf(false);
    }

    final InstructionHandle inverseIf() throws LPLCompilerException {
        if (compiler.stack.getTempUsed() <= 0) {
            throw new IllegalStateException();
        }
        compiler.stack.pop();
        builder.doCheckAssertion();
        return builder.doIf(true);
    }

    /**
     * Emits a goto that has no target when created.
     */
    final InstructionHandle emptyJump() {
        return builder.createEmptyGoto();
    }

    final void modifyJump(InstructionHandle instrId, int line) {
        builder.markBranch(instrId, line);
    }

    final InstructionHandle jump(InstructionHandle instrTo) {
        return builder.createGoto(instrTo);
    }

    final InstructionHandle newList() throws LPLCompilerException {
        compiler.stack.push();
        return builder.doNewList();
    }

    final InstructionHandle newMap() throws LPLCompilerException {
        compiler.stack.push();
        return builder.doNewMap();
    }

    final InstructionHandle len() throws LPLCompilerException {
        // The operand is replaced by its length: one value popped, one pushed.
        compiler.stack.pop();
        compiler.stack.push();
        return builder.doLen();
    }

    final InstructionHandle closure(Class<? extends LPLFunction> fclass,
            JavaBuilder fjb,
            Variable[] ups) throws LPLCompilerException {
        InstructionHandle ih = builder.createClosure(fclass);
        for (Variable up : ups) {
            Variable pref = up.getPointerReference();
            // Each captured variable must have a pointer reference in the enclosing code, else
            // this is an internal error.
            if (pref == null) {
                throw new IllegalStateException();
            }
            // A captured plain local is turned into a pointer in its slot and marked as a local
            // pointer, so every later load and store of it here goes through loadPointer and
            // storePointer.
            if (!pref.isLocalPointer() && !pref.isUpPointer()) {
                builder.castLocaltoPointer(pref.getReference());
                pref.transformIntoLocalPointer();
            }
            ih = builder.insertUpPointer(fjb, pref.isUpPointer(), pref.getReference(), up.getReference());
        }
        ih = builder.insertClosureDefaults(fjb, ih);
        // The closure consumes its default-value expressions and leaves itself: with 2 defaults
        // the count drops by 2 and rises by 1, net minus one.
        compiler.stack.pop(fjb.getDefaultValuesCount());
        compiler.stack.push();
        return ih;
    }

    final InstructionHandle createObject(Class<? extends LPLFunction> fclass,
            JavaBuilder fjb, Variable[] ups) throws LPLCompilerException {
        // The call's result takes the slot closure already pushed, so no further stack accounting
        // is needed.
        closure(fclass, fjb, ups);
        return builder.doCall(0, false);
    }

    final InstructionHandle createObject() throws LPLCompilerException {
        compiler.stack.push();
        return builder.doNewObject();
    }

    final InstructionHandle wrapArgsToVarargs(int argsLen) throws LPLCompilerException {
        // Collapses argsLen values into one array value: for 3 arguments the count falls by a net
        // 2.
        compiler.stack.pop(argsLen);
        compiler.stack.push();
        return builder.wrapArgsToArray(argsLen);
    }

    final InstructionHandle wrapVarargsTail(int argsLen) throws LPLCompilerException {
        InstructionHandle ih = builder.getLastHandle();
        compiler.stack.pop(argsLen);
        compiler.stack.push();
        // createTailVarargs runs argsLen-1 times, so with argsLen 3 it is emitted twice; with
        // argsLen 1 it is not emitted at all, and the previous last handle is returned.
        for (; argsLen > 1; argsLen--) {
            ih = builder.createTailVarargs();
        }
        return ih;
    }

    /**
     * Emits only the element read; the caller must keep compiler.stack in step.
     */
    final InstructionHandle getVarargsValue(int index) {
        return builder.getValueFromVarargs(index);
    }

    final InstructionHandle call(int numArgs, boolean multiresult) throws LPLCompilerException {
        // A numArgs of -1 means the arguments arrive as one value, so exactly two slots go, the
        // callee and that value; otherwise numArgs arguments plus the callee go, so numArgs 2 pops
        // 3 and pushes 1.
        if (numArgs < -1) {
            throw new IllegalStateException();
        } else if (numArgs == -1) {
            compiler.stack.pop(2);
            compiler.stack.push();
            return builder.doCall(-1, multiresult);
        }
        if (numArgs > 0) {
            compiler.stack.pop(numArgs);
        }
        compiler.stack.pop();
        compiler.stack.push();
        return builder.doCall(numArgs, multiresult);
    }

    final InstructionHandle method_call(int numArgs, boolean multiresult)
            throws LPLCompilerException {
        // Same scheme as call, but one more slot is consumed beyond the arguments: numArgs 1 pops
        // 1, then 2, and pushes 1; with -1, three slots are popped.
        if (numArgs < -1) {
            throw new IllegalStateException();
        } else if (numArgs == -1) {
            compiler.stack.pop(3);
            compiler.stack.push();
            return builder.doInvoke(-1, multiresult);
        }
        if (numArgs > 0) {
            compiler.stack.pop(numArgs);
        }
        compiler.stack.pop(2);
        compiler.stack.push();
        return builder.doInvoke(numArgs, multiresult);
    }

    /**
     * pop and dup emit only the instruction and leave compiler.stack alone; callers adjust the
     * count themselves.
     */
    final InstructionHandle pop() {
        return builder.pop();
    }

    final InstructionHandle dup() {
        return builder.dup();
    }

    final InstructionHandle Return() throws LPLCompilerException {
        // With no tracked temporary the return carries no value; otherwise the top value is
        // consumed and returned.
        if (compiler.stack.getTempUsed() == 0) {
            return builder.doReturn(false);
        }
        compiler.stack.pop();
        return builder.doReturn(true);
    }

    final InstructionHandle initRaise() {
        return builder.initDoRaise();
    }

    final InstructionHandle raise() throws LPLCompilerException {
        // Same choice as Return: a value is raised only when one is tracked.
        if (compiler.stack.getTempUsed() == 0) {
            return builder.doRaise(false);
        }
        compiler.stack.pop();
        return builder.doRaise(true);
    }

    final InstructionHandle listAdd() throws LPLCompilerException {
        // Two values are consumed and one result remains, a net change of -1.
        compiler.stack.pop();
        compiler.stack.pop();
        compiler.stack.push();
        return builder.doAddLastList();
    }

    final InstructionHandle print() throws LPLCompilerException {
        // The printed value is consumed and nothing is left.
        compiler.stack.pop();
        return builder.doPrintln();
    }

    final InstructionHandle repeat_comparator() throws LPLCompilerException {
        // Both operands leave the tracked count before the branch; each is converted with doToInt,
        // and the swap between conversions leaves the pair in reverse of their push order when
        // doIfLsThan runs.
        compiler.stack.pop();
        compiler.stack.pop();
        builder.doToInt();
        builder.swap();
        builder.doToInt();
        return builder.doIfLsThan();
    }

    final InstructionHandle repeat_increase_it(Variable var) throws LPLCompilerException {
        // Uses builder.loadConstant and doOp directly, so they are not tracked; only load's push
        // and store's pop count, and these cancel out.
        load(var);
        builder.loadConstant(LPLValue.ONE);
        builder.doOp(Operator.PLUS);
        return store(var);
    }

    final InstructionHandle for_init(Variable it) throws LPLCompilerException {
        // The iterator replaces the value already tracked on top, so store's pop releases that
        // slot.
        builder.doCreateIterator();
        return store(it);
    }

    final InstructionHandle for_next(Variable it, Variable[] vars) throws LPLCompilerException {
        if (vars.length < 1) {
            throw new IllegalStateException();
        }

        load(it);
        builder.doIteratorHasNext();
        InstructionHandle ih = builder.doIf(false);
        // The branch consumes hasNext's result, releasing the slot that load added; this branch
        // handle is what the method returns.
        compiler.stack.pop();

        load(it);
        builder.doIteratorNext(vars.length > 1);
        // One variable stores the next value directly; several treat it as a varargs value and
        // read element i into vars[i].
        if (vars.length == 1) {
            store(vars[0]);
        } else {
            for (int i = 0; i < vars.length; i++) {
                if (i == vars.length - 1) {
                    builder.getValueFromVarargs(i);
                } else {
                    // Every element but the last is read from a duplicate, whose slot is pushed
                    // here so that store's pop leaves the original tracked; with 2 variables the
                    // count goes +1, +1, -1, -1 and ends where it began.
                    builder.dup();
                    builder.getValueFromVarargs(i);
                    compiler.stack.push();
                }
                store(vars[i]);
            }
        }

        return ih;
    }

    final InstructionHandle get_length() throws LPLCompilerException {
        // Same effect as len: one value is replaced by its length.
        compiler.stack.pop();
        compiler.stack.push();
        return builder.doLen();
    }

    final InstructionHandle createAttribute(String namevar) throws LPLCompilerException {
        compiler.stack.push();
        return builder.createAttribute(namevar);
    }

    final InstructionHandle New(int numArgs) throws LPLCompilerException {
        // Follows call's scheme: -1 pops two slots, otherwise numArgs arguments plus one more are
        // popped, and one result is pushed.
        if (numArgs < -1) {
            throw new IllegalStateException();
        } else if (numArgs == -1) {
            compiler.stack.pop(2);
            compiler.stack.push();
            return builder.doNew(-1);
        }
        if (numArgs > 0) {
            compiler.stack.pop(numArgs);
        }
        compiler.stack.pop();
        compiler.stack.push();
        return builder.doNew(numArgs);
    }

    final InstructionHandle newClass(int numArgs) throws LPLCompilerException {
        // Unlike New, no slot is consumed beyond the arguments: numArgs 0 pops nothing and pushes
        // one, numArgs 3 pops 3 and pushes one, and -1 pops a single value.
        if (numArgs < -1) {
            throw new IllegalStateException();
        } else if (numArgs == -1) {
            compiler.stack.pop(1);
            compiler.stack.push();
            return builder.doNewClass(-1);
        }
        if (numArgs > 0) {
            compiler.stack.pop(numArgs);
        }
        compiler.stack.push();
        return builder.doNewClass(numArgs);
    }

    final InstructionHandle operator(Operator op) throws LPLCompilerException {
        // CALL and METHOD_CALL emit nothing here and return null; other operators go by arity, and
        // an operator with none of the three arities is an internal error.
        if (op == Operator.CALL
                || op == Operator.METHOD_CALL) {
            return null;
        } else if (op.isUnary()) {
            return unary_op(op);
        } else if (op.isBinary()) {
            return binary_op(op);
        } else if (op.isTernary()) {
            return ternary_op(op);
        }
        throw new IllegalStateException();
    }

    /**
     * Each arity helper checks that the operator has that arity, pops as many operands as it
     * consumes and pushes one result.
     */
    private InstructionHandle unary_op(Operator op) throws LPLCompilerException {
        if (!op.isUnary()) {
            throw new IllegalArgumentException();
        }
        compiler.stack.pop();
        compiler.stack.push();
        return builder.doOp(op);
    }

    private InstructionHandle binary_op(Operator op) throws LPLCompilerException {
        if (!op.isBinary()) {
            throw new IllegalArgumentException();
        }
        compiler.stack.pop();
        compiler.stack.pop();
        compiler.stack.push();
        return builder.doOp(op);
    }

    private InstructionHandle ternary_op(Operator op) throws LPLCompilerException {
        if (!op.isTernary()) {
            throw new IllegalArgumentException();
        }
        compiler.stack.pop();
        compiler.stack.pop();
        compiler.stack.pop();
        compiler.stack.push();
        return builder.doOp(op);
    }

    final void increaseDecrease(Variable var, boolean increase, boolean before) throws LPLCompilerException {
        Operator op = increase ? Operator.INCREASE : Operator.DECREASE;
        load(var);
        // The prefix form applies the operator before duplicating, so the updated value remains as
        // the result; the postfix form duplicates first, so the original value remains.
        if (before) {
            builder.doOp(op);
            builder.dup();
        } else {
            builder.dup();
            builder.doOp(op);
        }
        // store releases the slot from load, and the extra push records the copy left as the
        // result, a net change of +1.
        store(var);
        compiler.stack.push();
    }

    final void initExcept(Variable[] vars) throws LPLCompilerException {
        builder.initExcept();
        // With no variables, the value produced by initExcept is dropped.
        if (vars.length <= 0) {
            builder.pop();
        } else {
            // All slots are tracked up front and each store releases one, while every variable but
            // the last reads from a duplicate; with 3 variables the count rises by 3 and falls
            // back to its start.
            compiler.stack.push(vars.length);
            for (int i = 0; i < vars.length; i++) {
                if (i < vars.length - 1) {
                    builder.dup();
                }
                builder.getValueFromVarargs(i);
                store(vars[i]);
            }
        }
    }

    final void createTryExceptHandle(InstructionHandle start, InstructionHandle end) {
        builder.createTryExceptHandle(start, end);
        modifyJump(end, 0);
    }

    /**
     * Returns the builder's variable for the struct data list, which preInsertInStructDataList and
     * createStruct take as an argument.
     */
    final Variable initStructDataList() {
        return builder.initStructDeclaration();
    }

    final InstructionHandle preInsertInStructDataList(Variable structListVar, String name, boolean locked) {
        return builder.initInsertStructDataInList(structListVar, name, locked);
    }

    final InstructionHandle insertInStructDataList() throws LPLCompilerException {
        // Consumes one tracked value and leaves none.
        compiler.stack.pop();
        return builder.insertStructDataInList();
    }

    final InstructionHandle createStruct(Variable structListVar) throws LPLCompilerException {
        compiler.stack.push();
        return builder.createStruct(structListVar);
    }

    final InstructionHandle loadUndefined() throws LPLCompilerException {
        // Unlike its use inside storeUndefined, this leaves the value on the stack with its push
        // tracked.
        compiler.stack.push();
        return builder.loadUndefined();
    }
}
