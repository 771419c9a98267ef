package com.draradex.locationengine.lib.core;

// Settings for playing back recorded sensor data instead of live sensors
public final class MockSensorSettings 
{
	/**
	 * All fields are static and mutable, so a change applies to every reader in the process.
	 */
	public static boolean useMockData = false;
	public static long  sampleDelayMs = 3000;
	public static long  sampleIntervalMs = 3000;
	public static String mockDataPath = "/mockSensorData/choreographed/tester002_LG_Nexus_5_Black.json";
	public static long  mockStartOffsetMs=0;
	public static double playbackSpeed=1.0;
}
