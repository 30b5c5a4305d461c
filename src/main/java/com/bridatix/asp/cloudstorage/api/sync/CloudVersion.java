package com.bridatix.asp.cloudstorage.api.sync;

/**
 * Independent of CloudStorageSync.CLOUD_INTERFACE_VERSION, which is the value the plugin loader
 * compares.
 */
public class CloudVersion {
    //Update this number every time an aspect of the API changes.
    public static final int CLOUD_VERSION = 35754;
}
