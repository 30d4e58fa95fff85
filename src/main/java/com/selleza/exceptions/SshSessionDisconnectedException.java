/*
 * SshException with a fixed message for a dropped SSH session.
 */
package com.selleza.exceptions;

public class SshSessionDisconnectedException extends SshException {
    public SshSessionDisconnectedException() {
        super("SSH session has been disconnected.");
    }
}
