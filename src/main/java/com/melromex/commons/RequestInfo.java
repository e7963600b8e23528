package com.melromex.commons;

import com.google.gson.JsonParser;
import com.melromex.model.ApiURL;

/**
 * What ApiCaller knows of one request, handed to UploadView.onResponse with the reply: the request
 * flag, where it went, what was sent, and when it failed, why (the ErrorCode, the HTTP status and
 * the error text). A request that got a reply has ErrorCode.NONE.
 */
public class RequestInfo {

    /** Why a request gave no usable reply. */
    public enum ErrorCode {
        NONE,
        /** No connection, a timeout or any other I/O failure: the request may be sent again. */
        NETWORK_FAIL,
        /** The server answered with an HTTP error status or a body that could not be read. */
        SERVER_ERROR,
        /** The server no longer knows the session (HTTP 401/403): the user must log in again. */
        SESSION_EXPIRED
    }

    private int flag;
    private String url;
    private ApiURL apiURL;
    private Object request;
    private ErrorCode errorCode = ErrorCode.NONE;
    private int httpStatus;
    private String errorMessage;

    public RequestInfo() {
    }

    public RequestInfo(int flag, String url, ApiURL apiURL, Object request) {
        this.flag = flag;
        this.url = url;
        this.apiURL = apiURL;
        this.request = request;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ApiURL getApiURL() {
        return apiURL;
    }

    public void setApiURL(ApiURL apiURL) {
        this.apiURL = apiURL;
    }

    public Object getRequest() {
        return request;
    }

    /** The offset a paged list request asked for: the pagination of the TableState it sent as JSON. */
    public int getRequestedOffset() {
        return JsonParser.parseString((String) request).getAsJsonObject()
                .getAsJsonObject("pagination").get("offset").getAsInt();
    }

    public void setRequest(Object request) {
        this.request = request;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode == null ? ErrorCode.NONE : errorCode;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** Marks the request failed with the given cause, status and text. */
    public RequestInfo fail(ErrorCode code, int httpStatus, String errorMessage) {
        setErrorCode(code);
        this.httpStatus = httpStatus;
        this.errorMessage = errorMessage;
        return this;
    }

    public boolean isFailed() {
        return errorCode != ErrorCode.NONE;
    }
}
