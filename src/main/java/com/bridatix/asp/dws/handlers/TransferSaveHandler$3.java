package com.bridatix.asp.dws.handlers;

import com.bridatix.asp.filetransfer.FileTransferSession;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.james.mime4j.parser.MimeStreamParser;

final class TransferSaveHandler$3 implements Callable {
    final TransferSaveHandler outer;
    final MimeStreamParser parser;
    final InputStream stream;
    final TransferSaveHandler.TransferState state;
    final SaveFileSession session;

    TransferSaveHandler$3(TransferSaveHandler transferSaveHandler, MimeStreamParser mimeStreamParser, InputStream inputStream,
            TransferSaveHandler.TransferState transferState, SaveFileSession saveFileSession) {
        outer = transferSaveHandler;
        parser = mimeStreamParser;
        stream = inputStream;
        state = transferState;
        session = saveFileSession;
    }

    @Override
    public final Object call() throws Exception {
        return this.parseStream();
    }

    private Void parseStream() throws Exception {
        try {
            parser.parse(stream);
        } catch (Exception e) {
            if (state.transferSession.getStatus() != FileTransferSession.Status.COMPLETED) {
                state.abort();

                session.setStatus(FileTransferSession.Status.STOPPED);
            }
            throw e;
        } finally {
            state.cleanUp();
            state.setActive(false);
        }
        return null;
    }
}
