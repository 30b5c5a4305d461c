package com.sec.pcw.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is responsible for generating a OAuth signature. The OAuth signature is generated according
 * to the OAuth 1.0 specification.
 */
public final class OAuthSigner {

    /**
     * Computes the HMAC-SHA1 value of the given data.
     *
     * @param secretKey The Base-64 encoded secret key to use for signing.
     * @param data      The request data to sign.
     * @return The signed data as a Base-64 encoded string, or an empty string if no key is given.
     */
    public static String hmacSha1(final String secretKey, final String data) throws UnsupportedEncodingException {
        String encodedHashValue = "";
        // A null key yields an empty string instead of a signature or an exception.
        if (secretKey == null) {
            return encodedHashValue;
        }

        try {
            // convert the secret key string to a byte array
            final byte[] key = (secretKey == null) ? new byte[0] : Base64.decode(secretKey, Base64.NO_WRAP);

            // create a new signing key for HMAC-SHA1
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");

            // create an instance for HMAC-SHA1
            Mac mac = Mac.getInstance("HmacSHA1");

            // initialize the MAC with the HMAC-SHA1 key
            mac.init(signingKey);

            // create the HMAC-SHA1 value for the given data
            byte[] rawHashValue = mac.doFinal(data.getBytes("UTF-8"));

            // encode the value as Base-64 string without any line break
            encodedHashValue = Base64.encodeToString(rawHashValue, Base64.NO_WRAP);
        } catch (InvalidKeyException e) {
            // Key and algorithm failures are rethrown unchecked, so the only checked exception
            // callers see is UnsupportedEncodingException.
            throw new RuntimeException(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // final result
        return (encodedHashValue);
    }

    /**
     * Creates the signature base string.
     *
     * @param httpMethod   The HTTP method of the request.
     * @param url          The request url with all query parameters.
     * @param parameters   The request query parameters (&amp;-separated).
     * @param oauthHeader  The oauth header parameters (comma-separated).
     * @param requestToken The token or verifier string, if there is any to add to the end.
     * @return Returns the signature base string.
     */
    public static String createSignatureBaseString(final String httpMethod, final String url,
                                                   final String parameters, final String oauthHeader, final String requestToken) throws URISyntaxException {
        StringBuilder ret = new StringBuilder();
        // The method name is upper-cased because the base string needs it that way, e.g. "get"
        // becomes "GET".
        ret.append(httpMethod.toUpperCase());
        ret.append("&");

        URI uri = new URI(url);
        final String scheme = uri.getScheme().toLowerCase(Locale.US);
        // Scheme and authority are lower-cased. The path stays raw so that percent escapes already
        // in it are not decoded.
        final String host = uri.getAuthority().toLowerCase(Locale.US);
        final String path = uri.getRawPath();

        // only for non-default ports the port is appended!
        boolean bDefPort = ("http".equals(scheme) && uri.getPort() == 80) ||
                ("https".equals(scheme) && uri.getPort() == 443);

        String authority = host;
        if (bDefPort) {
            int index = host.lastIndexOf(":");
            if (index >= 0) {
                authority = host.substring(0, index);
            }
        }

        ret.append(percentEncode(scheme + "://" + authority + ((path == null || path.length() <= 0) ? "/" : path)));
        ret.append("&");

        // add sorted parameters including all oauth parameters
        ret.append(normalizeParameters(parameters, oauthHeader));

        // The token is appended after the parameter section as-is, without percent encoding.
        if (requestToken != null && requestToken.length() > 0) {
            ret.append("&");
            ret.append(requestToken);
        }

        // final result
        return ret.toString();
    }


    /**
     * Percent encodes the specified value according to the OAuth 1.0 specification.
     *
     * @param value The string to encode.
     * @return The encoded string.
     */
    private static String percentEncode(final String value) {
        try {
            // map the URL encoder output to the OAuth percent encoding
            return (URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~")
                    .replace("%25", "%"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Decodes the specified URL encoded value.
     *
     * @param value The string to decode.
     * @return The decoded string.
     */
    private static String percentDecode(final String value) {
        try {
            // Form decoding also turns '+' into a space.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The strict parameter normalization logic.
     *
     * @param queryString The request url query parameters (&amp;-separated).
     * @param oauthHeader The request url client credential parameters (,-separated).
     * @return The normalized oauth signature parameter string.
     */
    private static String normalizeParameters(final String queryString, final String oauthHeader) {
        StringBuilder ret = new StringBuilder();

        // TreeMap iterates keys in ascending String order, which keeps the parameter string in the
        // same order across calls. A name that occurs twice keeps only its last value.
        for (Iterator<Map.Entry<String, String>> iterator =
             collectParameters(queryString, oauthHeader).entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> parameterMap = iterator.next();
            ret.append(parameterMap.getKey()).append("=").append(parameterMap.getValue());
            if (iterator.hasNext()) {
                ret.append("&");
            }
        }
        // The joined string is encoded as a whole, so separators are escaped too. For example,
        // "a=1&b=2" becomes "a%3D1%26b%3D2".
        return percentEncode(ret.toString());
    }

    /**
     * Gathers all parameters from the given query string an OAuth header attribute string.
     *
     * @param queryString The query string &amp;-separated parameters.
     * @param oauthHeader The oauth query header comma-separated parameters.
     * @return Returns a <code>TreeMap</code> with all parameters that are involved.
     */
    private static TreeMap<String, String> collectParameters(final String queryString, final String oauthHeader) {

        TreeMap<String, String> params = new TreeMap<String, String>();
        if (!isNullOrEmpty(oauthHeader)) {
            // Keys are not trimmed. A space after a comma becomes part of the next key, and a
            // comma inside a value splits that value.
            final String[] oauthParams = oauthHeader.split(",");
            for (String param : oauthParams) {
                if (param == null) {
                    break;
                }
                int idx = param.indexOf("=");
                if (idx == -1 || idx == param.length()) {
                    continue;
                }
                String key = param.substring(0, idx);
                String val = param.substring(idx + 1);

                // add to "params" map, except if the param is realm or a signature
                if (key != null && !key.startsWith("realm") && !key.startsWith("OAuth_realm")
                        && !key.equals("oauth_signature")) {
                    // Surrounding quotes are removed, both as '"' and as "&quot;", so
                    // oauth_nonce="abc" yields abc.
                    val = val.replace("\"", "");
                    val = val.replace("&quot;", "");
                    params.put(key, val);
                }
            }
        }
        // Query parameters are put after header parameters, so a query parameter with the same
        // name replaces the header value.
        if (!isNullOrEmpty(queryString)) {
            final String[] queryParams = queryString.split("\\&");
            for (int i = 0; i < queryParams.length; i++) {
                final String param = queryParams[i];
                int idx = param.indexOf("=");
                String key, val;
                if (idx < 0) {
                    // A name without '=' is stored with a null value.
                    key = percentDecode(param);
                    val = null;
                } else {
                    key = percentDecode(param.substring(0, idx));
                    val = percentDecode(param.substring(idx + 1));
                }
                params.put(key, val);
            }
        }
        return params;
    }

    private static boolean isNullOrEmpty(final String string) {
        return string == null || string.length() == 0;
    }
}
