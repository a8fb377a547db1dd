// Stand-in of the service framework's Starter, not the real product: only the port check.
package com.adventnet.mfw;

import java.io.IOException;
import java.net.ServerSocket;

public class Starter {

    private Starter() {
    }

    /** True when nothing listens on the port, i.e. a server socket can be bound on it. */
    public static boolean isPortFree(int port) {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(port);
            return true;
        }
        catch (IOException e) {
            return false;
        }
        finally {
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
