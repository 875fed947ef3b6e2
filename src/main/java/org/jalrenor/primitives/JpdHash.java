/*
 * Lower-case hex SHA-256 of the UTF-8 bytes of a string, always 64 characters; equal texts give
 * equal hashes.
 */
package org.jalrenor.primitives;

import java.security.MessageDigest;
import java.util.HexFormat;

import lombok.*;

@Value
public class JpdHash {
    String value;

    @SneakyThrows
    public static JpdHash ofUnhashed(String text) {
        return new JpdHash(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))));
    }
}
