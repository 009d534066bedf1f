// Stand-in for the commercial renderer's Frame: the main frame of one document; it runs no page script.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.ObjectClosedException;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.browser.callback.PrintCallback;
import com.teamdev.jxbrowser.browser.callback.PrintHtmlCallback;
import com.teamdev.jxbrowser.js.JsArray;
import com.teamdev.jxbrowser.js.JsFunction;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.js.JsPromise;
import com.teamdev.jxbrowser.print.Printers;
import com.teamdev.jxbrowser.print.SystemPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * executeJavaScript understands only the scripts the application uses to reach the page:
 * "window" gives this document's window object, "document.title" the title of the loaded HTML,
 * "new function() {...}" a new object with the literal values its "this.name = value;" lines set
 * (a Promise helper script gives an object with promise, resolve and reject), "({})" a new empty
 * object, and a call of a function the window holds, "f(args)" or "name.f(args)" with literal
 * arguments, optionally behind an "if (typeof x !== 'undefined' && ...)" guard of window
 * properties, runs that function and gives its result. Any other script runs nothing and gives null.
 */
public final class Frame {

    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final Pattern ASSIGNMENT = Pattern.compile("this\\.([A-Za-z_$][\\w$]*)\\s*=\\s*");
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern GUARD = Pattern.compile("if\\s*\\((.*?)\\)\\s*\\{?(.*?)}?", Pattern.DOTALL);
    private static final Pattern DEFINED = Pattern.compile(
            "typeof\\s+([A-Za-z_$][\\w$]*)(?:\\.([A-Za-z_$][\\w$]*))?\\s*!==?\\s*(['\"])undefined\\3");
    private static final Pattern CALL = Pattern.compile("([A-Za-z_$][\\w$]*)(?:\\.([A-Za-z_$][\\w$]*))?\\((.*)\\)", Pattern.DOTALL);

    private final Browser browser;
    private final String title;
    private final JsObject window = new Window();

    /** html is the document's source, or null when the document came from a URL. */
    public Frame(Browser browser, String html) {
        this.browser = browser;
        Matcher matcher = TITLE.matcher(html == null ? "" : html);
        this.title = matcher.find() ? matcher.group(1).strip() : "";
    }

    /**
     * Always true because this stub makes only main frames, unlike JxBrowser, whose child frames
     * give false.
     */
    public boolean isMain() {
        return true;
    }

    /**
     * Unlike JxBrowser, which runs any script in the page, only the scripts in the class comment
     * give a result here.
     */
    @SuppressWarnings("unchecked")
    public <T> T executeJavaScript(String script) {
        checkOpen();
        String code = script == null ? "" : script.strip();
        if (code.endsWith(";")) {
            code = code.substring(0, code.length() - 1).strip();
        }
        Object result = null;
        if (code.equals("window")) {
            result = window;
        } else if (code.equals("document.title")) {
            result = title;
        } else if (code.startsWith("new function")) {
            result = code.contains("new Promise(") ? promiseObject() : objectOf(code);
        } else if (code.matches("\\(\\s*\\{\\s*}\\s*\\)")) {
            result = new JsObject() { };
        } else {
            result = callWindowFunction(code);
        }
        return (T) result;
    }

    /** Runs a guarded or plain call of a window function with literal arguments; null for any other script. */
    private Object callWindowFunction(String code) {
        String call = code;
        Matcher guard = GUARD.matcher(code);
        if (guard.matches()) {
            for (String condition : guard.group(1).split("&&")) {
                Matcher defined = DEFINED.matcher(condition.strip());
                if (!defined.matches()) {
                    return null;
                }
                Object value = window.property(defined.group(1)).orElse(null);
                if (value == null || (defined.group(2) != null
                        && !(value instanceof JsObject object && object.property(defined.group(2)).isPresent()))) {
                    return null;
                }
            }
            call = guard.group(2).strip();
            call = call.endsWith(";") ? call.substring(0, call.length() - 1).strip() : call;
        }
        Matcher matcher = CALL.matcher(call);
        if (!matcher.matches()) {
            return null;
        }
        String list = "[" + matcher.group(3) + "]";
        Literal literal = new Literal(list, 0);
        if (!(literal.value() instanceof JsArray args) || literal.at != list.length()) {
            return null;
        }
        Object[] values = new Object[args.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = args.get(i);
        }
        Object target = matcher.group(2) == null ? window : window.property(matcher.group(1)).orElse(null);
        String function = matcher.group(2) == null ? matcher.group(1) : matcher.group(2);
        return target instanceof JsObject object ? object.call(function, values) : null;
    }

    /** Runs PrintCallback, then PrintHtmlCallback, which finds no system printer. */
    public void print() {
        checkOpen();
        PrintCallback printCallback = browser.callback(PrintCallback.class);
        if (printCallback == null) {
            printHtml();
        } else {
            printCallback.on(new PrintCallback.Params(), this::printHtml);
        }
    }

