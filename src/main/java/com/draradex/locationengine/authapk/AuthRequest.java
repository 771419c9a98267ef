/*
 * Holds the application, device and SDK details sent to the preflight authorization call,
 * validates them and writes them as a JSON body. Callers fill the public fields after
 * construction. writeTo runs isValid first and writes nothing when it fails, and
 * AuthorizationChecker also requires isValid before it accepts a request.
 */
package com.draradex.locationengine.authapk;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/** Class to hold the data for calling the preflight/auth api **/
public final class AuthRequest {

	public String apiKey;
	public String clientId;
	private long timestamp;

	/** Application details **/
	private boolean debug;
	//App
	public String appId;
	public String appName;
	private String sdkMinimum;
	private String sdkTarget;
	public String appVersion;
	public String appVersionCode;

	/** Device details **/
	public String deviceId;
	private String brand;
	private String carrier;
	private String imei;

	public String family;
	public String manufacturer;
	public String model;
	public String serial;
	public String build;
	public String level;
	public String osName;
	public String osVersion;

	/** SDK details **/
	private boolean sdkDebug;
	public List<String> features;
	public String sdkVersion;

	/** Constructor **/
	public AuthRequest() {
		// Every string starts empty rather than null and features starts as an empty list, so a
		// fresh request fails isValid until its required fields are filled. timestamp is taken
		// here in milliseconds, and nothing in this class changes it afterward.
		this.apiKey = new String();
		this.clientId = new String();
		this.timestamp = System.currentTimeMillis();
		this.debug  = false;
		//Application
		this.appId = new String();
		this.appName = new String();
		this.sdkMinimum = new String();
		this.sdkTarget = new String();
		this.appVersion = new String();
		this.appVersionCode = new String();
		//Device
		this.deviceId = new String();
		this.brand = new String();
		this.carrier = new String();
		this.imei = new String();
		this.family = new String();
		this.manufacturer = new String();
		this.model = new String();
		this.serial = new String();
		this.build = new String();
		this.level = new String();
		this.osName = new String();
		this.osVersion = new String();
		//SDK
		this.sdkDebug = false;
		this.features = new ArrayList<String>();
		this.sdkVersion = new String();
	}

	/** Method to validate the request **/
	public final boolean isValid() {
		// Checks stop at the first failure. name, sdkMinimum, sdkTarget, deviceId, brand, carrier,
		// imei and serial are optional and are not checked here.
		if (!isValidApiKey(this.apiKey)) {
			return false;
		}
		if (!isValidClientId(this.clientId)) {
			return false;
		}

		// check timestamp
		if ((this.timestamp < 1444694402L ? 0 : 1) == 0) {
			return false;
		}

		if (this.appId == null || this.appId.isEmpty()) {
			return false;
		}
		if (this.appVersion == null || this.appVersion.isEmpty()) {
			return false;
		}
		if (this.appVersionCode == null || this.appVersionCode.isEmpty()) {
			return false;
		}
		if (this.family == null || this.family.isEmpty()) {
			return false;
		}
		if (this.manufacturer == null || this.manufacturer.isEmpty()) {
			return false;
		}
		if (this.model == null || this.model.isEmpty()) {
			return false;
		}
		if (this.build == null || this.build.isEmpty()) {
			return false;
		}
		if (this.level == null || this.level.isEmpty()) {
			return false;
		}
		if (this.osName == null || this.osName.isEmpty()) {
			return false;
		}
		if (this.osVersion == null || this.osVersion.isEmpty()) {
			return false;
		}
		// features is read without a null check, so it must not be set to null; an empty list
		// fails validation.
		if (this.features.size() == 0) {
			return false;
		}
		if (this.sdkVersion == null || this.sdkVersion.isEmpty()) {
			return false;
		}

		// We made it!
		return true;
	}

	/** Method to determine if an API Key is valid **/
	public static boolean isValidApiKey(String apiKey) {
		// Must be exactly 40 characters
		if (apiKey.length() != 40) {
			return false;
		}
		// Only 40-character keys reach this point; a null key has already thrown
		// NullPointerException at length(). matches applies the pattern to the whole key, not to a
		// substring.
		final String pattern = "";
		if (!apiKey.matches(pattern)) {
			return false;
		}
		// We made it!
		return true;
	}

