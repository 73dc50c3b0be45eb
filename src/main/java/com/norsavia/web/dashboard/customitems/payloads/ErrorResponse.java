package com.norsavia.web.dashboard.customitems.payloads;

import lombok.Getter;

/**
 * Error body of the custom item templates endpoints: a short code such as "NotFound" beside the
 * message.
 */
@Getter
public class ErrorResponse {
    private final String errorCode;
    private final String message;

    public ErrorResponse(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
