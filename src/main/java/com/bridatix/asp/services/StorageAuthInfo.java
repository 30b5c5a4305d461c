/*
 * Mutable holder for cloud storage credentials: access token and secret, expiry and account id. It
 * is exposed through StorageAuthenticationInfo and filled by its setters. Every field stays null
 * until set.
 */
package com.bridatix.asp.services;

import com.bridatix.asp.cloudstorage.api.sync.StorageAuthenticationInfo;

import java.util.Date;

public final class StorageAuthInfo implements StorageAuthenticationInfo {
	
	private String accessToken;
	private String accessTokenSecret;
	private Date expiry;
	/**
	 * Set through setSecondaryId; no getter for it appears in this class.
	 */
	private String secondaryId;
	private String accountID;

	@Override
	public final String getAccessToken() {
		return accessToken;
	}
	
	public final void setAccessToken(final String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public final String getAccessTokenSecret() {
		return accessTokenSecret;
	}
	
	public final void setAccessTokenSecret(final String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}

	@Override
	public final Date getExpiry() {
		return expiry;
	}

	/**
	 * The Date reference is stored as given, so getExpiry returns that same object.
	 */
	public final void setExpiry(final Date expiry) {
		this.expiry = expiry;
	}

	public final void setSecondaryId(final String secondaryId) {
		this.secondaryId = secondaryId;
	}

	@Override
	public final String getAccountID() {
		return accountID;
	}
	
	public final void setAccountID(final String accountID) {
		this.accountID = accountID;
	}

}
