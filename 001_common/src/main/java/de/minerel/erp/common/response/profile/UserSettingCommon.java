/*
 * A user's key/value setting that inherits its base entity fields from EntityBaseCommon. Lombok's
 * toString and equals/hashCode also call the superclass versions, so comparison covers more than
 * key and value.
 */
package de.minerel.erp.common.response.profile;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Schema(description = "A key/value setting of a user")
public class UserSettingCommon extends EntityBaseCommon {

    /**
     * READ_ONLY affects only the schema; Lombok still generates setters for both fields.
     */
    @Schema(accessMode = READ_ONLY, description = "Key of the setting")
    private String key;

    @Schema(accessMode = READ_ONLY, description = "Value of the setting")
    private String value;
}
