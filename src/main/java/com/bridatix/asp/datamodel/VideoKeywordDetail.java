/*
 * Keyword table for video files whose queries read from VIDEO_KEYWORD_DETAIL, held as a lazily
 * created singleton.
 */
package com.bridatix.asp.datamodel;

public final class VideoKeywordDetail extends FileKeywordTable {

    public static VideoKeywordDetail getInstance() {
        return Holder.INSTANCE;
    }

    private VideoKeywordDetail() {
    }

    @Override
    public final String getQueryTable() {
        return "VIDEO_KEYWORD_DETAIL";
    }

    private static final class Holder {
        private static VideoKeywordDetail INSTANCE = new VideoKeywordDetail();
    }
}
