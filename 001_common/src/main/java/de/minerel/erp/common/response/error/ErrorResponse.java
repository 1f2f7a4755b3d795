/*
 * Carries the body of an error answer: the HTTP status, its name, a message and a list of
 * per-field details, each a nested Detail.
 */
package de.minerel.erp.common.response.error;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
@Schema(description = "Error answer of the service")
public class ErrorResponse {

    @Schema(description = "HTTP status code")
    private int status;

    @Schema(description = "HTTP status name")
    private String error;

    @Schema(description = "Message of the error")
    private String message;

    /**
     * Nothing here bounds or defaults this list, so it stays null unless it is set.
     */
    @Schema(description = "Details per field")
    private List<Detail> details;

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    @AllArgsConstructor(staticName = "of")
    public static class Detail {

        @Schema(description = "Path of the field")
        private String field;

        @Schema(description = "Translated message")
        private String message;

        /**
         * Kept beside the translated message, so a client receives both wordings.
         */
        @Schema(description = "Original (untranslated) message")
        private String originalMessage;

        @Schema(description = "The rejected value")
        private String rejectedValue;

        @Schema(description = "Key of the message")
        private String messageKey;

        @Schema(description = "Allowed values or bounds")
        private List<String> allowedArguments;
    }
}
