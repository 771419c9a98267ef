/*
 * Unchecked exception that wraps parse and cache-read failures.
 */
package com.draradex.geom;

public final class GeomException extends RuntimeException {
	public GeomException() {
	}

	public GeomException(final String message) {
		super(message);
	}

	public GeomException(final Throwable cause) {
		super(cause);
	}
}
