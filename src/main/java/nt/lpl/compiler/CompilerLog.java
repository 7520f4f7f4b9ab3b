/*
 * Writer that buffers log text for a stream, writer or file and adds tagged, timestamped entries.
 * Nothing is sure to reach the destination until flush or close.
 */
package nt.lpl.compiler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;

public final class CompilerLog extends Writer {

    private final BufferedWriter output;

    public CompilerLog(OutputStream os) {
        // An OutputStreamWriter without a charset uses the platform default encoding.
        output = new BufferedWriter(new OutputStreamWriter(os));
    }

    public CompilerLog(Writer w) {
        output = new BufferedWriter(w);
    }

    public CompilerLog(File file) throws FileNotFoundException {
        this(new FileOutputStream(file));
    }

    public final void printComment(String comment) throws IOException {
        output.append(comment + "\n");
    }

    public final void print(String tag, String msg) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Produces one line as [tag] [current Date.toString()] msg; for tag parse and msg done,
        // that is [parse], the date in brackets, then done.
        sb.append("[").append(tag).append("] [").append(new Date()).append("] ").append(msg).append("\n");
        output.append(sb);
    }

    public final void print(String tag, String msg, Throwable ex) throws IOException {
        // Writes the tagged line, then the stack trace, then an empty line.
        print(tag, msg);
        // flushed rather than closed so the underlying log stays open
        PrintWriter pw = new PrintWriter(output);
        ex.printStackTrace(pw);
        pw.flush();
        output.append("\n");
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        output.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        output.flush();
    }

    @Override
    public void close() throws IOException {
        output.close();
    }
}
