/*
 * Unchecked base exception for SSH failures, with an optional cause.
 */
package com.selleza.exceptions;

public class SshException extends RuntimeException {
    public SshException(String message) {
        super(message);
    }

    public SshException(String message, Throwable cause) {
        super(message, cause);
    }
}
