/*
 * A stream progress listener that is also told whenever a transfer session's state changes.
 */
package com.bridatix.asp.filetransfer;

import com.bridatix.asp.common.io.util.StreamProgressListener;

public interface FileTransferListener2 extends StreamProgressListener {
    void onSessionChanged(FileTransferTask session);
}
