package com.dorlera.browserlock.commons.obfuscation;

/**
 * Implementations write their state as plain JSON text so it can be read back by deserialize.
 */
public interface ObfuscationSafeSerializable {
    /**
     * Serialize the object to a string representation of unobfuscated json object
     *
     * @return the string representation of unobfuscated json object
     */
    public String serialize();
}
