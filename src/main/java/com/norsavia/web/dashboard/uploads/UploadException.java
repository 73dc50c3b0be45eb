package com.norsavia.web.dashboard.uploads;

import org.springframework.http.HttpStatus;

/**
 * Exception type for the uploads endpoint. Carries the HTTP status rendered by the controller's
 * error handler.
 */
public class UploadException extends Exception {

    private final HttpStatus status;

    public UploadException(HttpStatus status, String message) {
        super(message);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public static UploadException badRequest(String message) {
        return new UploadException(HttpStatus.BAD_REQUEST, message);
    }

    public static UploadException forbidden(String message) {
        return new UploadException(HttpStatus.FORBIDDEN, message);
    }
}
