/*
 * STAND-IN for the marker class that a build with the cloud plug-ins preloaded on its class path
 * carries (outside code). Its presence tells PluginPreloadChecker that plug-ins such as
 * com.bridatix.cloud.folder.FolderStorageSync are loaded by class name, not downloaded.
 */
package com.bridatix.cloud.preload;

public final class PreloadMarker {
    private PreloadMarker() {
    }
}
