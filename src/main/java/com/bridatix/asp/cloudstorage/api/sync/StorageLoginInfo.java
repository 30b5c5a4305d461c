/*
 * Read-only state of one provider login: identity fields, quota strings, and an OAuth URL or a
 * failure reason.
 */
package com.bridatix.asp.cloudstorage.api.sync;

/**
 * What the storage gateway answers to a login or an OAuth URL request (StorageLoginState holds
 * it). Amounts are the gateway's strings, unparsed.
 */
public interface StorageLoginInfo {

	public String getLoginPeopleID();

	public String getDisplayName();

	public String getLoginUserName();

	public String getTotalAmount();

	public String getUsed();

	public String getUploadLimit();

	public String getOAuthURL();

	public boolean isLoggedIn();

	/**
	 * Why a login failed; null after a successful one.
	 */
	public LoginFailureType getLoginFailureReason();

	/**
	 * OTHER_ERROR covers every failure except rejected credentials.
	 */
	public enum LoginFailureType {
		BAD_USERNAME_OR_PASSWORD, OTHER_ERROR
	}
}