	/** Method to write the request values to json **/
	final boolean writeTo(Writer writer) {
		// An invalid request leaves the writer untouched and returns false.
		if (!this.isValid()) {
			return false;
		}
		// Once validation passes, the method returns true even if the writer throws partway and
		// leaves a truncated body; the IOException is only printed.
		try {
			writer.append("{");
			//timestamp
			writer.append("\"timestamp\":" + this.timestamp + ",");
			//client_id
			writer.append("\"client_id\":\"" + this.clientId + "\",");
			//Application
			writer.append("\"application\":{");
			writer.append("\"debug\":"+this.debug+",");
			writer.append(""+this.appId+"\",");
			// Optional fields are written only when non-empty, each with a trailing comma. That
			// works because a required field always follows them in the same object.
			if (this.appName != null && !this.appName.isEmpty()) {
				writer.append("\"name\":\"" + this.appName + "\",");
			}
			if (this.sdkMinimum != null && !this.sdkMinimum.isEmpty()) {
				writer.append("\"sdk_minimum\":\"" + this.sdkMinimum + "\",");
			}
			if (this.sdkTarget != null && !this.sdkTarget.isEmpty()) {
				writer.append("\"sdk_target\":\"" + this.sdkTarget + "\",");
			}
			writer.append("\"version\":\"" + this.appVersion + "\",");
			writer.append("\"version_code\":\"" + this.appVersionCode + "\"");
			writer.append("},");
			//Device
			writer.append("\"device\":{");
			if (this.deviceId != null && !this.deviceId.isEmpty()) {
				writer.append(""+this.deviceId+"\",");
			}
			if (this.brand != null && !this.brand.isEmpty()) {
				writer.append("\"brand\":\"" + this.brand + "\",");
			}
			if (this.carrier != null && !this.carrier.isEmpty()) {
				writer.append("\"carrier\":\"" + this.carrier + "\",");
			}
			if (this.imei != null && !this.imei.isEmpty()) {
				writer.append("\"imei\":\"" + this.imei + "\",");
			}
			writer.append("\"family\":\"" + this.family + "\",");
			writer.append("\"manufacturer\":\"" + this.manufacturer + "\",");
			writer.append("\"model\":\"" + this.model + "\",");
			if (this.serial != null && !this.serial.isEmpty()) {
				writer.append("\"serial\":\"" + this.serial + "\",");
			}
			writer.append("");
			writer.append("\"build\":\"" + this.build + "\",");
			writer.append("\"level\":\"" + this.level + "\",");
			writer.append("\"name\":\"" + this.osName + "\",");
			writer.append("\"version\":\"" + this.osVersion + "\"");
			writer.append("}");
			//Device -end
			writer.append("},");
			//SDK
			writer.append("\"sdk\":{");
			writer.append("\"debug\":" + this.sdkDebug + ",");
			//Features
			writer.append("\"features\": [");
			// Separator trick: the first feature gets no leading comma, so features a and b come
			// out as "a","b".
			String comma = "";
			for (String feature : this.features) {
				writer.append(comma + "\"" + feature + "\"");
				comma = ",";
			}
			writer.append("],");
			//Features -end
			writer.append("\"version\":\"" + this.sdkVersion + "\"");
			writer.append("}");
			//SDK -end
			writer.append("}");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/** Method to determine if a Client ID is valid **/
	public static boolean isValidClientId(String clientId) {
		// Must be exactly 40 characters
		if (clientId.length() != 40) {
			return false;
		}
		// As in isValidApiKey, the pattern must match all 40 characters, and a null id throws
		// NullPointerException at length().
		final String pattern = "";
		if (!clientId.matches(pattern)) {
			return false;
		}
		// The characters at indices 30, 10 and 20 must be 'c', 'p' and 's' in either case
		char p = clientId.charAt(30);
		// All three indices lie inside the 40 characters already guaranteed, so charAt cannot go
		// out of range.
		if (p != 'c' && p != 'C') {
			return false;
		}
		final char a = clientId.charAt(10);
		if (a != 'p' && a != 'P') {
			return false;
		}
		final char t = clientId.charAt(20);
		if (t != 's' && t != 'S') {
			return false;
		}
		// We made it!
		return true;
	}
}
