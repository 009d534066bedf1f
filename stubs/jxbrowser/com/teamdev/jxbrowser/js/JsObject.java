// Stand-in for the commercial renderer's JsObject: a page object, here a plain map of properties.
package com.teamdev.jxbrowser.js;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Values follow the page's types: numbers are Double, booleans Boolean, strings String, arrays
 * JsArray, objects JsObject and functions JsFunction; Java objects put into it stay as they are.
 */
public class JsObject {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected JsObject() {
    }

    /** Empty when the property is missing or null. */
    public Optional<Object> property(String name) {
        synchronized (properties) {
            return Optional.ofNullable(properties.get(name));
        }
    }

    public void putProperty(String name, Object value) {
        synchronized (properties) {
            properties.put(name, value);
        }
    }

    public Set<String> ownPropertyNames() {
        synchronized (properties) {
            return new LinkedHashSet<>(properties.keySet());
        }
    }

    /** Invokes the function stored under the method name with this object as "this"; null when there is none. */
    public Object call(String method, Object... args) {
        Object value = property(method).orElse(null);
        return value instanceof JsFunction function ? function.invoke(this, args) : null;
    }
}
