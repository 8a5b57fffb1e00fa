/*
 * Stand-in for the outside library class of this name, which can't be had: only the members that
 * the login module calls, handed on to java.util.logging under the same logger name.
 */
package com.collabnet.ctf.base.logging;

public class Logger {

    private final java.util.logging.Logger mLogger;

    protected Logger(String name) {
        mLogger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void info(String message) {
        mLogger.info(message);
    }
}
