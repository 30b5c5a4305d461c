/*
 * Callback interface that receives each FileTransferEvent a transfer manager dispatches.
 */
package com.bridatix.asp.filetransfer;

public interface FileTransferListener {
    void onTransferEvent(final FileTransferEvent event);
}
