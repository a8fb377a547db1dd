/*
 * Runs UMPreInvoke through UMRunner with mode, jarname and home arguments against a temporary
 * home. When the jar under Patch/SP1/UM/PreInstall differs from lib's jar, the processor copies it
 * to lib/<jar>_new and over lib's jar, logs a relaunch line, and install then throws, so the
 * runner exits 1. When the two jars are equal, nothing changes and install returns 1. The patch
 * jar is packed from the project's compiled update classes, and lib's jar gets different content
 * through writeOtherJar.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.test.UMRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UMPreInvokeTest {

    private static final String PROCESSOR = "com.adventnet.persistence.UMPreInvoke";
    private static final String JAR = "AdventNetUpdateManagerInstaller.jar";

    @TempDir
    File home;

    @Test
    void newUpdateManagerJarIsCopiedAndRelaunched() throws Exception {
        File newJar = new File(home, "Patch/SP1/UM/PreInstall/" + JAR);
        buildUpdateManagerJar(newJar);
        File libJar = new File(home, "lib/" + JAR);
        writeOtherJar(libJar);
        // No file is created at this path; it is only passed as -ppmPath and must reappear in the
        // relaunch arguments.
        String ppm = new File(home, "sp1.ppm").getPath();

        UMRunner.Result result = install(ppm);

        // Exit code 1 here comes from the thrown "Stopping" exception, unlike the 0 of the other
        // tests.
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.output.contains(JAR + "_new"), result.toString());
        // The relaunch arguments carry the same -ppmPath and -option as this run.
        assertTrue(result.output.contains("UpdateManager init: would start with [-u, conf, -c, -ppmPath, " + ppm + ", -option, i]"),
                result.toString());
        assertTrue(result.output.contains(PROCESSOR + " install threw java.lang.RuntimeException:  Stopping :: "), result.toString());
        byte[] newBytes = Files.readAllBytes(newJar.toPath());
        assertArrayEquals(newBytes, Files.readAllBytes(new File(home, "lib/" + JAR + "_new").toPath()));
        assertArrayEquals(newBytes, Files.readAllBytes(libJar.toPath()));
    }

    @Test
    void sameUpdateManagerJarChangesNothing() throws Exception {
        File newJar = new File(home, "Patch/SP1/UM/PreInstall/" + JAR);
        buildUpdateManagerJar(newJar);
        File libJar = new File(home, "lib/" + JAR);
        libJar.getParentFile().mkdirs();
        // An identical copy, so the processor finds nothing newer to install.
        Files.copy(newJar.toPath(), libJar.toPath());
        byte[] before = Files.readAllBytes(libJar.toPath());

        UMRunner.Result result = install(new File(home, "sp1.ppm").getPath());

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.output.contains(PROCESSOR + " install returned 1"), result.toString());
        assertFalse(result.output.contains("UpdateManager init"), result.toString());
        assertFalse(new File(home, "lib/" + JAR + "_new").exists());
        assertArrayEquals(before, Files.readAllBytes(libJar.toPath()));
    }

    @Test
    void revertReturnsOne() throws Exception {
        UMRunner.Result result = UMRunner.run(home, "-option", "r", "-class", PROCESSOR,
                "mode=false", "jarname=" + JAR, "home=" + home.getPath(), "patchversion=SP1", "context=UM");

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.output.contains(PROCESSOR + " revert returned 1"), result.toString());
    }

    private UMRunner.Result install(String ppm) throws Exception {
        return UMRunner.run(home, "-option", "i", "-class", PROCESSOR, "-ppmPath", ppm,
                "mode=false", "jarname=" + JAR, "home=" + home.getPath(), "patchversion=SP1", "context=UM");
    }

    /** A new Update Manager jar: the compiled com/adventnet/tools/update/** classes. */
    private static void buildUpdateManagerJar(File jar) throws IOException {
        // Assumes the working directory is the project root after compilation; the assertion names
        // the folder if the classes are missing.
        File classes = new File(System.getProperty("user.dir"), "target/classes");
        File root = new File(classes, "com/adventnet/tools/update");
        assertTrue(root.isDirectory(), root + " is missing");
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            addTree(out, classes, root);
        }
        finally {
            out.close();
        }
    }

    private static void addTree(JarOutputStream out, File classes, File dir) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns files in no fixed order, so sorting keeps the entry order the same on
        // every build. It is only called on directories, so the array is not null.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addTree(out, classes, file);
            }
            else {
                // The entry name is the path relative to target/classes with forward slashes, for
                // example com/adventnet/tools/update/X.class.
                String name = classes.toURI().relativize(file.toURI()).getPath();
                out.putNextEntry(new JarEntry(name));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }

    /**
     * A jar whose content differs from any built Update Manager jar, so the processor sees a
     * different jar in lib.
     */
    private static void writeOtherJar(File jar) throws IOException {
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            out.putNextEntry(new JarEntry("old.txt"));
            out.write("the old Update Manager".getBytes("UTF-8"));
            out.closeEntry();
        }
        finally {
            out.close();
        }
    }
}
