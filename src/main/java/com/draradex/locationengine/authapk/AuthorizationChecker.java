/*
 * Decides whether the app is authorized by combining a cached AuthStateFile with background calls
 * to the preflight endpoint. initialize must succeed first: it validates the AuthRequest and
 * loads, or resets, the state file kept at the baseUrl path. checkAuthorized answers from the
 * cached state. Unless that state is a current authorization, it starts run on a new thread, which
 * posts the request, maps the HTTP status to a new state and saves it for later calls. The
 * inFlight flag stops checkAuthorized from starting a second request while one is running.
 */
package com.draradex.locationengine.authapk;

import com.draradex.locationengine.authapk.AuthStateFile.AuthState;

import java.io.DataOutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public final class AuthorizationChecker implements Runnable {
	protected AuthRequest request;
	private String baseUrl;
	protected boolean initialized;
	protected AuthStateFile state;
	private URL url;
	private boolean async;
	private AtomicBoolean inFlight;
	private static String host = "usage.api.vendor.example";
	private static String path = "/prod/v1/preflight";
	private static String preflightUrl = "https://" + host + path;

	/** Suffix appended to the baseUrl. **/
	private static String pathSuffix = "";

	public AuthorizationChecker(String baseUrl) {
		this.initialized = false;
		this.state = new AuthStateFile();
		this.request = null;
		this.baseUrl = baseUrl;
		// baseUrl is the state file path passed to load and save. It is made to end in a slash
		// before the suffix is added, so "/data/auth" first becomes "/data/auth/".
		if (this.baseUrl.lastIndexOf("/") != this.baseUrl.length() - 1) {
			this.baseUrl += "/";
		}
		this.baseUrl += pathSuffix;
		this.url = null;
		this.async = false;
		this.inFlight = new AtomicBoolean(false);
	}

	// Validates the request, then loads the stored state or resets it when it does not match
	public final boolean initialize(AuthRequest request) {
		// After one request has been accepted, later calls return true and ignore the new request.
		if (this.initialized) {
			return true;
		}
		boolean clear = false;
		if (!request.isValid()) {
			return false;
		}
		this.request = request;
		// The key must be set before load because the file is decoded with it; a successful load
		// then overwrites apiKey and clientId with the stored values.
		this.state.apiKey = this.request.apiKey;
		if (!this.state.load(this.baseUrl)) {
			clear = true;
		} else {
			if (!this.request.apiKey.equals(this.state.apiKey)) {
				clear = true;
			} else if (!this.request.clientId.equals(this.state.clientId)) {
				clear = true;
			}
		}
		// An unreadable file, or one stored for a different key or client id, is replaced with
		// UNKNOWN and the fixed fallback expiry. The save result is ignored, so initialize
		// succeeds even if the file cannot be written.
		if (clear) {
			this.state.state = AuthStateFile.AuthState.UNKNOWN;
			this.state.expiresAt = 1444694402L;
			this.state.clientId = this.request.clientId;
			this.state.apiKey = this.request.apiKey;
			this.state.save(this.baseUrl);
		}
		this.initialized = true;
		return true;
	}

	public final boolean checkAuthorized(boolean async) {
		if (!this.initialized) {
			return false;
		}
		final AuthState authState = this.state.state;
		// The synchronous path never contacts the server: only a stored NOT_AUTHORIZED gives
		// false, so UNKNOWN and expired states still pass.
		if (!async) {
			if (AuthStateFile.AuthState.NOT_AUTHORIZED == authState) {
				return false;
			}
			return true;
		}
		final long expiresAt = this.state.expiresAt;
		final long timeNow = (new Date()).getTime() / 1000L;
		if (AuthStateFile.AuthState.AUTHORIZED == authState && expiresAt > timeNow) {
			return true;
		}
		// The verdict is fixed before any request starts, so the server's answer only affects
		// later calls. An expired AUTHORIZED state is saved as UNKNOWN and still returns true.
		boolean verdict = true;
		if (AuthStateFile.AuthState.NOT_AUTHORIZED == authState) {
			verdict = false;
		} else {
			this.state.state = AuthStateFile.AuthState.UNKNOWN;
			this.state.save(this.baseUrl);
		}
		// getAndSet claims the flag atomically, and run clears it on every exit path.
		if (this.initialized && !this.inFlight.getAndSet(true)) {
			// The field async, not the parameter, decides whether this call blocks in join until
			// the request finishes.
			if (this.async) {
				final Thread thread = new Thread(this);
				thread.start();
				try {
					thread.join();
				} catch (InterruptedException e) {
				}
			} else {
				final Thread thread = new Thread(this);
				thread.start();
			}
		}
		return verdict;
	}

	@Override
	public final void run() {
		if (!this.initialized) {
			this.inFlight.set(false);
			return;
		}
		HttpsURLConnection urlConnection = null;
		try {
			if (this.url == null) {
				final String fullPreflightUrl = preflightUrl + "?client_id="
						+ this.request.clientId;
				this.url = new URL(fullPreflightUrl);
			}

			urlConnection = (HttpsURLConnection) this.url.openConnection();
			if (urlConnection == null) {
				throw new NullPointerException("URL.openConnection() returned null");
			}
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Connection", "close");
			urlConnection.setRequestProperty("x-api-key", this.request.apiKey);
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(60000);
			urlConnection.setReadTimeout(60000);
			final StringWriter stringWriter = new StringWriter();
			this.request.writeTo(stringWriter);
			final byte[] postBytes = stringWriter.toString().getBytes("UTF-8");
			urlConnection.setRequestProperty("Content-Length", Integer.toString(postBytes.length));
			final DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
			out.write(postBytes);
			out.flush();
			out.close();

			final int resp = urlConnection.getResponseCode();
			// 204 means authorized until the Expires header, and 403 means refused. Every other
			// status, including 400, 404 and 415, leaves the state UNKNOWN.
			switch (resp) {
				case HttpsURLConnection.HTTP_NO_CONTENT:
					this.state.state = AuthState.AUTHORIZED;
					final String expires = urlConnection.getHeaderField("Expires");
					this.state.expiresAt = parseExpires(expires);
					break;
				case HttpsURLConnection.HTTP_BAD_REQUEST:
				case HttpsURLConnection.HTTP_UNSUPPORTED_TYPE: // " Unsupported Media Type"
				case HttpsURLConnection.HTTP_NOT_FOUND:
					this.state.state = AuthState.UNKNOWN;
					break;
				case HttpsURLConnection.HTTP_FORBIDDEN:
					this.state.state = AuthState.NOT_AUTHORIZED;
					break;
				default:
					this.state.state = AuthState.UNKNOWN;
					break;
			}
			this.state.save(this.baseUrl);

		} catch (Exception e) {
			// On any failure the exception is only printed, and the state file is not rewritten in
			// this run.
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			this.inFlight.set(false);
		}
	}

	private static long parseExpires(String expires) {
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"EEE, dd MMM yyyy hh:mm:ss z", Locale.US);
		try {
			final Date date = simpleDateFormat.parse(expires);
			// Whole seconds, matching expiresAt; 90,500 ms becomes 90.
			return date.getTime() / 1000L;
		} catch (ParseException e) {
			// An unparseable header falls back to the same constant that initialize stores on
			// reset.
			return 1444694402L;
		}
	}
}
