/*
 * Lazily created singleton that queues printable score report URLs and prints them one at a time.
 * URLs arrive in a batch, are stored in arrival order with a null state, and each is announced to
 * the notifier. The first URL still without a state is then sent to the launcher to print. Each
 * later event gives its URL a state, which takes it out of the queue, and starts printing the next
 * one, except PRINT_TIMEOUT, which stops the chain. The map is a synchronized map so it can be
 * reached from more than one thread.
 */
package com.dorlera.exam.securerenderingengine.scorereports;

import com.dorlera.exam.securerenderingengine.DriverType;
import com.dorlera.exam.securerenderingengine.SecureRenderingEngineLauncher;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScoreReportServiceImpl implements ScoreReportService {

    private static final Logger LOG = LoggerFactory.getLogger(ScoreReportServiceImpl.class);
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile ScoreReportService instance;

    /**
     * <p>Keeps track of the received score report URLs and their events, retaining the order in which the URLs
     * were received.</p>
     * <p>The key is the score report URL and the value is null until an event is fired for it.
     */
    private final Map<String, ScoreReportEventType> scoreReportUrlsToState = Collections.synchronizedMap(new LinkedHashMap<>());


    private ScoreReportServiceImpl() {
    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both saw null from each creating one.
     */
    public static ScoreReportService getInstance() {
        if (instance == null) {
            synchronized (ScoreReportServiceImpl.class) {
                if (instance == null) {
                    instance = new ScoreReportServiceImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void onReceiveScoreReportUrls(List<String> scoreReportUrls) {
        LOG.info("Received score report URLs from driver. urls=\"{}\"", scoreReportUrls);

        // register each score report URL with a null state
        for (String scoreReportUrl : scoreReportUrls) {
            // A URL already present keeps its place in the LinkedHashMap but has its state reset
            // to null, so it is queued to print again.
            scoreReportUrlsToState.put(scoreReportUrl, null);
            SecureRenderingEngineImpl.getNotifier().onScoreReportEvent(new ScoreReportEvent(scoreReportUrl, ScoreReportEventType.PRINTABLE_SCORE_REPORT_URL_RECEIVED));
        }
        // Prints whichever URL is first without a state, which may be one from an earlier batch;
        // with an empty list and no pending URL nothing is printed.
        printNextScoreReport();
    }

    @Override
    public void processScoreReportEvent(@Nullable String scoreReportUrl, @NotNull ScoreReportEventType event) {
        LOG.info("Received score report event. scoreReportUrl=\"{}\", eventType=\"{}\"", scoreReportUrl, event);

        // Only the ABE driver tracks per-URL state; other drivers just forward the event with a
        // null URL and never advance the queue.
        if (DriverType.ABE.equals(SecureRenderingEngineImpl.getDriverType())) {
            // Any non-null state removes this URL from the pending set; a URL never received is
            // added as a new entry rather than rejected.
            scoreReportUrlsToState.put(scoreReportUrl, event);
            SecureRenderingEngineImpl.getNotifier().onScoreReportEvent(new ScoreReportEvent(scoreReportUrl, event));

            // After a timeout this method starts no more printing, though a later
            // onReceiveScoreReportUrls call still calls printNextScoreReport.
            if (event.equals(ScoreReportEventType.PRINT_TIMEOUT)) {
                LOG.info("Score report timeout detected, if this exam has multiple score reports we will not be " +
                        "attempting to print any further score reports.");
            } else {
                printNextScoreReport();
            }
        }
        else {
            SecureRenderingEngineImpl.getNotifier().onScoreReportEvent(new ScoreReportEvent(null, event));
        }

    }

    @Override
    public Map<String, ScoreReportEventType> getScoreReportsState() {
        // A read-only live view rather than a copy, so it reflects later state changes.
        return Collections.unmodifiableMap(scoreReportUrlsToState);
    }

    private void printNextScoreReport() {
        String scoreReportUrl = getCurrentScoreReportUrl();

        if (scoreReportUrl != null) {
            LOG.info("Opening new window to print score report. url=\"{}\"", scoreReportUrl);
            SecureRenderingEngineLauncher.getInstance().printScoreReport(scoreReportUrl, false);
        }
    }

    /**
     * Returns the earliest-received URL whose state is still null, or null when every URL has a
     * state; with {a: REPORT_PRINTED, b: null, c: null} it returns b.
     */
    private String getCurrentScoreReportUrl() {
        // The synchronized map's views are read under its lock.
        synchronized (scoreReportUrlsToState) {
            return scoreReportUrlsToState.keySet()
                    .stream()
                    .filter(url -> scoreReportUrlsToState.get(url) == null)
                    .findFirst()
                    .orElse(null);
        }
    }

}
