/*
 * A checked exception whose optional message identifier is passed through as the exception
 * message.
 */
package com.bridatix.asp.exception;

@SuppressWarnings("UnusedDeclaration")
public class TargetOfflineException extends Exception {

    private static final long serialVersionUID = 7818375828146090158L;

    public TargetOfflineException() {
    }

    public TargetOfflineException(String msgId) {
        super(msgId);
    }
}
