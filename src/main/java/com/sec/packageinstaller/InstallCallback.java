/*
 * Lets a caller learn that an install finished; PackageInstaller holds the outcome.
 */
package com.sec.packageinstaller;

public interface InstallCallback {
	public void onInstalled();
}
