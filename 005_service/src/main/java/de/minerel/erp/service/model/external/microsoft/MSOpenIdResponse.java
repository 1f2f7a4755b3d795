package de.minerel.erp.service.model.external.microsoft;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of the Microsoft identity platform token endpoint; only the id token is read.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class MSOpenIdResponse {

    /**
     * Maps the snake_case key id_token; all other keys of the answer are skipped, so new fields
     * from the endpoint do not break parsing.
     */
    @JsonProperty("id_token")
    private String idToken;
}
