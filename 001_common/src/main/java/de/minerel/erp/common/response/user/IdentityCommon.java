package de.minerel.erp.common.response.user;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Identity of a user; UserCommon holds a set of them. No mapper fills it yet, so it has no fields.
 */
@Schema(description = "Identity of a User")
public class IdentityCommon {
}