    private void printHtml() {
        PrintHtmlCallback callback = browser.callback(PrintHtmlCallback.class);
        if (callback != null) {
            callback.on(new PrintHtmlCallback.Params(new Printers<>()), new PrintHtmlCallback.Action() {
                // Prints nothing, unlike JxBrowser, which prints the page on the chosen printer.
                @Override
                public void proceed(SystemPrinter<SystemPrinter.HtmlSettings> printer) {
                }

                @Override
                public void cancel() {
                }
            });
        }
    }

    private void checkOpen() {
        if (browser.isClosed()) {
            throw new ObjectClosedException("Browser is closed");
        }
    }

    private static JsObject objectOf(String code) {
        JsObject object = new JsObject() { };
        Matcher matcher = ASSIGNMENT.matcher(code);
        while (matcher.find()) {
            object.putProperty(matcher.group(1), new Literal(code, matcher.end()).value());
        }
        return object;
    }

    private static JsObject promiseObject() {
        Deferred promise = new Deferred();
        JsObject object = new JsObject() { };
        object.putProperty("promise", promise);
        object.putProperty("resolve", new JsFunction(args -> promise.complete(JsPromise.State.FULFILLED, args)));
        object.putProperty("reject", new JsFunction(args -> promise.complete(JsPromise.State.REJECTED, args)));
        return object;
    }

    private static final class Deferred extends JsPromise {

        Object complete(State state, Object[] args) {
            settle(state, args.length > 0 ? args[0] : null);
            return null;
        }
    }

    /** The document's window: "open" runs the popup flow, "postMessage" hands the message to onmessage. */
    private final class Window extends JsObject {

        @Override
        public Object call(String method, Object... args) {
            return switch (method) {
                case "open" -> open(argument(args, 0), argument(args, 1));
                case "postMessage" -> postMessage(args.length > 0 ? args[0] : null);
                default -> super.call(method, args);
            };
        }

        private Object postMessage(Object message) {
            JsObject event = new JsObject() { };
            event.putProperty("data", message);
            super.call("onmessage", event);
            return null;
        }

        private Object open(String url, String name) {
            String targetUrl = url == null || url.isEmpty() ? "about:blank" : url;
            String targetName = name == null ? "" : name;
            CreatePopupCallback create = browser.callback(CreatePopupCallback.class);
            if (create != null && create.on(new CreatePopupCallback.Params(targetUrl, targetName))
                    == CreatePopupCallback.Response.SUPPRESS) {
                return null;
            }
            Browser popup = browser.engine().newBrowser();
            popup.mainFrame().orElseThrow().<JsObject>executeJavaScript("window").putProperty("name", targetName);
            OpenPopupCallback openPopup = browser.callback(OpenPopupCallback.class);
            if (openPopup != null) {
                openPopup.on(new OpenPopupCallback.Params(popup));
            }
            popup.navigation().loadUrl(targetUrl);
            return popup.isClosed() ? null : popup.mainFrame().orElseThrow().executeJavaScript("window");
        }

        private static String argument(Object[] args, int index) {
            return args.length > index && args[index] != null ? args[index].toString() : null;
        }
    }

    /** Reads one script literal: a quoted string, a number, true, false, null, undefined or an array of those. */
    private static final class Literal {

        private final String text;
        private int at;

        Literal(String text, int at) {
            this.text = text;
            this.at = at;
        }

        Object value() {
            skipSpace();
            if (at >= text.length()) {
                return null;
            }
            char c = text.charAt(at);
            if (c == '\'' || c == '"' || c == '`') {
                return string(c);
            }
            if (c == '[') {
                return array();
            }
            for (String word : List.of("true", "false", "null", "undefined")) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE : null;
                }
            }
            Matcher number = NUMBER.matcher(text).region(at, text.length());
            if (number.lookingAt()) {
                at = number.end();
                return Double.valueOf(number.group());
            }
            return null;
        }

        private String string(char quote) {
            StringBuilder value = new StringBuilder();
            at++;
            while (at < text.length() && text.charAt(at) != quote) {
                char c = text.charAt(at++);
                if (c == '\\' && at < text.length()) {
                    char escaped = text.charAt(at++);
                    switch (escaped) {
                        case 'n' -> value.append('\n');
                        case 'r' -> value.append('\r');
                        case 't' -> value.append('\t');
                        case 'u' -> {
                            if (at + 4 > text.length()) {
                                return value.toString();
                            }
                            value.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                            at += 4;
                        }
                        default -> value.append(escaped);
                    }
                } else {
                    value.append(c);
                }
            }
            at++;
            return value.toString();
        }

        private JsArray array() {
            List<Object> elements = new ArrayList<>();
            at++;
            skipSpace();
            while (at < text.length() && text.charAt(at) != ']') {
                int start = at;
                elements.add(value());
                if (at == start) {
                    break;
                }
                skipSpace();
                if (at < text.length() && text.charAt(at) == ',') {
                    at++;
                    skipSpace();
                }
            }
            at++;
            return new JsArray(elements);
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
    }
}
