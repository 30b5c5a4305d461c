/*
 * Holds the version and market settings read from a cached XML version file for one model and SDK
 * level. load can first refresh the cache file from a URL; parse then walks the XML with a pull
 * parser, filling the version codes and two market lists. load is synchronized but the getters are
 * not, and the market getters hand out copies, so an enumeration already taken is not changed by a
 * later load.
 */
package com.sec.pcw.hybrid.update;

import android.net.Uri;

import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The server's version file (version_slpf2.xml), read for one model and SDK level:
 * <pre>
 * &lt;VersionConfig&gt;
 *   &lt;ForceUpdateVersion&gt;0&lt;/ForceUpdateVersion&gt;
 *   &lt;PreferredVersionCode&gt;..&lt;/PreferredVersionCode&gt; (also AlternateVersionCode, FallbackVersionCode)
 *   &lt;GlobalMarkets&gt;&lt;Market&gt;GooglePlay&lt;/Market&gt;...&lt;/GlobalMarkets&gt;
 *   &lt;Model name="SM-N910F" sdk="19"&gt;&lt;Market&gt;SamsungApps&lt;/Market&gt;&lt;/Model&gt;  (sdk optional)
 * &lt;/VersionConfig&gt;
 * </pre>
 * Absent version codes are -1, an absent force-update version is 0 (never forces).
 */
public final class RemoteVersionConfig {
    private static final String LOG_TAG = "mfl_RemoteVersionConfig";

    /**
     * Only Model elements whose name equals model (ignoring case) and whose sdk is absent or equal
     * to sdkVersion add to modelMarkets.
     */
    private final String model;
    private final int sdkVersion;

    private int forceUpdateVersion;
    private int fallbackVersionCode;
    private int alternateVersionCode;
    private int preferredVersionCode;
    /**
     * Filled in document order, with duplicates kept: a market listed twice appears twice.
     */
    private final Vector<String> modelMarkets = new Vector<String>();
    private final Vector<String> globalMarkets = new Vector<String>();

    public RemoteVersionConfig(String model, int sdkVersion) {
        this.model = model;
        this.sdkVersion = sdkVersion;
        // clear sets defaults that the field declarations alone would not: the three version codes
        // start at -1, not 0.
        clear();
    }

    private void clear() {
        forceUpdateVersion = 0;
        fallbackVersionCode = -1;
        alternateVersionCode = -1;
        preferredVersionCode = -1;
        modelMarkets.clear();
        globalMarkets.clear();
    }

    /**
     * Downloads url into cacheFile (url null: uses the file as it is), then reads the file. The
     * values are cleared first, so a failure leaves nothing of an earlier load.
     */
    public synchronized void load(File cacheFile, Uri url) throws Exception {
        clear();
        if (url != null) {
            URLConnection connection = new URL(url.toString()).openConnection();
            // Ten-second connect and read timeouts keep a stalled server from blocking the caller
            // indefinitely; a timeout throws out of load with the defaults still set.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getInputStream throws on a failed connection before the cache file is opened, so
            // such a failure leaves the earlier cache file as it was.
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(cacheFile);
            try {
                IOUtils.copy(in, out);
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
        // With no download and no earlier cache file, nothing is read and every value keeps its
        // default; this is not treated as an error.
        if (!cacheFile.exists()) {
            return;
        }
        InputStream in = new FileInputStream(cacheFile);
        try {
            parse(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        DebugLog.logDebug(LOG_TAG, "::load: force=" + forceUpdateVersion + " model markets=" + modelMarkets + " global markets=" + globalMarkets);
    }

    private void parse(InputStream in) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(in, "UTF-8");
        // markets is the list that Market entries currently go to, or null while they are ignored;
        // the start tags of GlobalMarkets and Model set it, and their end tags reset it.
        Vector<String> markets = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The end-tag check comes before the START_TAG filter because the continue below would
            // otherwise skip every end tag.
            if (event == XmlPullParser.END_TAG && ("GlobalMarkets".equals(parser.getName()) || "Model".equals(parser.getName()))) {
                markets = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("GlobalMarkets".equals(name)) {
                markets = globalMarkets;
            } else if ("Model".equals(name)) {
                String sdk = parser.getAttributeValue(null, "sdk");
                // equalsIgnoreCase(null) is false, so a Model without a name never matches. The
                // sdk attribute is compared as text, so "19" matches sdkVersion 19 but " 19" does
                // not.
                boolean matches = model != null && model.equalsIgnoreCase(parser.getAttributeValue(null, "name"))
                        && (sdk == null || sdk.equals(String.valueOf(sdkVersion)));
                // A non-matching Model sets markets to null, so its Market children are read but
                // dropped.
                markets = matches ? modelMarkets : null;
            } else if ("Market".equals(name)) {
                // nextText leaves the parser on the Market end tag, so the loop's next() continues
                // after it; trimming drops whitespace around the market name.
                String market = parser.nextText().trim();
                if (markets != null) {
                    markets.add(market);
                }
            } else if ("ForceUpdateVersion".equals(name)) {
                // A later element of the same name overwrites an earlier one, and text that is not
                // a number gives the default passed to parseInt.
                forceUpdateVersion = parseInt(parser.nextText(), 0);
            } else if ("FallbackVersionCode".equals(name)) {
                fallbackVersionCode = parseInt(parser.nextText(), -1);
            } else if ("AlternateVersionCode".equals(name)) {
                alternateVersionCode = parseInt(parser.nextText(), -1);
            } else if ("PreferredVersionCode".equals(name)) {
                preferredVersionCode = parseInt(parser.nextText(), -1);
            }
        }
    }

    private static int parseInt(String text, int absent) {
        try {
            // Trimming lets numbers wrapped in whitespace or newlines parse, so " 42\n" gives 42;
            // an empty element gives "", which throws and yields absent.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return absent;
        }
    }

    public int getForceUpdateVersion() {
        return forceUpdateVersion;
    }

    public boolean hasModelMarket() {
        return !modelMarkets.isEmpty();
    }

    public Enumeration<String> getModelMarkets() {
        // The Vector is copied, so the caller's enumeration is unaffected by a later load clearing
        // the list.
        return Collections.enumeration(new Vector<String>(modelMarkets));
    }

    public Enumeration<String> getGlobalMarkets() {
        return Collections.enumeration(new Vector<String>(globalMarkets));
    }

    public int getFallbackVersionCode() {
        return fallbackVersionCode;
    }

    public int getAlternateVersionCode() {
        return alternateVersionCode;
    }

    public int getPreferredVersionCode() {
        return preferredVersionCode;
    }
}
