package com.selleza.cli;

import com.selleza.storage.entities.Secret;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;
import org.slf4j.Logger;

/**
 * Sets the key of the stored secrets from the encryption password. The first start stores a check
 * value; a start whose password does not open it exits with code 13.
 */
public final class EncryptionActions {
    private static final String CHECK = "SelleZa";

    private EncryptionActions() {
    }

    public static void checkEncryption(MongoDatabase database, String encryptionPassword, Logger logger) {
        Secret.setPassword(encryptionPassword);
        MongoCollection<Document> collection = database.getCollection("encryption_check");
        Document check = collection.find().first();
        if (check == null) {
            collection.insertOne(new Document("value", new Secret(CHECK).getEncrypted()));
            logger.info("Stored the encryption check value.");
            return;
        }
        try {
            if (CHECK.equals(Secret.ofEncrypted(check.getString("value")).getValue())) {
                return;
            }
        } catch (IllegalStateException e) {
            logger.debug("Encryption check failed.", e);
        }
        GeneralActions.exitWithError(13, "The configured encryption password does not open the stored secrets. Exiting.", null, logger);
    }
}
