// Stand-in for the commercial renderer's PrintHtmlCallback: chooses the printer for a page being printed.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.print.Printers;
import com.teamdev.jxbrowser.print.SystemPrinter;

@FunctionalInterface
public interface PrintHtmlCallback extends Callback {

    void on(Params params, Action tell);

    record Params(Printers<SystemPrinter.HtmlSettings> printers) {
    }

    interface Action {

        void proceed(SystemPrinter<SystemPrinter.HtmlSettings> printer);

        void cancel();
    }
}
