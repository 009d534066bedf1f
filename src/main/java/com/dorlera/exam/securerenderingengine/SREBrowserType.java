/*
 * Each browser type carries the page script that handles its score report, and getScoreReportJs
 * fills in the current URL where the script has placeholders.
 */
package com.dorlera.exam.securerenderingengine;

public enum SREBrowserType {
    /**
     * Empty script, so standard browsers run nothing.
     */
    STANDARD(""),
    /**
     * Prints only in a window named "scoreReport" that has a registration ID or the Score Report
     * meta tag. Otherwise, in that window, it calls client.onNoScoreReport after 61000 ms when no
     * registration ID was found.
     */
    SCORE_REPORT("const metas = document.getElementsByTagName('meta');" +
            "let hasScoreReportMeta = false;" +
            "for (var i = 0; i < metas.length; i++) {" +
            "   if (metas[i].getAttribute('name') == 'vue:tag' && metas[i].getAttribute('content') == 'Score Report') {" +
            "       hasScoreReportMeta = true;" +
            "       break;" +
            "   }" +
            "}" +
            "const hasRegId = typeof(result) !== 'undefined'" +
            "   && typeof(result.registration) !== 'undefined'" +
            "   && typeof(result.registration.ID) !== 'undefined';" +
            "const isScoreReportWindow = name === 'scoreReport';" +
            "if ((hasRegId || hasScoreReportMeta) && isScoreReportWindow) {" +
            "    client.nativePrint();" +
            "} else if (isScoreReportWindow) {" +
            "    window.setTimeout(function() {" +
            "       if (!hasRegId && isScoreReportWindow) {" +
            "           client.onNoScoreReport();" +
            "       }" +
            "   }, 61000);" +
            "}"),
    /**
     * Ignores the window name. Without an ID or the meta tag, it calls scoreReportWindowClosed at
     * once when abe.noScoreReport is defined, and calls noScoreReport after 61000 ms; both receive
     * the current URL.
     */
    ABE_SCORE_REPORT("const metas = document.getElementsByTagName('meta');" +
            "let hasScoreReportMeta = false;" +
            "for (var i = 0; i < metas.length; i++) {" +
            "   if (metas[i].getAttribute('name') == 'vue:tag' && metas[i].getAttribute('content') == 'Score Report') {" +
            "       hasScoreReportMeta = true;" +
            "       break;" +
            "   }" +
            "}" +
            "const hasRegId = typeof(result) !== 'undefined'" +
            "   && typeof(result.registration) !== 'undefined'" +
            "   && typeof(result.registration.ID) !== 'undefined';" +
            "if (hasRegId || hasScoreReportMeta) {" +
            "   client.nativePrint();" +
            "} else {" +
            "   if (typeof(abe) !== 'undefined' && typeof(abe.noScoreReport) !== 'undefined') {" +
            "       ABEInternal.scoreReportWindowClosed(\"%s\");" +
            "   }" +
            "   window.setTimeout(function() {" +
            "       if (!hasRegId) {" +
            "           ABEInternal.noScoreReport(\"%s\");" +
            "       }" +
            "   }, 61000);" +
            "}");

    /**
     * May contain %s placeholders filled by getScoreReportJs.
     */
    private final String scoreReportJs;

    SREBrowserType(String scoreReportJs) {
        this.scoreReportJs = scoreReportJs;
    }

    /**
     * Both placeholders get the same URL. For example, "page.html" yields
     * ABEInternal.noScoreReport("page.html"). Scripts without placeholders come back unchanged,
     * because format ignores extra arguments.
     */
    public String getScoreReportJs(String currentUrl) {
        return String.format(scoreReportJs, currentUrl, currentUrl);
    }
}
