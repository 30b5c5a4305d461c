/*
 * A multipart form part with a Content-Range header; begin 0, end 99 and size 500 give "bytes
 * 0-99/500".
 */
package com.bridatix.asp.filetransfer;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ContentBody;

public final class ContentRangeFormBodyPart extends FormBodyPart {
    public ContentRangeFormBodyPart(String name, ContentBody part, long begin, long end, long size) {
        super(name, part);
        addField("Content-Range", "bytes " + begin + "-" + end + "/" + size);
    }
}
