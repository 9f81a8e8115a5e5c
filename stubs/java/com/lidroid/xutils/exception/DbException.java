/* Stand-in for xUtils 2 (not served by Maven Central), written from the app's callers: a failed database operation. */
package com.lidroid.xutils.exception;

public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }

    public DbException(String msg) {
        super(msg);
    }
}
