/*
 * Validation outcome built through of(success, messages), with Lombok accessors and value methods.
 */
package de.minerel.erp.common.response.validation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of a validation with the translated messages.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class ValidationResultCommon {

    /**
     * A primitive, so the no-args constructor leaves it false.
     */
    private boolean success;

    private List<String> messages;

}
