/* Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: thrown by DbUtils. */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(String msg) {
		super(msg);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
