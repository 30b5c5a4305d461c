/*
 * Mutable record of a cloud storage login: account ids and names, storage amounts, an OAuth URL, a
 * logged-in flag and a failure reason. It is read through StorageLoginInfo and filled by setters.
 * Reference fields are null and loggedIn is false until set.
 */
package com.bridatix.asp.services;

import com.bridatix.asp.cloudstorage.api.sync.StorageLoginInfo;

public final class StorageLoginState implements StorageLoginInfo {

	private String loginPeopleId;
	private String displayName;
	private String loginUserName;
	/**
	 * Amounts are kept as strings as given; no parsing or unit conversion happens here.
	 */
	private String totalAmount;
	private String used;
	private String uploadLimit;
	private String oauthUrl;
	/**
	 * The class does not tie loggedIn to loginFailureReason; callers set each one separately.
	 */
	private boolean loggedIn;
	private LoginFailureType loginFailureReason;

	@Override
	public final String getLoginPeopleID() {
		return loginPeopleId;
	}
	
	public final void setLoginPeopleId(final String loginPeopleId) {
		this.loginPeopleId = loginPeopleId;
	}

	@Override
	public final String getDisplayName() {
		return displayName;
	}
	
	public final void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	@Override
	public final String getLoginUserName() {
		return loginUserName;
	}
	
	public final void setLoginUserName(final String loginUserName) {
		this.loginUserName = loginUserName;
	}

	@Override
	public final String getTotalAmount() {
		return totalAmount;
	}
	
	public final void setTotalAmount(final String totalAmount) {
		this.totalAmount = totalAmount;
	}

	@Override
	public final String getUsed() {
		return used;
	}
	
	public final void setUsed(final String used) {
		this.used = used;
	}

	@Override
	public final String getUploadLimit() {
		return uploadLimit;
	}
	
	public final void setUploadLimit(final String uploadLimit) {
		this.uploadLimit = uploadLimit;
	}

	@Override
	public final String getOAuthURL() {
		return oauthUrl;
	}
	
	/**
	 * Stored in oauthUrl and returned by getOAuthURL.
	 */
	public final void setOAuthURL(final String oauthUrl) {
		this.oauthUrl = oauthUrl;
	}

	@Override
	public final boolean isLoggedIn() {
		return loggedIn;
	}
	
	public final void setLoggedIn(final boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	@Override
	public final LoginFailureType getLoginFailureReason() {
		return loginFailureReason;
	}

	public final void setLoginFailureReason(final LoginFailureType loginFailureReason) {
		this.loginFailureReason = loginFailureReason;
	}

}
