/*
 * Thin subclass of the HTTP library's multipart entity. It only exposes the part-adding method to
 * callers and passes the mode and charset straight to the base class.
 */
package com.bridatix.asp.filetransfer.multipart;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * The multipart body FileUploader posts to a device's /api/pCloud/transfer/save. The parts are
 * built whole by the caller (with their File-Index, Content-Length and Content-Range fields), so
 * they are added as they are; the boundary is generated.
 */
public class MultipartUploadEntity extends MultipartEntity {

	public MultipartUploadEntity(HttpMultipartMode mode, Charset charset) {
		// Passing null as the boundary makes the base class generate one.
		super(mode, null, charset);
	}

	public void addBodyPart(FormBodyPart part) {
		addPart(part);
	}
}
