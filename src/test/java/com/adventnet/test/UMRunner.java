/*
 * Runs UpdateManager in a child JVM from the same Java installation and collects what it prints. A
 * reader thread drains the merged output into a shared buffer while the caller waits up to
 * TIMEOUT_MINUTES. A run that overruns is killed, and Result pairs the exit code with the text
 * decoded as UTF-8.
 */
package com.adventnet.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the Update Manager runner (com.adventnet.tools.update.installer.UpdateManager) as a child
 * process in a product home, with the project's target/classes and target/lib on the class path.
 */
public final class UMRunner {

    private static final long TIMEOUT_MINUTES = 5;

    /** What a run gave back: the exit code and the console output (stdout and stderr together). */
    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public String toString() {
            return "exit code " + exitCode + ", output:\n" + output;
        }
    }

    private UMRunner() {
    }

    /** Runs {@code UpdateManager args...} with the working directory {@code home}. */
    public static Result run(File home, String... args) throws IOException, InterruptedException {
        File project = new File(System.getProperty("user.dir"));
        String classPath = new File(project, "target/classes").getPath() + File.pathSeparator
                + new File(project, "target/lib").getPath() + File.separator + "*";
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath());
        command.add("-cp");
        command.add(classPath);
        command.add("com.adventnet.tools.update.installer.UpdateManager");
        command.addAll(Arrays.asList(args));

        // Merging stderr into stdout leaves one stream to drain, since an undrained pipe can fill
        // and stall the child.
        final Process process = new ProcessBuilder(command).directory(home).redirectErrorStream(true).start();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[8192];
                InputStream in = process.getInputStream();
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // The lock is needed because the calling thread reads the buffer after the
                        // wait, possibly while this thread is still writing.
                        synchronized (output) {
                            output.write(buffer, 0, read);
                        }
                    }
                }
                catch (IOException e) {
                    // the process is gone
                }
            }
        }, "UMRunner-output");
        reader.start();
        if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
            // The second waitFor ensures the process has ended, so exitValue below does not throw
            // IllegalThreadStateException.
            process.destroyForcibly();
            process.waitFor();
        }
        // The join is bounded at ten seconds, and any output not copied by then is left out of the
        // result.
        reader.join(10000);
        String text;
        synchronized (output) {
            text = new String(output.toByteArray(), "UTF-8");
        }
        return new Result(process.exitValue(), text);
    }
}
