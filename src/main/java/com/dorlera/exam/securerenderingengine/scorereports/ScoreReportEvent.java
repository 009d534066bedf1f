/*
 * Immutable pairing of a score report URL with the kind of event that happened to it, handed to
 * listeners through the notifier. The URL may be null, as when ScoreReportServiceImpl reports
 * events for a driver other than ABE.
 */
package com.dorlera.exam.securerenderingengine.scorereports;

import org.jetbrains.annotations.Nullable;

public class ScoreReportEvent {
    private final String url;
    private final ScoreReportEventType eventType;

    public ScoreReportEvent(String url, ScoreReportEventType eventType) {
        this.url = url;
        this.eventType = eventType;
    }

    /**
     * Null when the event was raised outside the ABE driver path, where no URL is tracked.
     */
    @Nullable
    public String getUrl() {
        return url;
    }

    public ScoreReportEventType getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        return "ScoreReportEvent{" +
                "url='" + url + '\'' +
                ", eventType=" + eventType +
                '}';
    }
}
