/*
 * Wraps JSON text as a UTF-8 HTTP body labelled application/json; the JSONObject form serialises
 * it with toString first.
 */
package com.bridatix.asp.util;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class JsonEntity extends StringEntity {
	public JsonEntity(String json) throws UnsupportedEncodingException {
		super(json, "UTF-8");
		setContentType("application/json");
		setContentEncoding("UTF-8");
	}

	public JsonEntity(JSONObject json) throws UnsupportedEncodingException {
		this(json.toString());
	}
}
