/*
 * Creates a JavaScript Promise inside a frame and keeps its resolve and reject functions, so Java
 * code can settle it later. The constructor runs a script that stores the promise and both
 * callbacks on one object, then reads them back as JxBrowser handles. The resolve and reject
 * methods convert Response objects for that frame before invoking the stored functions.
 */
package com.dorlera.exam.securerenderingengine;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunction;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.js.JsPromise;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.Response;

import java.util.List;
import java.util.stream.Collectors;

public class Promise {
    /**
     * "new function" runs the anonymous constructor at once. The Promise executor runs
     * synchronously, so t.resolve and t.reject are set before the object is returned.
     */
    public static final String PROMISE_JAVASCRIPT =
            "new function() {\n" +
                    "    const t = this;\n" +
                    "    t.promise = new Promise((resolve, reject) => {\n" +
                    "        t.resolve = resolve;\n" +
                    "        t.reject = reject;\n" +
                    "    });\n" +
                    "};";
    private final Frame frame;
    private final JsPromise jsPromise;
    private final JsFunction jsResolve;
    private final JsFunction jsReject;

    public Promise(Frame jxBrowserFrame) {
        JsObject promiseObject = jxBrowserFrame.executeJavaScript(PROMISE_JAVASCRIPT);
        this.frame = jxBrowserFrame;
        // A missing property leaves the field null, and a later resolve or reject call would then
        // fail with NullPointerException.
        jsPromise = (JsPromise) promiseObject.property("promise").orElse(null);
        jsResolve = (JsFunction) promiseObject.property("resolve").orElse(null);
        jsReject = (JsFunction) promiseObject.property("reject").orElse(null);
    }

    public void resolve(Response responseObj) {
        // The null receiver calls the function without a this object, which the native resolve
        // does not need.
        jsResolve.invoke(null, responseObj.toJsObject(frame));
    }

    public void resolve(List<Response> responseObjList) {
        // Each response is converted in the same frame, and the promise is resolved with the whole
        // list.
        jsResolve.invoke(null, responseObjList.stream().map(obj -> obj.toJsObject(frame)).collect(Collectors.toList()));
    }

    public void resolve() {
        jsResolve.invoke(null);
    }

    public void reject(Response responseObj) {
        jsReject.invoke(null, responseObj.toJsObject(frame));
    }

    public JsPromise getJsPromise() {
        // Under Promise semantics, only the first resolve or reject reaches code waiting on this
        // promise, and later calls have no effect.
        return jsPromise;
    }

}
