/*
 * Maps a numeric id onto a KeyManager.KeyType by position in that enum, so reordering the enum
 * changes which key each id uses.
 */
package com.pingan.fstandard.framework.security.encrypt;

import com.pingan.fstandard.framework.security.keys.KeyManager;

/**
 * What a value is encrypted for, which picks its public key. Ids count from 1 in the order of
 * KeyManager.KeyType: 1 public, 2 login, 3 trade (amounts and pay passwords), 4 bank card binding, ...
 */
public class EncryptType {
    private final int id;
    private final KeyManager.KeyType keyType;

    private EncryptType(int id, KeyManager.KeyType keyType) {
        this.id = id;
        this.keyType = keyType;
    }

    /**
     * Example: id 3 selects values()[2]. An id of 0, a negative id, or one above the enum's size
     * throws instead of indexing out of bounds.
     */
    public static EncryptType initWithId(int id) {
        KeyManager.KeyType[] types = KeyManager.KeyType.values();
        if (id < 1 || id > types.length) {
            throw new IllegalArgumentException("no encrypt type " + id);
        }
        return new EncryptType(id, types[id - 1]);
    }

    public KeyManager.KeyType getKeyType() {
        return keyType;
    }
}
