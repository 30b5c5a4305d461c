/*
 * Read-only accessors for one stored provider token: its value, secret, expiry time and account
 * id.
 */
package com.bridatix.asp.cloudstorage.api.sync;

import java.util.Date;

/**
 * The OAuth token the storage gateway keeps for a provider account (StorageAuthInfo holds it).
 */
public interface StorageAuthenticationInfo {

	public String getAccessToken();

	public String getAccessTokenSecret();

	public Date getExpiry();

	public String getAccountID();
}
