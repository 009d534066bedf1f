// Stand-in for the commercial renderer's SystemPrinter: a printer of the machine (the stand-in finds none).
package com.teamdev.jxbrowser.print;

public interface SystemPrinter<S> {

    PrintJob<S> printJob();

    String printerName();

    interface HtmlSettings {

        HtmlSettings orientation(Orientation orientation);

        HtmlSettings duplexMode(DuplexMode duplexMode);

        HtmlSettings disablePrintingHeaderFooter();

        HtmlSettings copies(int copies);

        HtmlSettings paperSize(PaperSize paperSize);

        void apply();
    }
}
