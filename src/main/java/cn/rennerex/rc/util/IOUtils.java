/*
 * Closes streams and sockets, swallowing any exception, so that cleanup code can call it without a
 * try block.
 */
package cn.rennerex.rc.util;

import java.io.Closeable;
import java.net.Socket;

public class IOUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do: the stream is given up
            }
        }
    }

    public static void closeSocketQuietly(Socket socket) {
        // Socket is Closeable, so this only delegates. A null socket is ignored.
        closeQuietly(socket);
    }
}
