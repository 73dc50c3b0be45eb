/*
 * Wraps one text message as a response body with a single message field.
 */
package com.norsavia.web.dashboard.common;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MessageResponse {
    private String message;

    public MessageResponse(String message) {
        this.message = message;
    }
}
