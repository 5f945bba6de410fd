/*
 * Probes the mail server by opening a TCP socket to Params.IMAP_HOST on IMAP_PORT and closing it
 * at once, so no SSL handshake or login happens.
 */
package com.alvarex.ditucuba;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class NetUtils {
    private static final int TIMEOUT_MS = 3000;

    static boolean is_nauta_reachable() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(Params.IMAP_HOST, Integer.parseInt(Params.IMAP_PORT)), TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            System.out.println("Mail server not reachable: " + e.getMessage());
            return false;
        }
    }
}
