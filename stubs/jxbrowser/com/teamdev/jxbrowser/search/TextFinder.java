// Stand-in for the commercial renderer's TextFinder: counts matches in the document text and steps through them.
package com.teamdev.jxbrowser.search;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A repeated find of the same text moves the selection to the next match (or the previous one
 * when searching backward), wrapping around; a new text starts again at the first match.
 */
public final class TextFinder {

    private final Supplier<String> documentText;
    private String lastText;
    private boolean lastMatchCase;
    private int selected;

    /** documentText gives the current document's text each time a search runs. */
    public TextFinder(Supplier<String> documentText) {
        this.documentText = documentText;
    }

    public synchronized void find(String text, FindOptions options, Consumer<FindResult> callback) {
        int count = count(documentText.get(), text, options.matchCase());
        boolean repeated = text.equals(lastText) && options.matchCase() == lastMatchCase && selected > 0;
        if (count == 0) {
            selected = 0;
        } else if (!repeated) {
            selected = options.searchBackward() ? count : 1;
        } else if (options.searchBackward()) {
            selected = selected <= 1 ? count : selected - 1;
        } else {
            selected = selected >= count ? 1 : selected + 1;
        }
        lastText = text;
        lastMatchCase = options.matchCase();
        callback.accept(new FindResult(count, selected));
    }

    public synchronized void stopFindingAndClearSelection() {
        lastText = null;
        selected = 0;
    }

    private static int count(String document, String text, boolean matchCase) {
        if (document == null || text == null || text.isEmpty()) {
            return 0;
        }
        String haystack = matchCase ? document : document.toLowerCase(Locale.ROOT);
        String needle = matchCase ? text : text.toLowerCase(Locale.ROOT);
        int count = 0;
        for (int at = haystack.indexOf(needle); at >= 0; at = haystack.indexOf(needle, at + needle.length())) {
            count++;
        }
        return count;
    }
}
