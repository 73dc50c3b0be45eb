/*
 * Checked exception for the custom item template endpoints; each instance carries the HTTP status
 * and error code that the controller's TemplateException handler puts into the ErrorResponse.
 */
package com.norsavia.web.dashboard.customitems;

import org.springframework.http.HttpStatus;

/**
 * Exception type for the custom item templates endpoints. Carries the HTTP status
 * and error code rendered by the controller's error handler.
 */
public class TemplateException extends Exception {

    private final HttpStatus status;
    private final String errorCode;

    public TemplateException(HttpStatus status, String errorCode, String message) {
        super(message);
        this.status = status;
        this.errorCode = errorCode;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public static TemplateException notFound(String message) {
        return new TemplateException(HttpStatus.NOT_FOUND, "NotFound", message);
    }

    public static TemplateException badRequest(String message) {
        return new TemplateException(HttpStatus.BAD_REQUEST, "BadRequest", message);
    }

    public static TemplateException forbidden(String message) {
        return new TemplateException(HttpStatus.FORBIDDEN, "Forbidden", message);
    }

    public static TemplateException conflict(String message) {
        return new TemplateException(HttpStatus.CONFLICT, "Conflict", message);
    }
}
