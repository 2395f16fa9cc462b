// Rewrites the published kotlin-android-extensions jar, built for the shaded compiler
// (org/jetbrains/kotlin/com/intellij/...), for the unshaded compiler that kotlin-maven-plugin runs.
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Copies every entry of the jar named by args[0] into a new jar at args[1], in the same order.
 * Each .class entry is rewritten through ASM's ClassRemapper, so every internal name starting with
 * SHADED loses its "org/jetbrains/kotlin/" prefix. All other entries are copied byte for byte.
 */
public class Remap {
    static final String SHADED = "org/jetbrains/kotlin/com/intellij/";

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // For example, org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes
                // com/intellij/psi/PsiElement, while org/jetbrains/kotlin/psi/KtFile is left as it
                // is.
                return name.startsWith(SHADED) ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // Flags 0 copy frames and stack sizes instead of recomputing them, which is
                    // enough because only names change.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }
}
