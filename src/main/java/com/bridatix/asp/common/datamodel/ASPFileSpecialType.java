/*
 * Matching goes by constant name, so renaming a constant changes which JSON special value it
 * matches.
 */
package com.bridatix.asp.common.datamodel;

/**
 * Special directories of a listing. The names are the strings carried in the "special" field of
 * the file-browsing JSON.
 */
public enum ASPFileSpecialType {
	INTERNAL_STORAGE,
	EXTERNAL_STORAGE,
	HOMESYNC_SHARED,
	HOMESYNC_PERSONAL,
	HOMESYNC_PRIVATE
}
