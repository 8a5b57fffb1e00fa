/*
 * Stand-in for the outside library class of this name, which can't be had: only the members that
 * the login module calls, handed on to java.util.logging under the same logger name.
 */
package com.jalvinex.sf.common.logger;

public class Logger extends com.collabnet.ctf.base.logging.Logger {

    private Logger(String name) {
        super(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
