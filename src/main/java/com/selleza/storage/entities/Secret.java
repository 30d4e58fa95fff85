/*
 * Encrypts a string when it is constructed and decrypts it on demand. It keeps only the Base64
 * text of a 12-byte random IV followed by the AES-GCM ciphertext and its 16-byte tag. The key is
 * derived by setPassword and shared by every instance through a static field, so it must be set
 * before any value is built or read. ofEncrypted wraps stored text without decrypting it;
 * decryption happens only in getValue.
 */
package com.selleza.storage.entities;

import com.fasterxml.jackson.annotation.JsonCreator;

import dev.morphia.annotations.Entity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.NoArgsConstructor;

/**
 * A secret kept encrypted (AES-GCM) with a key made from the configured encryption password;
 * getValue() gives the plain text. A JSON string is read as the plain text.
 */
@Entity
@NoArgsConstructor
public class Secret {
    /**
     * Volatile, so a key set on one thread is seen by cipher calls on other threads. Replacing the
     * key leaves values made with the old key unreadable.
     */
    private static volatile SecretKey key;

    String encrypted;

    @JsonCreator
    public Secret(String value) {
        try {
            // Each value gets a fresh IV, so two secrets with the same plain text have different
            // stored text.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For example, a 5-byte plain text yields 12 IV bytes and 21 cipher bytes (5 data plus
            // a 16-byte tag). That is 33 bytes in all, or 44 Base64 characters.
            byte[] all = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, all, iv.length, data.length);
            encrypted = Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Secret ofEncrypted(String encrypted) {
        Secret secret = new Secret();
        secret.encrypted = encrypted;
        return secret;
    }

    public String getEncrypted() {
        return encrypted;
    }

    public static void setPassword(String password) {
        try {
            // PBKDF2 with SHA-256, a fixed salt, 65536 rounds and a 256-bit length gives the same
            // key for the same password on every start.
            byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                    new PBEKeySpec(password.toCharArray(), "SelleZa".getBytes(StandardCharsets.UTF_8), 65536, 256)).getEncoded();
            key = new SecretKeySpec(k, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws IllegalStateException when the key does not open the stored value.
     */
    public String getValue() {
        try {
            byte[] all = Base64.getDecoder().decode(encrypted);
            // Splits the bytes at 12: the first 12 are the IV, and the rest is ciphertext plus
            // tag, which GCM verifies before returning any text.
            return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(all, 12)).doFinal(all, 12, all.length - 12),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt the secret.", e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
