package com.bridatix.asp.dws.signing;

import android.os.SystemClock;
import android.util.Base64;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Signs URLs with an HMAC-SHA1 over the path and sorted query, and checks them back. The key comes
 * from random values drawn once per process, so signatures made before a restart no longer verify.
 */
public final class UrlSigner {
	
	private static final String XSIG_PARAM = "xsig=";
	private static final String XTS_PARAM  = "xts=";

	private static final SecureRandom random    = new SecureRandom();
	private static final long         secretPartOne = random.nextLong();
	private static final long         secretPartTwo = random.nextLong();
	
    /**
     * Timestamps are SystemClock.elapsedRealtime() milliseconds, so they are comparable only
     * within one boot.
     */
    private static final long tokenLifetimeMillis = TimeUnit.DAYS.toMillis(1);
	
	public static String signUrl(String url) throws MalformedURLException {
		Mac mac = createMac();

		// Create the URL, including a time limit
		url = buildSignedUrl(url);

		return url;
	}

	/**
	 * Verify an existing signature.
	 * 
	 * @return {@code false} if the url is not signed.
	 */
	public static boolean isSignatureValid(String url) throws MalformedURLException {
		if (StringUtils.isEmpty(url)) {
			return false;
		}
		String sig = findQueryValue(url, XSIG_PARAM);
		if (StringUtils.isEmpty(sig)) {
			return false;
		}
		
		// move to the character before the xsig param, which is a ? or &
		int xsigIndex = url.indexOf(XSIG_PARAM) - 1;
		if (xsigIndex >= 0) {
			int endIndex = url.indexOf('&', xsigIndex + 1);
			// indexOf returned -1: xsig was the last pair, so cut to the end.
			if (endIndex < xsigIndex) {
				endIndex = url.length();
			}
			url = url.substring(0, xsigIndex) + url.substring(endIndex);
		}
		
		// create a mac, and build a new signed url
		Mac mac = createMac();
		// The existing xts is kept rather than replaced, so the recomputed signature matches only
		// if the path and every other parameter are unchanged.
		String signedUrl = buildSignedUrl(url);

		// Compare the newly generated signature with the original signature.
		String newSig    = findQueryValue(signedUrl, XSIG_PARAM);
		return newSig.equals(sig);
	}

	public static boolean isTimestampValid(String url) throws MalformedURLException {
		
		if (StringUtils.isEmpty(url)) {
			return false;
		}
		String timestampString = findQueryValue(url, XTS_PARAM);
		if (StringUtils.isEmpty(timestampString)) {
			return false;
		}

		final long timestamp;
		try {
			timestamp = Long.parseLong(timestampString);
		} catch (NumberFormatException e) {
			return false;
		}

		long elapsedTime = SystemClock.elapsedRealtime() - timestamp;
		
		// Future timestamps (negative elapsed time) are rejected as well as expired ones.
		return elapsedTime >= 0 && elapsedTime <= tokenLifetimeMillis;
	}

	/**
	 * @return {@code null} if there is no such value.
	 */
	private static String findQueryValue(String url, String name) throws MalformedURLException {
		String query = new URL(url).getQuery();
		if (StringUtils.isNotEmpty(query)) {
			for (String param : query.split("&")) {
				// Matches by prefix, so name must include the trailing "=".
				if (param.startsWith(name)) {
					return param.substring(name.length());
				}
			}
		}
		return null;
	}
	
	/**
	 * The signed text is the path, "?", then the query pairs sorted, without xsig and with xts
	 * added if absent. Host and scheme are not covered, and parameter order does not change the
	 * result: "/f?z=1&a=2" signs "/f?a=2&xts=<now>&z=1". The returned URL is the input with xts
	 * (if missing) and then xsig appended last.
	 */
	private static String buildSignedUrl(String url) throws MalformedURLException {

		
		boolean hasExistingTimestamp = false;
		long timestamp = SystemClock.elapsedRealtime();

		StringBuilder signedUrlBuilder = new StringBuilder(url);
		StringBuilder signedPartsBuilder = new StringBuilder();
		String separator = "?";
		
		URL urlObj = new URL(url);
		signedPartsBuilder.append(urlObj.getPath());
		
		String query = urlObj.getQuery(); 
		if (StringUtils.isNotEmpty(query)) {
			// strip out the xsig param from the query if it's there
			String[] paramsArray = query.split("&");
			List<String> paramsList = new ArrayList<String>();
			for (String p : paramsArray) {
				if (p.startsWith(XTS_PARAM)) {
					hasExistingTimestamp = true;
				}
				if (!p.startsWith(XSIG_PARAM)) {
					paramsList.add(p);
				}
			}
			
			if (!hasExistingTimestamp) {
				paramsList.add(XTS_PARAM + timestamp);
			}
        	// sort it and then append the sorted query string to the url
			Collections.sort(paramsList);
			for (String param : paramsList) {
				signedPartsBuilder.append(separator).append(param);
				separator = "&";
			}
		} else {
			signedPartsBuilder.append("?").append(XTS_PARAM).append(timestamp);
		}
		
		// Create a new signature
		Mac mac = createMac();
		String sig = computeHmac(mac, signedPartsBuilder.toString());
		
		separator = "?";
		if (url.contains("?")) {
			separator = "&";
		}
		
		if (!url.contains(XTS_PARAM)) {
			// Append timestamp
			signedUrlBuilder.append(separator).append("xts=").append(timestamp);
			separator = "&";
		}

        // append the signature at the end of the URL
        signedUrlBuilder.append(separator).append(XSIG_PARAM).append(sig);
        
        return signedUrlBuilder.toString();
	}
	
    private static String computeHmac(final Mac hmac, String data) {
    	byte[] hmacBytes;
    	// doFinal also resets the Mac, so the same instance can be reused after each call.
    	synchronized (hmac) {
    		hmacBytes = hmac.doFinal(data.getBytes());
    	}
		// NO_WRAP keeps the signature on one line so it stays a single query value.
		String computedSignature = Base64.encodeToString(hmacBytes, Base64.NO_WRAP);
    	return computedSignature;
    }
	
	private static Mac createMac() {
		// Generate a key for the secret using the algorithm HmacSHA1
		String keyString = String.valueOf(secretPartOne) + String.valueOf(secretPartTwo);
		SecretKeySpec key = new SecretKeySpec(keyString.getBytes(), "HmacSHA1");
		
		//Generate a mac object for the algorithm HmacSHA1 and use the generated key
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			return mac;
		} catch(Exception ex) {
			throw new RuntimeException("Trouble creating javax.crypto.Mac", ex);
		}
		
	}

}
