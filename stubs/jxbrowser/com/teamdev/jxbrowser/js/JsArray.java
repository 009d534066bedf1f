// Stand-in for the commercial renderer's JsArray: a page array.
package com.teamdev.jxbrowser.js;

import java.util.ArrayList;
import java.util.List;

public final class JsArray {

    private final List<Object> elements;

    public JsArray(List<?> elements) {
        this.elements = new ArrayList<>(elements);
    }

    public int length() {
        return elements.size();
    }

    public Object get(int index) {
        return elements.get(index);
    }
}
