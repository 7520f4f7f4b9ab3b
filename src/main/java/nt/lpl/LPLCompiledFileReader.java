/*
 * Loads a compiled container file into a class loader. It first checks a fixed leading int, which
 * must match the value LPLJarBuilder's compileAllData writes. It then defines a counted series of
 * records, each a length-prefixed byte block followed by a UTF class name. Last, it reads the main
 * class name and looks it up in the loader's cache.
 */
package nt.lpl;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import nt.lpl.types.LPLFunction;

final class LPLCompiledFileReader {

    public static Class<? extends LPLFunction> read(File file, LPLClassLoader cloader) throws IOException {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int magic = dis.readInt();
            if (magic != 19102013)
                throw new IOException("This file is not a valid lplc file");
            int len = dis.readInt();
            byte[] buffer = new byte[4096];
            for (int i = 0; i < len; i++) {
                int blen = dis.readInt();
                // The buffer grows only when a record is larger than it and is then reused, so
                // createLPLClass must use just the first blen bytes.
                if (blen > buffer.length)
                    buffer = new byte[blen];
                dis.readFully(buffer, 0, blen);
                String name = dis.readUTF();
                cloader.createLPLClass(name, buffer, 0, blen);
            }
            String smain = dis.readUTF();
            // The main class name comes last in the file, so it is resolved only after every
            // record has been defined.
            return cloader.findClassInCache(smain);
        }
    }
}
