/*
 * Read-only attributes that an ASPFileBrowser hands out for each entry of the current directory.
 */
package com.bridatix.asp.common.datamodel;

/**
 * One entry (file or directory) of a file browser listing, local or remote.
 */
public interface ASPFile {
	String getName();

	boolean isDirectory();

	long length();

	long lastModified();

	boolean isSecure();

	boolean isPersonal();

	/**
	 * The name of an ASPFileSpecialType constant, or null for an ordinary entry.
	 */
	String getSpecialDirectoryType();
}
