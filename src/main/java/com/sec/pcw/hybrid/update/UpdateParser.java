/*
 * Downloads an update XML document from a URL and fills an UpdateInfo by walking the document with
 * a pull parser. The info is created from the URL before any I/O, and every exception inside the
 * try is caught and logged. As a result, network and parse failures still return an object, which
 * keeps result code -1 because the result code is applied only after the whole document has been
 * read. A null URL throws before that point.
 */
package com.sec.pcw.hybrid.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.sec.pcw.util.DebugLog;

public final class UpdateParser {

    private static final String LOG_TAG = "mfl_UpdateParser";

    public static UpdateInfo fetchUpdateInfo(final URL url) {
        InputStream in = null;
        // Created before the try so that a failure still returns an object carrying the request
        // URL.
        final UpdateInfo info = new UpdateInfo(url.toString());

        try {
            in = url.openStream();
            final XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            final XmlPullParser xmlParser = xmlFactoryObject.newPullParser();

            xmlParser.setInput(in, null);

            int eventType = xmlParser.getEventType();
            // The first next moves past START_DOCUMENT to the first real event.
            int event = xmlParser.next();

            String resultCodeString = "";

            while (event != XmlPullParser.END_DOCUMENT) {
                final String name;

                if (event == XmlPullParser.START_TAG) {
                    name = xmlParser.getName();
                    // For a matched tag, next consumes its text. An empty element yields END_TAG
                    // instead, so its value is left unset.
                    if (name.equals("appId") && (xmlParser.next() == XmlPullParser.TEXT)) {
                        info.setAppId(xmlParser.getText());
                        DebugLog.logInfo(LOG_TAG, "appId : " + info.getAppId());
                    }
                    // The result code text is held in a local and applied after the loop. The last
                    // occurrence wins, and a document cut short by an exception never sets a code.
                    if (name.equals("resultCode") && (xmlParser.next() == XmlPullParser.TEXT)) {
                        resultCodeString = xmlParser.getText();
                        DebugLog.logInfo(LOG_TAG, "resultCode : " + info.getResultCode());
                    }
                    if (name.equals("resultMsg") && (xmlParser.next() == XmlPullParser.TEXT)) {
                        info.setResultMessage(xmlParser.getText());
                        DebugLog.logInfo(LOG_TAG, "resultMsg : " + info.getResultMessage());
                    }
                    if (name.equals("versionCode") && (xmlParser.next() == XmlPullParser.TEXT)) {
                        info.setVersionCode(xmlParser.getText());
                        DebugLog.logInfo(LOG_TAG, "versionCode : " + info.getVersionCode());
                    }
                    if (name.equals("versionName") && (xmlParser.next() == XmlPullParser.TEXT)) {
                        info.setVersionName(xmlParser.getText());
                        DebugLog.logInfo(LOG_TAG, "versionName : " + info.getVersionName());
                    }
                }
                // After a matched text event, this call moves on to the closing tag; otherwise it
                // moves to the next event.
                event = xmlParser.next();
            }

            // When no resultCode element appeared, the empty string fails to parse and the code
            // stays -1.
            info.setResultCode(resultCodeString);

        } catch (XmlPullParserException e) {
            DebugLog.logError(LOG_TAG, "xml parsing error");
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
            DebugLog.logError(LOG_TAG, "network is unavailable");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            DebugLog.logError(LOG_TAG, "server is not response");
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.logError(LOG_TAG, "network error");
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError(LOG_TAG, "network error");
        } finally {
            // closeQuietly accepts a null stream, which is the case when openStream threw.
            IOUtils.closeQuietly(in);
        }

        return info;
    }

}
