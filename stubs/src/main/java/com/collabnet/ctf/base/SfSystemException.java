/*
 * Stand-in for the outside library class of this name, which can't be had: an unchecked exception
 * wrapping the Throwable that caused it.
 */
package com.collabnet.ctf.base;

public class SfSystemException extends RuntimeException {

    public SfSystemException(Throwable cause) {
        super(cause);
    }
}
