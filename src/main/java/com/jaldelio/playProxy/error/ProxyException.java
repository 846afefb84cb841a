/*
 * Checked exception that carries an int code with its message; the no-argument form leaves the
 * code at 0.
 */
package com.jaldelio.playProxy.error;

public final class ProxyException extends Exception {
    private static final long serialVersionUID = 1L;
    private int code;

    public ProxyException() {
    }

    public ProxyException(int code, String message) {
        super(message);
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
