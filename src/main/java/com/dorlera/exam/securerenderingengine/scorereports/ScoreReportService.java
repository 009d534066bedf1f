package com.dorlera.exam.securerenderingengine.scorereports;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks printable score reports and advances printing one report at a time as events arrive.
 */
public interface ScoreReportService {

    /**
     * Notifies ScoreReportService that ABE sent a list of printable score reports to print.
     *
     * ScoreReportService will not print the next score report until the first score report
     * has been printed successfully or has errored.
     *
     * @param scoreReportUrls URLs of the printable score reports
     */
    void onReceiveScoreReportUrls(List<String> scoreReportUrls);

    /**
     * @param scoreReportUrl Url of the score report to print that was passed
     *                       in the onReceiveScoreReportUrls call.
     * @param ev             Event to processing.
     */
    void processScoreReportEvent(@Nullable String scoreReportUrl, @NotNull ScoreReportEventType ev);

    /**
     * @return Unmodifiable map of score report URLs to enum indicating the
     * current state of it.
     */
    Map<String, ScoreReportEventType> getScoreReportsState();
}
