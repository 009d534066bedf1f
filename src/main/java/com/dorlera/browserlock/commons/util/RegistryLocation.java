package com.dorlera.browserlock.commons.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Value object representing a Windows registry location.
 * Contains the registry path and optionally specific values to check.
 */
public class RegistryLocation {
    private final String path;
    private final List<String> valueNames;
    private final List<String> disallowedValues;

    /**
     * Path only, with no value names or disallowed values.
     */
    public RegistryLocation(String path) {
        // The path-only form starts with empty mutable lists, so callers may add names and
        // disallowed values later.
        this.path = path;
        this.valueNames = new ArrayList<>();
        this.disallowedValues = new ArrayList<>();
    }

    /**
     * Single value name and single disallowed value pair.
     */
    public RegistryLocation(String path, String valueName, String disallowedValue) {
        this.path = path;
        // Singleton lists are immutable; callers must not add to the lists of this form.
        this.valueNames = Collections.singletonList(valueName);
        this.disallowedValues = Collections.singletonList(disallowedValue);
    }

    /**
     * Multiple value names and single disallowed value.
     */
    public RegistryLocation(String path, List<String> valueNames, String disallowedValue) {
        this.path = path;
        // The caller's list is kept, not copied, so later changes to it show through this object.
        this.valueNames = valueNames;
        this.disallowedValues = Collections.singletonList(disallowedValue);
    }

    /**
     * Single value name and multiple disallowed values.
     */
    public RegistryLocation(String path, String valueName, List<String> disallowedValues) {
        this.path = path;
        this.valueNames = Collections.singletonList(valueName);
        // The caller's list is kept as given; a null list stays null.
        this.disallowedValues = disallowedValues;
    }
    
    /**
     * Multiple value name and multiple disallowed values.
     */
    public RegistryLocation(String path, List<String> valueNames, List<String> disallowedValues) {
        this.path = path;
        // Both lists are stored as given, so their mutability and null-ness depend on the caller.
        this.valueNames = valueNames;
        this.disallowedValues = disallowedValues;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns the stored list itself; its mutability depends on which constructor built the
     * object.
     */
    public List<String> getValueNames() {
        return valueNames;
    }

    public List<String> getDisallowedValues() {
        return disallowedValues;
    }
}
