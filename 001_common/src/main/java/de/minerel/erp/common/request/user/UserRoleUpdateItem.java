/*
 * Names one role by id; equality by id lets a Set of roles hold each id once.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Schema(description = "A role given to the user")
public class UserRoleUpdateItem {

    @Schema(description = "Id of the role")
    private Long id;
}
