package nt.lpl.compiler;

import java.util.HashMap;

/**
 * Each operator has exactly one instance, so equals is identity; binary MINUS and UNARY_MINUS
 * share a spelling. A higher priority binds tighter. funcName is the LPLValue method that
 * JavaBuilder.doOp invokes on the left operand; without one the parser or doOp handles it.
 */
final class Operator extends CodeToken {

    // Postfix level. CALL, GET_AT and METHOD_CALL must stay together at the top, left-to-right:
    // the parser never compiles their right side as a separate operand.
    static final Operator CALL = new Operator("()", 2, null, 12, false);
    static final Operator GET_AT = new Operator("[]", 2, "getAttribute", 12, false);
    /**
     * Ternary: receiver, member name, and the call, getter or setter that follows.
     */
    static final Operator METHOD_CALL = new Operator("->", 3, null, 12, false);

    // Prefix level, right-to-left, so that `not not x` nests.
    static final Operator NOT = new Operator("!", 1, "negate", 11, true);
    static final Operator UNARY_MINUS = new Operator("-", 1, "negative", 11, true);
    static final Operator NEW = new Operator("new", 1, null, 11, true);
    static final Operator INCREASE = new Operator("++", 1, "increase", 11, true);
    static final Operator DECREASE = new Operator("--", 1, "decrease", 11, true);
    static final Operator LOGIC_NOT = new Operator("~", 1, "logicNot", 11, true);

    static final Operator MULTIPLY = new Operator("*", 2, "multiply", 10, false);
    static final Operator DIVIDE = new Operator("/", 2, "divide", 10, false);
    static final Operator MODULE = new Operator("%", 2, "module", 10, false);
    static final Operator PLUS = new Operator("+", 2, "plus", 9, false);
    static final Operator MINUS = new Operator("-", 2, "minus", 9, false);
    static final Operator CONCAT = new Operator("..", 2, "concat", 8, false);
    static final Operator SHIFT_LEFT = new Operator("<<", 2, "shiftLeft", 7, false);
    static final Operator SHIFT_RIGHT = new Operator(">>", 2, "shiftRight", 7, false);
    static final Operator LOGIC_AND = new Operator("&", 2, "logicAnd", 6, false);
    static final Operator LOGIC_XOR = new Operator("^", 2, "logicXor", 5, false);
    static final Operator LOGIC_OR = new Operator("|", 2, "logicOr", 4, false);
    static final Operator EQUALS = new Operator("==", 2, "equals", 3, false);
    static final Operator NOT_EQUALS = new Operator("!=", 2, "notEquals", 3, false);
    static final Operator SMALLER = new Operator("<", 2, "smallerThan", 3, false);
    static final Operator GREATER = new Operator(">", 2, "greaterThan", 3, false);
    static final Operator SMALLER_EQ = new Operator("<=", 2, "smallerOrEqualsThan", 3, false);
    static final Operator GREATER_EQ = new Operator(">=", 2, "greaterOrEqualsThan", 3, false);
    static final Operator REF_EQ = new Operator("is", 2, null, 3, false);
    /**
     * `a in b` asks b whether it contains a; doOp swaps the operands.
     */
    static final Operator IN = new Operator("in", 2, "in", 3, false);
    static final Operator AND = new Operator("and", 2, null, 2, false);
    static final Operator OR = new Operator("or", 2, null, 1, false);
    /**
     * Ternary: receiver, key, value. Lowest and right-to-left, so the whole rest of the line is
     * the stored value.
     */
    static final Operator PUT_AT = new Operator("[]=", 3, "setAttribute", 0, true);

    /**
     * The spellings the lexer looks up. CALL, GET_AT, PUT_AT and UNARY_MINUS are placed by the
     * lexer itself, and `->` and `..` are read before any lookup.
     */
    private static final HashMap<String, Operator> operators = new HashMap<>();

    static {
        for (Operator op : new Operator[]{NOT, NEW, INCREASE, DECREASE, LOGIC_NOT, MULTIPLY,
            DIVIDE, MODULE, PLUS, MINUS, SHIFT_LEFT, SHIFT_RIGHT, LOGIC_AND, LOGIC_XOR, LOGIC_OR,
            EQUALS, NOT_EQUALS, SMALLER, GREATER, SMALLER_EQ, GREATER_EQ, REF_EQ, IN, AND, OR}) {
            operators.put(op.operator, op);
        }
        operators.put("not", NOT);
    }

    private final String operator;
    private final int arity;
    private final String funcName;
    private final int priority;
    private final boolean rightToLeft;

    private Operator(String operator, int arity, String funcName, int priority,
            boolean rightToLeft) {
        this.operator = operator;
        this.arity = arity;
        this.funcName = funcName;
        this.priority = priority;
        this.rightToLeft = rightToLeft;
    }

    /**
     * True when c alone spells an operator. Never for '=', which the lexer must keep in words.
     */
    static boolean isOperator(char c) {
        return operators.containsKey(Character.toString(c));
    }

    /**
     * True when c starts a two-character symbol operator: `++ -- -> << >> <= >= != ==`.
     */
    static boolean canDoubleOperator(char c) {
        return c == '+' || c == '-' || c == '<' || c == '>' || c == '!' || c == '=';
    }

    static boolean isOperator(String s) {
        return operators.containsKey(s);
    }

    static Operator getOperator(String s) {
        return operators.get(s);
    }

    /**
     * '-' gives the binary MINUS; the lexer picks UNARY_MINUS itself.
     */
    static Operator getOperator(char c) {
        return operators.get(Character.toString(c));
    }

    /**
     * Greater than 0 when this binds tighter than o. At equal priority it is greater than 0 for
     * a left-to-right operator and 0 for a right-to-left one, so that the parser leaves an equal
     * operator out of, or takes it into, the right operand.
     */
    int comparePriority(Operator o) {
        if (priority == o.priority) {
            return rightToLeft ? 0 : 1;
        }
        return Integer.compare(priority, o.priority);
    }

    int getPriority() {
        return priority;
    }

    boolean isRightToLeftOrder() {
        return rightToLeft;
    }

    boolean isUnary() {
        return arity == 1;
    }

    boolean isBinary() {
        return arity == 2;
    }

    boolean isTernary() {
        return arity == 3;
    }

    boolean containsFuncName() {
        return funcName != null;
    }

    String getFuncName() {
        return funcName;
    }

    @Override
    public final boolean isOperator() {
        return true;
    }

    @Override
    public final String toString() {
        return operator;
    }
}
