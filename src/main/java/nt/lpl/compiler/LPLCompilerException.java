package nt.lpl.compiler;

public class LPLCompilerException extends Exception {

    private static String message(CompilerUnit.SourceData data,
            String msg) {
        return "line " + data.line + ":\n" + msg;
    }

    LPLCompilerException(CompilerUnit.SourceData data, String msg) {
        super(message(data, msg));
    }

    LPLCompilerException(CompilerUnit.SourceData data, Throwable th) {
        super(message(data, ""), th);
    }

    LPLCompilerException(CompilerUnit.Instructions instrs, String msg) {
        super(message(instrs, msg));
    }

    LPLCompilerException(CompilerUnit.Instructions instrs, Throwable th) {
        super(message(instrs, ""), th);
    }

    private static String message(CompilerUnit.Instructions instrs,
            String msg) {
        // At the end of input there is no current entry, so the last line is reported.
        if (instrs.isEnd()) {
            return message(instrs.getLastLine(), msg);
        }
        return message(instrs.current(), msg);
    }

    private static String message(int line, String msg) {
        return "line " + line + ":\n" + msg;
    }

    LPLCompilerException(int line, String msg) {
        super(message(line, msg));
    }

    LPLCompilerException(int line, Throwable th) {
        super(message(line, ""), th);
    }

    public LPLCompilerException(String message) {
        super(message);
    }
}
