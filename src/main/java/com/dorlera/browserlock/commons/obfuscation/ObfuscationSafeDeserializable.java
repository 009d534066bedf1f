package com.dorlera.browserlock.commons.obfuscation;

public interface ObfuscationSafeDeserializable {
    /**
     * Deserialize the string to the actual content
     * @param unobfuscatedContent the string representation of unobfuscated json object
     * @return if the content is successfully deserialized or not
     */
    public boolean deserialize(String unobfuscatedContent);
}
