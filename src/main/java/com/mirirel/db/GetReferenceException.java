/*
 * A deprecated DatabaseException subtype, created with or without a message, and never with a
 * cause.
 */
package com.mirirel.db;

@Deprecated
public class GetReferenceException extends DatabaseException {

	private static final long serialVersionUID = -8342791630531466563L;

	public GetReferenceException() {
		super();
	}

	public GetReferenceException(String m) {
		super(m);
	}

}
