/*
 * Collects compiled class bytes by name and writes them all out.
 */
package nt.lpl.compiler;

import java.io.File;
import java.io.IOException;

public interface ClassRepository {

    void registerClass(boolean isMain, String name, byte[] data);

    void compileAllData(File dest) throws IOException;
}
