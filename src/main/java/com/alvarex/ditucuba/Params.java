/*
 * Holds connection settings as mutable statics that are read at call time, so tests can point them
 * at a local server.
 */
package com.alvarex.ditucuba;

class Params {
    // The mail service's IMAP server, over SSL as MailReader sets it up.
    static String IMAP_HOST = "imap.nauta.cu";
    static String IMAP_PORT = "993";

    // Developer mailbox, off unless DEV_MODE is set; none is given here.
    static boolean DEV_MODE = false;
    static String POP3_HOST_DEV = "";
    static String POP3_PORT_DEV = "";
    static String DEV_EMAIL = "";
    static String DEV_PASS = "";
}
