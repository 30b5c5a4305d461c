package com.sec.pcw.service.push.util;

/**
 * Plain field holder. No method here checks or normalizes the values it is given.
 */
public final class ResponseItem {

    /**
     * serverType stays 0 until it is set.
     */
    private int serverType;
    /**
     * rootName, errorDescription, resource and requestId have setters only, so toString is the one
     * place they are read.
     */
    private String rootName;

    // data
    private String data;
    // content
    private String code;
    private String message;

    // error data
    private String errorCode;
    private String errorDescription;
    private String resource;
    private String requestId;

    // status
    private boolean hasAfterData;
    /**
     * hasAfterData and exception start false and can only be set to true by the mark methods.
     * Nothing resets them, so a fresh response needs a new instance.
     */
    private boolean exception;
    private String exceptionMessage;

    /**
     * @param rootName the rootName to set
     */
    public final void setRootName(final String rootName) {
        this.rootName = rootName;
    }

    /**
     * @return the serverType
     */
    public final int getServerType() {
        return serverType;
    }

    /**
     * @param serverType the serverType to set
     */
    public final void setServerType(final int serverType) {
        this.serverType = serverType;
    }

    /**
     * @return the errorCode
     */
    public final String getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public final void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @param errorDescription the errorDescription to set
     */
    public final void setErrorDescription(final String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * @return the hasAfterData
     */
    public final boolean hasAfterData() {
        return hasAfterData;
    }

    /**
     * Marks that more data follows.
     */
    public final void markHasAfterData() {
        this.hasAfterData = true;
    }

    /**
     * @return the code
     */
    public final String getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public final void setCode(final String code) {
        this.code = code;
    }

    /**
     * @param message the message to set
     */
    public final void setMessage(final String message) {
        this.message = message;
    }
    
    /**
     * @return the message
     */
    public final String getMessage() {
        return message;
    }

    /**
     * @param resource the resource to set
     */
    public final void setResource(final String resource) {
        this.resource = resource;
    }

    /**
     * @param requestId the requestId to set
     */
    public final void setRequestId(final String requestId) {
        this.requestId = requestId;
    }

    /**
     * @return the exception
     */
    public final boolean isException() {
        return exception;
    }

    /**
     * Marks this response as an exception.
     */
    public final void markException() {
        this.exception = true;
    }

    /**
     * @param exceptionMessage the exceptionMessage to set
     */
    public final void setExceptionMessage(final String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * @return the exceptionMessage
     */
    public final String getExceptionMessage() {
        return exceptionMessage;
    }

    /**
     * @param data the data to set
     */
    public final void setData(final String data) {
        this.data = data;
    }

    @Override
    public final String toString() {
        // Every field except data is included here, with unset strings shown as "null".
        return "ResponseItem [code=" + code + ", errorCode=" + errorCode
                + ", errorDescription=" + errorDescription
                + ", exceptionMessage=" + exceptionMessage
                + ", hasAfterData=" + hasAfterData + ", isException="
                + exception + ", message=" + message
                + ", requestId=" + requestId + ", resource="
                + resource + ", rootName=" + rootName + ", serverType="
                + serverType + "]";
    }

}
