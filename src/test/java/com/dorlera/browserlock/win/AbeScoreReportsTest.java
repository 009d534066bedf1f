package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.exam.securerenderingengine.ABEInternal;
import com.dorlera.exam.securerenderingengine.SREBrowser;
import com.dorlera.exam.securerenderingengine.SREBrowserType;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ABE driver's score reports through ScoreReportServiceImpl and the listener: receiving the URLs opens the first
 * report's window, each report's end opens the next, and when all are done the licensed session ends with 0.
 */
class AbeScoreReportsTest {

    private static SREBrowser awaitReport(String url) throws InterruptedException {
        // The browser list is copied before streaming because windows are added to it while the
        // reports open.
        AppLaunch.await(() -> List.copyOf(SREBrowser.getBROWSERS()).stream().anyMatch(browser -> isReport(browser, url)), "the window of " + url);
        return ExamSession.built(List.copyOf(SREBrowser.getBROWSERS()).stream().filter(browser -> isReport(browser, url))
                .findFirst().orElseThrow());
    }

    private static boolean isReport(SREBrowser browser, String url) {
        // A report window only counts once its JxBrowser exists and has loaded the expected URL.
        return browser.getSreBrowserType() == SREBrowserType.ABE_SCORE_REPORT && browser.getJxBrowser() != null
                && url.equals(browser.getJxBrowser().url());
    }

    @Test
    void receivedReportsArePrintedInTurnAndTheLastEndsWith0(@TempDir Path dir) throws Exception {
        // Set before the start, so the session runs as licensed and the last report ends it with
        // 0.
        System.setProperty("app.allowLicense", "true");
        WinBrowserLockConfig config = ExamSession.config(dir);
        SREBrowser main = ExamSession.start(config);
        String first = "https://exam.delivery.example/abe/report1";
        String second = "https://exam.delivery.example/abe/report2";

        ExamSession.<ABEInternal>page(main, "ABEInternal").setScoreReportUrls(List.of(first, second));

        // What each report page's script calls when it holds no report.
        ExamSession.<ABEInternal>page(awaitReport(first), "ABEInternal").noScoreReport(first);
        // The second window opens only after the first report has ended.
        ExamSession.<ABEInternal>page(awaitReport(second), "ABEInternal").noScoreReport(second);
        // The exit file holds the code alone.
        assertEquals("{\"exitCode\":\"0\"}", AppLaunch.exitFile(config));
        assertEquals(0, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
    }
}
