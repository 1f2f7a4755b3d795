/*
 * Concrete role update payload; adds nothing to RoleModificationRequest's fields or checks.
 */
package de.minerel.erp.common.request.role;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = """
        User Update Request""")
public class RoleUpdateRequest extends RoleModificationRequest {

}
