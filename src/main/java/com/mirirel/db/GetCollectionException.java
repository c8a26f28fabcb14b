/*
 * A DatabaseException subtype, created with or without a message, and never with a cause.
 */
package com.mirirel.db;

public class GetCollectionException extends DatabaseException {

	private static final long serialVersionUID = 907091700304315997L;

	public GetCollectionException() {
		super();
	}

	public GetCollectionException(String m) {
		super(m);
	}

}
