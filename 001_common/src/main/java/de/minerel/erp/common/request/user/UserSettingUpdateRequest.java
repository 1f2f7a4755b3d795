/*
 * One key and value pair, both unconstrained strings, so either may be null or empty when it
 * arrives.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "A key/value setting of the signed-in user")
public class UserSettingUpdateRequest {

    @Schema(description = "Key of the setting")
    private String key;

    @Schema(description = "Value of the setting")
    private String value;
}
