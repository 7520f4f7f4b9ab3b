/*
 * Builds a whole script as an unnamed, argument-free FunctionBuilder with an empty indent that can
 * only be written out, not used as a statement.
 */
package nt.lpl.builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public final class ScriptBuilder extends FunctionBuilder {

    public ScriptBuilder() {
        super(null, new String[]{}, true, false, "");
    }

    @Override
    public final Statement toStatement() {
        throw new UnsupportedOperationException();
    }

    public final void write(OutputStream out) throws IOException {
        try (OutputStreamWriter osw = new OutputStreamWriter(out)) {
            // Uses the parent's toStatement, since the override throws. Closing the writer also
            // closes out.
            osw.write(super.toStatement().toCode());
        }
    }

    public final void write(File file) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            write(fos);
        }
    }
}
