// Stand-in of the service framework's ConsoleOut, not the real product:
// the process's console, which stays the console after System.setOut/setErr.
package com.adventnet.mfw;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ConsoleOut {

    public static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    private ConsoleOut() {
    }
}
