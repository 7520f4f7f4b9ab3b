/*
 * Gathers compiled classes in memory by unique name, with at most one marked main, and writes them
 * into one binary file. The file holds an int marker and the class count, then each class's byte
 * length, bytes and UTF name, and finally the main class's UTF name. clearCache resets the store
 * so a new set can be registered.
 */
package nt.lpl.compiler;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class LPLCompiledFileCreator implements ClassRepository {

    private static final class ClassData {
        private final boolean isMain;
        private final String name;
        private final byte[] data;

        private ClassData(String name, byte[] data, boolean isMain) {
            this.isMain = isMain;
            this.name = name;
            this.data = data;
        }
    }
    /**
     * Keyed by class name; entries are written in HashMap iteration order, which need not match
     * registration order.
     */
    private final HashMap<String, ClassData> classes = new HashMap<>();
    private boolean main = false;

    public final void clearCache() {
        classes.clear();
        main = false;
    }

    @Override
    public void registerClass(boolean isMain, String name, byte[] data) {
        if (classes.containsKey(name)) {
            throw new IllegalStateException("Class '" + name + "' has already exists");
        }
        if (isMain) {
            if (main) {
                throw new IllegalStateException("The main class has already exists");
            }
            main = true;
        }
        classes.put(name, new ClassData(name, data, isMain));
    }

    @Override
    public void compileAllData(File dest) throws IOException {
        // A main class must have been registered before anything is written.
        if (!main) {
            throw new IllegalStateException("The main class has not exists");
        }
        try (DataOutputStream dos = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(dest)))) {
            // Set during the loop so the main name can be written after all entries.
            String smain = null;
            dos.writeInt(19102013); // compiled file marker
            dos.writeInt(classes.size());
            for (ClassData cd : classes.values()) {
                if (cd.isMain) {
                    smain = cd.name;
                }
                dos.writeInt(cd.data.length);
                dos.write(cd.data);
                dos.writeUTF(cd.name);
            }
            if (smain == null) {
                throw new IllegalStateException();
            }
            dos.writeUTF(smain);
        }
    }
}
