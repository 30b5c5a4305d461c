/*
 * Shares one set of screen-state flags and counters across the process through a single instance
 * whose volatile fields callers read and write directly, with nothing guarding them.
 */
package com.bridatix.asp.datamodel;

/**
 * Process-wide state of the device screens. The fields are set and cleared directly by their users;
 * ASPApplication clears them all when the UI exits.
 */
public class DeviceStateTracker {

	/**
	 * Built when the class initializes, so getInstance needs no locking.
	 */
	private static final DeviceStateTracker instance = new DeviceStateTracker();

	public static DeviceStateTracker getInstance() {
		return instance;
	}

	public volatile boolean active;
	public volatile boolean visible;
	public volatile boolean refreshing;
	public volatile boolean loading;
	public volatile boolean syncing;
	public volatile boolean transferring;
	public volatile boolean streaming;
	public volatile boolean paused;
	public volatile boolean dirty;
	/**
	 * Set when a device list shown to the user needs to be reloaded.
	 */
	public volatile boolean refreshRequired;
	/**
	 * Starts at -1, below every valid index, until a caller stores one.
	 */
	public volatile int selectedIndex = -1;
	public volatile int count;

	private DeviceStateTracker() {
	}
}
