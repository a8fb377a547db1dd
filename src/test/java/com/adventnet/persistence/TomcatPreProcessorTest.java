/*
 * Runs TomcatPreProcessor through UMRunner on a temporary home whose lib/tomcat folder holds small
 * jars made by writeJar, then checks the files left by install and by revert. Jars are compared
 * through readJar as maps from entry name to content, manifest included, so the "old", "new" and
 * "added" builds can be told apart. On install, lib/tomcat moves to lib/tomcat_old,
 * commons-beanutils.jar is copied back into lib/tomcat, and catalina.jar is not. On revert,
 * tomcat_old's contents replace lib/tomcat, extra subfolders go, and tomcat_old is removed.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.test.UMRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatPreProcessorTest {

    private static final String PROCESSOR = "com.adventnet.persistence.TomcatPreProcessor";

    @TempDir
    File home;

    @Test
    void installKeepsOldTomcatAndCopiesBeanutils() throws Exception {
        File tomcat = new File(home, "lib/tomcat");
        File beanutils = new File(tomcat, "commons-beanutils.jar");
        writeJar(beanutils, "old");
        File catalina = new File(tomcat, "catalina.jar");
        writeJar(catalina, "catalina");
        // Read before the run, while only the original jar exists, for comparison with both copies
        // afterwards.
        TreeMap<String, String> entries = readJar(beanutils);

        UMRunner.Result result = UMRunner.run(home, "-option", "i", "-class", PROCESSOR, "patchversion=SP1", "context=Tomcat");

        assertEquals(0, result.exitCode, result.toString());
        // The runner exits 0 while the processor's own result, logged by the runner, is 1.
        assertTrue(result.output.contains(PROCESSOR + " install returned 1"), result.toString());
        File tomcatOld = new File(home, "lib/tomcat_old");
        assertEquals(entries, readJar(new File(tomcatOld, "commons-beanutils.jar")));
        assertTrue(new File(tomcatOld, "catalina.jar").isFile());
        assertEquals(entries, readJar(beanutils));
        // Only the beanutils jar is brought back into lib/tomcat.
        assertFalse(catalina.exists());
    }

    @Test
    void revertPutsOldTomcatBack() throws Exception {
        writeJar(new File(home, "lib/tomcat_old/commons-beanutils.jar"), "old");
        TreeMap<String, String> oldEntries = readJar(new File(home, "lib/tomcat_old/commons-beanutils.jar"));
        writeJar(new File(home, "lib/tomcat/commons-beanutils.jar"), "new");
        // A nested jar that only the new tree has; revert must remove its whole sub folder.
        writeJar(new File(home, "lib/tomcat/sub/added.jar"), "added");

        UMRunner.Result result = UMRunner.run(home, "-option", "r", "-class", PROCESSOR, "patchversion=SP1", "context=Tomcat");

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.output.contains(PROCESSOR + " revert returned 1"), result.toString());
        // After revert the backup folder itself must be gone.
        assertFalse(new File(home, "lib/tomcat_old").exists());
        assertEquals(oldEntries, readJar(new File(home, "lib/tomcat/commons-beanutils.jar")));
        assertFalse(new File(home, "lib/tomcat/sub").exists());
    }

    /** A jar with a manifest and two entries whose contents name the version. */
    private static void writeJar(File file, String version) throws IOException {
        file.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Implementation-Version", version);
        // JarOutputStream writes the manifest as the first entry, so readJar also sees
        // META-INF/MANIFEST.MF with the version.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
        try {
            out.putNextEntry(new JarEntry("org/apache/commons/beanutils/BeanUtils.class"));
            out.write(("BeanUtils " + version).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new JarEntry("org/apache/commons/beanutils/PropertyUtils.class"));
            out.write(("PropertyUtils " + version).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        finally {
            // Closed in finally so the file handle is released even if a write fails.
            out.close();
        }
    }

    /** Entry name to content. */
    private static TreeMap<String, String> readJar(File file) throws IOException {
        // TreeMap keeps entries sorted by name, so failure messages list them in a stable order.
        TreeMap<String, String> entries = new TreeMap<String, String>();
        JarFile jar = new JarFile(file);
        try {
            Enumeration<JarEntry> e = jar.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                InputStream in = jar.getInputStream(entry);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    // Reads until -1, because one read may return fewer bytes than the buffer
                    // holds.
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    entries.put(entry.getName(), new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                }
                finally {
                    in.close();
                }
            }
        }
        finally {
            jar.close();
        }
        return entries;
    }
}
