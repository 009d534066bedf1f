// Stand-in for the commercial renderer's text search result: how many matches there are and which one is selected (1-based, 0 for none).
package com.teamdev.jxbrowser.search;

public record FindResult(int numberOfMatches, int selectedMatch) {
}
