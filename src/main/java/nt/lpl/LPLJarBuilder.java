/*
 * Compiles a set of LPL source files and packs the generated classes into an executable jar. Each
 * file is compiled with a ClassAccumulator as the ClassRepository, which collects the class bytes
 * the compiler registers; after each file those classes are queued and the accumulator is cleared.
 * Every file must register exactly one main class. The main file's main class is named as
 * Main-Class in the manifest, written after all class entries. The accumulator can also write its
 * classes in the format LPLCompiledFileReader reads.
 */
package nt.lpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import nt.lpl.compiler.ClassRepository;
import nt.lpl.compiler.CompilerState;
import nt.lpl.compiler.CompilerUnit;
import nt.lpl.compiler.LPLCompilerException;

public final class LPLJarBuilder {

    public static final void createJar(SourceFile[] inputs, SourceFile mainInput, File output) throws LPLCompilerException, IOException {
        Objects.requireNonNull(inputs);
        Objects.requireNonNull(mainInput);
        Objects.requireNonNull(output);
        // An empty array is rejected, and mainInput must equal one of the inputs by resolved file.
        if (inputs.length < 1)
            throw new IllegalArgumentException();
        if (!checkIfMainInputExists(inputs, mainInput))
            throw new IllegalArgumentException("Need a mainInput in inputs array");
        LinkedList<ClassData> classQueue = new LinkedList<>();
        ClassData cmain = null;
        ClassAccumulator acc = new ClassAccumulator();
        LPLEnvironment env = new LPLEnvironment();
        for (SourceFile input : inputs) {
            if (mainInput.equals(input)) {
                cmain = acc.cmain;
                // includeMain is true only when compiling the main input.
                compileFile(env, input.file, getFileName(input), acc, true);
            } else
                compileFile(env, input.file, getFileName(input), acc, false);
            // Checked for every input, not just the main one: each must have registered a main
            // class.
            if (!acc.main)
                throw new IllegalStateException("The main class has not exists in " + input.file.getAbsolutePath() + " file");
            if (mainInput.equals(input))
                cmain = acc.cmain;
            // Classes are queued in HashMap iteration order, which need not match registration
            // order.
            acc.classes.values().stream().forEach(cd -> classQueue.add(cd));
            acc.clearCache();
        }
        if (cmain == null)
            throw new IllegalStateException("The main class has not exists");
        try (JarOutputStream jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(output)))) {
            // Classes are cleared per file, so a name produced by two files is not caught earlier;
            // JarOutputStream then rejects the duplicate entry with a ZipException.
            for (ClassData cd : classQueue) {
                jos.putNextEntry(new ZipEntry(cd.name + ".class"));
                jos.write(cd.data);
                jos.closeEntry();
            }
            ZipEntry metaInfDir = new ZipEntry("META-INF/");
            jos.putNextEntry(metaInfDir);
            jos.closeEntry();
            ZipEntry manifest = new ZipEntry("META-INF/MANIFEST.MF");
            jos.putNextEntry(manifest);
            // Each manifest line ends with the platform separator, and a blank line closes the
            // main section.
            String text = "Manifest-Version: 1.0"
                    + System.lineSeparator()
                    + "Class-Path: "
                    + System.lineSeparator()
                    + "Main-Class: " + cmain.name
                    + System.lineSeparator() + System.lineSeparator();
            jos.write(text.getBytes("utf-8"));
            jos.closeEntry();
        }
    }

    /**
     * Turns plain files under root into SourceFile entries with root-relative paths, then
     * delegates. mainInput is matched with File.equals, so if it matches no input, main stays null
     * and the other overload throws NullPointerException.
     */
    public static final void createJar(File root, File[] inputs, File mainInput, File output) throws LPLCompilerException, IOException {
        // Both sides are made absolute and normalized so startsWith compares whole path elements,
        // e.g. /a/b/c.lpl under root /a gives the relative path b/c.lpl.
        Path proot = root.getAbsoluteFile().toPath().toAbsolutePath().normalize();
        SourceFile[] sources = new SourceFile[inputs.length];
        SourceFile main = null;
        int count = -1;
        for (File input : inputs) {
            count++;
            Path pinput = input.toPath().toAbsolutePath().normalize();
            if (!pinput.startsWith(proot))
                throw new IllegalArgumentException("File '" + input.getAbsolutePath() + "' not belongs at root " + root.getAbsolutePath());
            // subpath drops the root's name elements, e.g. root /a and input /a/b/c.lpl give
            // b/c.lpl.
            sources[count] = new SourceFile(root, pinput.subpath(proot.getNameCount(), pinput.getNameCount()).toString());
            if (input.equals(mainInput))
                main = sources[count];
        }
        createJar(sources, main, output);
    }

    private static void compileFile(LPLEnvironment env, File file, String name, ClassAccumulator acc, boolean includeMain) throws LPLCompilerException, IOException {
        LPLClassLoader cl = env.getClassLoader();
        // The environment's loader is used when set; a new one is only a fallback.
        cl = cl == null ? new LPLClassLoader(LPLJarBuilder.class.getClassLoader()) : cl;
        // acc is passed as the repository, so every class the compiler produces is registered into
        // it.
        CompilerUnit c = new CompilerUnit(cl, name, 0, 0, CompilerState.SCRIPT, acc, false, false);
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            c.compile(bis, includeMain);
        }
    }

    private static final class ClassAccumulator implements ClassRepository {

        private final HashMap<String, ClassData> classes = new HashMap<>();
        private ClassData cmain;
        private boolean main = false;

        public ClassAccumulator() {

        }

        /**
         * Resets the per-file state, so the next file starts with no classes and no main.
         */
        public final void clearCache() {
            classes.clear();
            cmain = null;
            main = false;
        }

        @Override
        public void registerClass(boolean isMain, String name, byte[] data) {
            // A second main from the same file fails before it is stored, and a repeated name
            // fails for any class.
            if (isMain) {
                if (main)
                    throw new IllegalStateException("The main class has already exists");
                main = true;
            }
            if (classes.containsKey(name))
                throw new IllegalStateException("Class '" + name + "' has already exists");
            // Only a main registration updates cmain.
            if (isMain)
                classes.put(name, cmain = new ClassData(name, data, isMain));
            else
                classes.put(name, new ClassData(name, data, isMain));
        }

        @Override
        public void compileAllData(File dest) throws IOException {
            if (!main)
                throw new IllegalStateException("The main class has not exists");
            try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dest)))) {
                String smain = null;
                dos.writeInt(19102013);
                dos.writeInt(classes.size());
                for (ClassData cd : classes.values()) {
                    if (cd.isMain)
                        smain = cd.name;
                    dos.writeInt(cd.data.length);
                    dos.write(cd.data);
                    dos.writeUTF(cd.name);
                }
                if (smain == null)
                    throw new IllegalStateException();
                dos.writeUTF(smain);
            }
        }
    }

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

    public static final class SourceFile {

        private final File file;
        private final String relativePath;

        public SourceFile(File root, String relativePath) throws FileNotFoundException {
            // The path is joined with /, and FileNotFoundException is thrown unless it names an
            // existing regular file.
            String sroot = root.getAbsolutePath() + "/";
            this.file = new File(sroot + relativePath);
            if (!file.exists() || !file.isFile())
                throw new FileNotFoundException("Expected a valid source file");
            this.relativePath = relativePath;
        }

        /**
         * Equality and hash use only the resolved file; relativePath plays no part.
         */
        @Override
        public final boolean equals(Object o) {
            return (o instanceof SourceFile) && file.equals(((SourceFile) o).file);
        }

        @Override
        public final int hashCode() {
            int hash = 7;
            hash = 97 * hash + Objects.hashCode(this.file);
            return hash;
        }
    }

    private static boolean checkIfMainInputExists(SourceFile[] inputs, SourceFile mainInput) {
        for (SourceFile input : inputs) {
            if (input.equals(mainInput))
                return true;
        }
        return false;
    }

    private static String getFileName(SourceFile file) {
        String name = file.relativePath;
        // Drops the last extension, then maps / to $s$ and the remaining dots to $, e.g.
        // lib/a.b.lpl becomes lib$s$a$b.
        int index = name.lastIndexOf('.');
        if (index >= 0)
            name = name.substring(0, index);
        return name.replace("/", "$s$").replace('.', '$');
    }
}
