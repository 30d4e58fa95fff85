/*
 * Loads the connection agent server's RSA key pair once, when the instance is constructed, from
 * the "server_keys" document with id "connectionAgent". On the first start no document exists, so
 * a 3072-bit pair is generated and stored as Base64 of its standard encodings, public as X.509 and
 * private as PKCS#8. Both paths then decode the same document fields, so a new pair and a stored
 * one are rebuilt the same way, and later starts reuse the stored pair.
 */
package com.selleza.services.remoteAgent;

import dev.morphia.Datastore;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.inject.Inject;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.bson.Document;

/**
 * The server's RSA key pair, made on the first start and kept in the "server_keys" collection.
 */
public class KeyServiceImpl implements KeyService {
    private final KeyPair keyPair;

    @Inject
    public KeyServiceImpl(Datastore datastore) throws GeneralSecurityException {
        var keys = datastore.getDatabase().getCollection("server_keys");
        // The same fixed id is used for reading and inserting, so only one pair is kept.
        Document stored = keys.find(new Document("_id", "connectionAgent")).first();
        if (stored == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(3072);
            KeyPair generated = generator.generateKeyPair();
            stored = new Document("_id", "connectionAgent")
                    .append("private", Base64.getEncoder().encodeToString(generated.getPrivate().getEncoded()))
                    .append("public", Base64.getEncoder().encodeToString(generated.getPublic().getEncoded()));
            // Stored before the pair is rebuilt below, so the key in use is always the one on
            // record.
            keys.insertOne(stored);
        }
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // The X.509 and PKCS#8 specs match the getEncoded forms written above.
        keyPair = new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(stored.getString("public")))),
                factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(stored.getString("private")))));
    }

    @Override
    public KeyPair getServerKeyPair() {
        return keyPair;
    }

    @Override
    public String getServerPublicKeyString() {
        // The public key in the string form PublicKeyEntry produces.
        return PublicKeyEntry.toString(keyPair.getPublic());
    }
}
