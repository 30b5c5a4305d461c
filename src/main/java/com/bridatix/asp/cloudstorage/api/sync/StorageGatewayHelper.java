/*
 * Each method takes the provider's service name where one applies. It answers with one of the
 * gateway's result types: StorageLoginInfo, StorageAuthenticationInfo, a SignupResults value, a
 * boolean or a string.
 */
package com.bridatix.asp.cloudstorage.api.sync;

import java.net.ConnectException;

/**
 * The storage gateway calls a plugin makes through the app (StorageGatewayManager implements it;
 * the app hands it over with CloudStorageSync.setStorageGatewayHelper). Each throws
 * ConnectException when the gateway cannot be reached.
 */
public interface StorageGatewayHelper {

	public StorageAuthenticationInfo getToken(String serviceProviderName) throws ConnectException;

	/**
	 * Returns the gateway's boolean verdict on the given token and verifier.
	 */
	public boolean verifyToken(String serviceProviderName, String oauthToken, String oauthVerifier) throws ConnectException;

	public String logout(String serviceProviderName) throws ConnectException;

	public SignupResults createAccount(String email, String password) throws ConnectException;

	/**
	 * The answer's getOAuthURL carries the URL to open; callbackURL goes to the gateway with the
	 * request.
	 */
	public StorageLoginInfo getOAuthURL(String serviceProviderName, String callbackURL) throws ConnectException;

	public StorageLoginInfo login(String serviceProviderName, String loginId, String password) throws ConnectException;

	/**
	 * Result of createAccount and of CloudStorageSync.signup, sent to the sign-up screen as the
	 * serializable "SIGNUP_RESULT_KEY".
	 */
	public enum SignupResults {
		RESULT_SUCCESS, RESULT_ALREADY_SIGNED_IN, RESULT_DUPLICATE_ID, RESULT_INVALID_EMAIL, RESULT_OTHER_FAILURE
	}
}
