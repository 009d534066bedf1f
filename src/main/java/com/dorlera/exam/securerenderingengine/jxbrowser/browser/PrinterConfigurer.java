/*
 * Sets the browser's print callbacks: page print requests go on to the print dialog, while HTML
 * print requests go silently to the system default printer with fixed settings. Each silent job
 * reports its outcome to the score report service singleton as printed, printer error or timeout.
 * A per-job scheduler reports a timeout after three minutes unless completion arrives first. A
 * completion that comes after any PRINT_TIMEOUT has been recorded is logged but not reported, and
 * when no default printer exists the request is cancelled and a printer error is reported.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.PrintCallback;
import com.teamdev.jxbrowser.browser.callback.PrintHtmlCallback;
import com.teamdev.jxbrowser.print.DuplexMode;
import com.teamdev.jxbrowser.print.Orientation;
import com.teamdev.jxbrowser.print.PaperSize;
import com.teamdev.jxbrowser.print.PrintJob;
import com.teamdev.jxbrowser.print.SystemPrinter;
import com.teamdev.jxbrowser.print.event.PrintCompleted;
import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportEventType;
import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportServiceImpl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterConfigurer implements BrowserConfigurer {

	private static final Logger LOG = LoggerFactory.getLogger(PrinterConfigurer.class);

	@Override
	public void configure(Browser browser) {
		// Show print dialog as and when required.
		browser.set(PrintCallback.class, (params, tell) -> tell.print());

		// Only the registration is guarded here; the lambda body runs later, when printing is
		// requested, so exceptions thrown inside it are not caught by this block.
		try {
			// Silently print the report.
			browser.set(PrintHtmlCallback.class, (params, tell) -> {
				// Presence is checked first, so the orElseThrow below cannot throw.
				if (params.printers().defaultPrinter().isPresent()) {
					SystemPrinter<SystemPrinter.HtmlSettings> printer = params.printers().defaultPrinter()
							.orElseThrow(IllegalStateException::new);

					PrintJob<SystemPrinter.HtmlSettings> printJob = printer.printJob();
					SystemPrinter.HtmlSettings printSettings = printJob.settings();

					// Settings are applied before tell.proceed hands the job to the printer, so
					// the job prints with them.
					printSettings
							// Set portrait orientation
							.orientation(Orientation.PORTRAIT)
							// Print single-sided pages
							.duplexMode(DuplexMode.SIMPLEX)
							// Do not print header and footer around the page
							.disablePrintingHeaderFooter()
							// Set the number of copies to 1
							.copies(1)
							// Set the paper size
							.paperSize(PaperSize.NA_LETTER)
							// Apply the settings
							.apply();

					// A new scheduler per job, shared by the completion listener and the timeout
					// task; whichever runs first calls shutdownNow, which on completion drops the
					// pending timeout.
					ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
					printJob.on(PrintCompleted.class, event -> {
						scheduler.shutdownNow();
						// Looks for PRINT_TIMEOUT anywhere in the service state, so a timeout from
						// an earlier job also suppresses this job's report.
						if (ScoreReportServiceImpl.getInstance().getScoreReportsState()
								.containsValue(ScoreReportEventType.PRINT_TIMEOUT)) {
							LOG.warn(
									"This or a previous print job timed out and is already busy shutting down this jxbrowser instance,"
											+ " considering this print job as timed out. actualPrintSuccessStatus={}",
									event.isSuccess());
						} else {
							ScoreReportEventType srEvent = (event.isSuccess()) ? ScoreReportEventType.REPORT_PRINTED : ScoreReportEventType.PRINTER_ERROR;
							LOG.info("Print details: printerName={}, printJobSuccessful={}, scoreReportEvent={}", printer.printerName(), event.isSuccess(), srEvent);
							// The report is made on the common pool rather than on the thread
							// delivering the print event.
							CompletableFuture.runAsync(() -> ScoreReportServiceImpl.getInstance().processScoreReportEvent(browser.url(), srEvent));
						}
					});
					
					// Both the listener and the timeout are set up before proceed, so a fast
					// completion cannot be missed.
					scheduler.schedule(() -> {
						LOG.warn("Print job failed to complete within a reasonable time, considering it as an error.");
						ScoreReportServiceImpl.getInstance().processScoreReportEvent(browser.url(), ScoreReportEventType.PRINT_TIMEOUT);
						scheduler.shutdownNow();
					}, 3, TimeUnit.MINUTES);
					
					tell.proceed(printer);

				} else {
					LOG.info("No printer found for printing.");
					// Without a default printer the failure is reported to the score report
					// service and the print request is cancelled.
					ScoreReportServiceImpl.getInstance().processScoreReportEvent(browser.url(), ScoreReportEventType.PRINTER_ERROR);
					tell.cancel();
				}
			});
		} catch (Exception e) {
			LOG.error("Unable to process the printing job.", e);
		}
	}

}
