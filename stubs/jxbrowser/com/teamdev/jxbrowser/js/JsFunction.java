// Stand-in for the commercial renderer's JsFunction: a page function, here backed by a Java function of its arguments.
package com.teamdev.jxbrowser.js;

import java.util.function.Function;

public class JsFunction extends JsObject {

    private final Function<Object[], Object> body;

    /** The stand-in runs no page script, so functions are made from Java code. */
    public JsFunction(Function<Object[], Object> body) {
        this.body = body;
    }

    /**
     * thisObject is ignored here; in the page it becomes the function's this.
     */
    public Object invoke(JsObject thisObject, Object... args) {
        return body.apply(args == null ? new Object[0] : args);
    }
}
