/*
 * Stand-in for the outside library class of this name, which can't be had: the checked exception
 * thrown when a stored password is not a valid crypt string.
 */
package com.collabnet.ctf.common.exceptions;

public class InvalidPasswordException extends Exception {
}
