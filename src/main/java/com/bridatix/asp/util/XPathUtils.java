/*
 * Parses the XML string and applies the XPath expression in one call, returning the node text as
 * plain strings so callers never handle DOM types.
 */
package com.bridatix.asp.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Evaluates XPath expressions over XML documents held in strings.
 */
public final class XPathUtils {

	private XPathUtils() {
	}

	/**
	 * Returns the text of every node the expression selects, in document order; empty when it
	 * selects none. A null or malformed document throws.
	 */
	public static List<String> evaluate(String xml, String xpath) throws XPathExpressionException {
		// A new factory and XPath object are made on every call, and the string is parsed anew
		// each time. Several expressions over the same document therefore parse it several times.
		final NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
				.evaluate(xpath, new InputSource(new StringReader(xml)), XPathConstants.NODESET);
		final List<String> values = new ArrayList<String>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			// getTextContent joins the text of all descendants, so an element yields all of its
			// nested text and an attribute yields its value.
			values.add(nodes.item(i).getTextContent());
		}
		return values;
	}
}
