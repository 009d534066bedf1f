// Stand-in for the commercial renderer's ObjectClosedException: thrown when a closed browser or engine is used.
package com.teamdev.jxbrowser;

public class ObjectClosedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ObjectClosedException(String message) {
        super(message);
    }
}
