/*
 * SshException with a fixed message for an overlong SSH command.
 */
package com.selleza.exceptions;

public class SshCommandTakingTooLongException extends SshException {
    public SshCommandTakingTooLongException() {
        super("SSH command is taking too long.");
    }
}
