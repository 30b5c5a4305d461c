/*
 * Keyword table for audio files whose queries read from AUDIO_KEYWORD_DETAIL, held as a lazily
 * created singleton.
 */
package com.bridatix.asp.datamodel;

public final class AudioKeywordDetail extends FileKeywordTable {

    public static AudioKeywordDetail getInstance() {
        return Holder.INSTANCE;
    }

    private AudioKeywordDetail() {
    }

    @Override
    public final String getQueryTable() {
        return "AUDIO_KEYWORD_DETAIL";
    }

    private static final class Holder {
        private static AudioKeywordDetail INSTANCE = new AudioKeywordDetail();
    }
}
