package com.bridatix.asp.dws;

import com.sec.pcw.service.device.DeviceInfo;

public final class MediaUrls {

    /**
     * A null id returns null; any other id gets the download prefix plus its encrypted form.
     */
    public static String toDownloadPath(final String mediaId) {
        if (mediaId == null) {
            return null;
        }
        return "v1/media/download/" + DeviceInfo.encryptString(mediaId);
    }
}
