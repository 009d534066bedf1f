// Stand-in for the commercial renderer's JsPromise: a page promise; it records how and with what it was settled.
package com.teamdev.jxbrowser.js;

public class JsPromise extends JsObject {

    public enum State {
        PENDING, FULFILLED, REJECTED
    }

    private State state = State.PENDING;
    private Object value;

    protected JsPromise() {
    }

    /** Only the first settling counts, as in the page. */
    protected synchronized void settle(State state, Object value) {
        if (this.state == State.PENDING && state != State.PENDING) {
            this.state = state;
            this.value = value;
        }
    }

    public synchronized State state() {
        return state;
    }

    /** The value the promise was resolved or rejected with; null while pending. */
    public synchronized Object value() {
        return value;
    }
}
