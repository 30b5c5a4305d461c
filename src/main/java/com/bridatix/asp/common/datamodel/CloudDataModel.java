package com.bridatix.asp.common.datamodel;

/**
 * The data model a cloud storage plug-in reports device changes to.
 */
public interface CloudDataModel {
	/**
	 * Saves the changed state of cloudDevice.
	 */
	void updateDevice(CloudDevice cloudDevice);
}
