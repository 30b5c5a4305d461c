/*
 * Turns XML text from the push server into result objects. parseResponse copies the root element's
 * direct children onto a ResponseItem, reading one set of tags when the root is named "error" and
 * another set otherwise. parseActionData looks inside the first afterData element for an Action
 * element and copies its fields into a NotificationItem. Both go through parseDocument, which
 * builds a DOM with external entity features turned off when the parser accepts them.
 * parseResponse reports failures in a returned item flagged as an exception, while parseActionData
 * logs checked parse failures and rethrows them.
 */
package com.sec.pcw.util;

import com.sec.pcw.service.push.util.NotificationItem;
import com.sec.pcw.service.push.util.ResponseItem;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the XML responses of the push server.
 */
public final class PushXmlParser {

    public static ResponseItem parseResponse(String xml) {
        // Built before parsing so that each catch fills this item and not a partly filled
        // response.
        ResponseItem errorResponse = new ResponseItem();
        ResponseItem response;
        try {
            Element doc = parseDocument(xml);
            response = new ResponseItem();
            // For a document such as <error><code>..</code></error> this is "error", which selects
            // the first branch.
            String rootName = doc.getNodeName();
            response.setRootName(rootName);
            // Only direct children are read, and the list includes text nodes such as whitespace
            // between tags; their name "#text" matches no check, so they are skipped.
            NodeList nodes = doc.getChildNodes();
            if ("error".equals(rootName)) {
                // An "error" root sets server type 2 and any other root sets 1.
                response.setServerType(2);
                for (int i = 0; i < nodes.getLength(); i++) {
                    String nodeName = nodes.item(i).getNodeName();
                    if ("code".equals(nodeName)) {
                        response.setCode(nodes.item(i).getTextContent());
                        continue;
                    }
                    if ("message".equals(nodeName)) {
                        response.setMessage(nodes.item(i).getTextContent());
                        continue;
                    }
                    if ("resource".equals(nodeName)) {
                        response.setResource(nodes.item(i).getTextContent());
                        continue;
                    }
                    if ("requestId".equals(nodeName))
                        response.setRequestId(nodes.item(i).getTextContent());
                }
            } else {
                response.setServerType(1);
                for (int i = 0; i < nodes.getLength(); i++) {
                    String nodeName = nodes.item(i).getNodeName();
                    if ("afterData".equals(nodeName)) {
                        // getTextContent joins the text of all descendants, so nested markup
                        // inside afterData is flattened into plain text here; parseActionData
                        // reads that structure instead.
                        response.markHasAfterData();
                        response.setData(nodes.item(i).getTextContent());
                        continue;
                    }
                    if ("errorCode".equals(nodeName)) {
                        response.setErrorCode(nodes.item(i).getTextContent());
                        continue;
                    }
                    if ("errorDescription".equals(nodeName))
                        response.setErrorDescription(nodes.item(i).getTextContent());
                }
            }
        } catch (ParserConfigurationException pce) {
            errorResponse.markException();
            errorResponse.setExceptionMessage(pce.getMessage());
            response = errorResponse;
        } catch (SAXException se) {
            errorResponse.markException();
            errorResponse.setExceptionMessage(se.getMessage());
            response = errorResponse;
        } catch (IOException ioe) {
            errorResponse.markException();
            errorResponse.setExceptionMessage(ioe.getMessage());
            response = errorResponse;
        } catch (NullPointerException ne) {
            errorResponse.markException();
            errorResponse.setExceptionMessage(ne.getMessage());
            response = errorResponse;
        } catch (Exception e) {
            errorResponse.markException();
            errorResponse.setExceptionMessage(e.getMessage());
            response = errorResponse;
        }
        return response;
    }

    private static Element parseDocument(String responseData)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // setFeature throws ParserConfigurationException for features the parser lacks; catching
        // it lets parsing go on without them.
        try {
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // the platform parser does not support these features
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource();
        // The input is read as already decoded characters, so an encoding named in the XML
        // declaration does not change how the string is read.
        is.setCharacterStream(new StringReader(responseData));
        Document doc = db.parse(is);
        return doc.getDocumentElement();
    }

    public static NotificationItem parseActionData(String responseData) {
        try {
            // Stays null when no afterData element holding an Action is found, and that null is
            // what the method returns.
            NotificationItem actionData = null;
            Element doc = parseDocument(responseData);
            NodeList rootNodes = doc.getChildNodes();
            NodeList actionNode = null;
            for (int i = 0, len = rootNodes.getLength(); i < len; i++) {
                Node rootNode = rootNodes.item(i);
                if (!("afterData".equals(rootNode.getNodeName()))) {
                    continue;
                }
                // only the first afterData element is looked at
                Node aData = rootNode.getChildNodes().item(0);
                if (aData == null || !("Action".equals(aData.getNodeName()))) {
                    // A break, not a continue, so a later afterData element is never tried.
                    break;
                }
                actionNode = aData.getChildNodes();
                break;
            }
            if (actionNode != null) {
                actionData = new NotificationItem();
                for (int i = 0, len = actionNode.getLength(); i < len; i++) {
                    Node aNode = actionNode.item(i);
                    String nodeName = aNode.getNodeName();
                    if ("type".equals(nodeName)) {
                        // Text that is not a plain integer, such as " 3" or "", throws
                        // NumberFormatException, which none of the catches below take, so it
                        // reaches the caller.
                        actionData.setType(Integer.valueOf(aNode.getTextContent()).intValue());
                        continue;
                    }
                    if ("url".equals(nodeName)) {
                        actionData.setUrl(aNode.getTextContent());
                        continue;
                    }
                    if ("title".equals(nodeName)) {
                        actionData.setTitle(aNode.getTextContent());
                        continue;
                    }
                    if ("subText".equals(nodeName)) {
                        actionData.setSubText(aNode.getTextContent());
                    }
                }
            }
            return actionData;
        } catch (ParserConfigurationException pce) {
            DebugLog.logError("mfl_XMLUtil", (new StringBuilder()).append("getActionData - ParserConfigurationException: ").append(pce.getMessage()).toString());
            // The new RuntimeException holds only the message, not the original exception as its
            // cause.
            throw new RuntimeException(pce.getMessage());
        } catch (SAXException se) {
            DebugLog.logError("mfl_XMLUtil", (new StringBuilder()).append("getActionData - SAXException: ").append(se.getMessage()).toString());
            throw new RuntimeException(se.getMessage());
        } catch (IOException ioe) {
            DebugLog.logError("mfl_XMLUtil", (new StringBuilder()).append("getActionData - IOException: ").append(ioe.getMessage()).toString());
            throw new RuntimeException(ioe.getMessage());
        }
    }
}
