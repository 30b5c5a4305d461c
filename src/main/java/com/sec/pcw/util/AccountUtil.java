/*
 * Answers account questions through Android's AccountManager for the "com.google" and
 * "com.osp.app.signin" account types. Each public method fetches the list via getAccountsByType,
 * and the name getters and isGoogleAccountMissing also call the matching has-method, so the list
 * is queried twice per call.
 */
package com.sec.pcw.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class AccountUtil {

    /**
     * A null or empty account list counts as no account; either outcome is logged.
     */
    public static boolean hasGoogleAccount(Context context) {
    	Account[] array = getAccountsByType(context, "com.google");
    	boolean result = false; 
    	if (array != null && array.length > 0) {
    		DebugLog.logDebug("mfl_AccountUtil", "[hasGoogleAccount] - Google Account exist");
    		result = true;
    	} else {
    		DebugLog.logWarning("mfl_AccountUtil", "[hasGoogleAccount] - No Google Account");
    		result = false;
    	}
		return result;
	}    
	
	
    public static boolean hasSamsungAccount(Context context) {
    	Account[] array = getAccountsByType(context, "com.osp.app.signin");
    	boolean result = false; 
    	if (array != null && array.length > 0) {
    		DebugLog.logDebug("mfl_AccountUtil", "[hasSamungAccount] - Samsung Account exist");
    		result = true;
    	} else {
    		DebugLog.logWarning("mfl_AccountUtil", "[hasSamungAccount] - No Samsung Account");
    		result = false;
    	}
		return result;
	}	
	
    public static String getGoogleAccountName(Context context) {
    	Account[] array = getAccountsByType(context, "com.google");
    	String accountNmae = "";
		// array is only indexed after hasGoogleAccount saw at least one account; otherwise the
		// empty string is returned.
		if(hasGoogleAccount(context)) {
			accountNmae = array[0].name;
    	}
		return accountNmae;
	} 
    
    /**
     * Returns false only when some Google account's name equals currentAccountName; with no Google
     * accounts, no match, or a null currentAccountName it returns true.
     */
    public static boolean isGoogleAccountMissing(Context context, String currentAccountName) {
    	Account[] array = getAccountsByType(context, "com.google");
    	boolean result = false;
		if(hasGoogleAccount(context)) {
			for(int i=0; i <array.length; i++){
				String tempAccountName = array[i].name;
				if (tempAccountName.equals(currentAccountName)){
					DebugLog.logDebug("mfl_AccountUtil", "Google Account exist");
					return result;
				}
			}
    	}

		return true;
	}     
    
    public static String getSamsungAccountName(Context context) {
    	Account[] array = getAccountsByType(context, "com.osp.app.signin");
    	String accountNmae = "";
		if(hasSamsungAccount(context)) {
			accountNmae = array[0].name;
    	}
		return accountNmae;
	}   
    /**
     * Every lookup in this class goes through here, so each call asks AccountManager afresh with
     * nothing cached.
     */
    private static Account[] getAccountsByType(Context context, String type) {
    	AccountManager accountManager = AccountManager.get(context);
        return accountManager.getAccountsByType(type);
    }
}
