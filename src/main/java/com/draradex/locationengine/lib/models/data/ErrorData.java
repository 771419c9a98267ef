/*
 * Serializable error record keeping a throwable and its message for toString.
 */
package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;

public final class ErrorData implements Serializable {

    private Throwable cause;

    public String message;

    public ErrorData() {}

    /**
     * A null throwable throws NullPointerException here; message is null when the throwable has
     * none.
     */
    public ErrorData(Throwable e) {
        this.message = e.getMessage();
        this.cause = e;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ModelErrorData{");
        sb.append("errorMessage='").append(message).append('\'');
        sb.append(", throwable=").append(cause);
        sb.append('}');
        return sb.toString();
    }
}
