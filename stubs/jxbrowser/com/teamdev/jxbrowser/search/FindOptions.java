// Stand-in for the commercial renderer's FindOptions of a text search.
package com.teamdev.jxbrowser.search;

public final class FindOptions {

    private final boolean matchCase;
    private final boolean searchBackward;

    private FindOptions(boolean matchCase, boolean searchBackward) {
        this.matchCase = matchCase;
        this.searchBackward = searchBackward;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    boolean matchCase() {
        return matchCase;
    }

    boolean searchBackward() {
        return searchBackward;
    }

    public static final class Builder {

        private boolean matchCase;
        private boolean searchBackward;

        private Builder() {
        }

        public Builder matchCase(boolean matchCase) {
            this.matchCase = matchCase;
            return this;
        }

        public Builder searchBackward(boolean searchBackward) {
            this.searchBackward = searchBackward;
            return this;
        }

        public FindOptions build() {
            return new FindOptions(matchCase, searchBackward);
        }
    }
}
