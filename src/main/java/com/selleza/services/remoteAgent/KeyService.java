package com.selleza.services.remoteAgent;

import java.security.KeyPair;

/**
 * The connection agent server's own key pair.
 */
public interface KeyService {
    KeyPair getServerKeyPair();

    String getServerPublicKeyString();
}
