/*
 * Work done on a connected session; the session helper handles its checked exceptions.
 */
package com.selleza.services;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;

@FunctionalInterface
public interface JschSshAction {
    void doWhatHasToBeDone(Session session) throws JSchException, IOException;
}
