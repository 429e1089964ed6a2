/*
 * Request.execute builds one per call: a build or transport failure sets code -1 and the
 * exception, and an HTTP answer sets code, message and body.
 */
package com.selbevia.midunovel.base.okgo.model;

/**
 * The outcome of one request: the body on success, the exception or HTTP message on failure.
 */
public class Response<T> {
    private final T body;
    private final int code;
    private final String message;
    private final Throwable exception;

    public Response(T body, int code, String message, Throwable exception) {
        this.body = body;
        this.code = code;
        this.message = message;
        this.exception = exception;
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * A 404 that carries a body is still unsuccessful, so it reaches onError with that body.
     */
    public boolean isSuccessful() {
        return exception == null && code >= 200 && code < 300;
    }
}
