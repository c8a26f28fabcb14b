/*
 * A DatabaseException subtype, created with or without a message, and never with a cause.
 */
package com.mirirel.db;

public class DeleteFailedException extends DatabaseException {

    private static final long serialVersionUID = -6782350123551283292L;

    public DeleteFailedException() {
        super();
    }

    public DeleteFailedException(String m) {
        super(m);
    }
}
