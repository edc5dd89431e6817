/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the emulated phone
 * has no vibra motor, which the API reports with IllegalStateException.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra(int frequency, long duration)
	{
		throw new IllegalStateException("no vibra");
	}
}
