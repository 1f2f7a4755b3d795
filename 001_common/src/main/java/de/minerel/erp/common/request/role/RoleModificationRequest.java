/*
 * Shared base for role update payloads holding a name, remarks and privilege names; only @Getter
 * and @Setter are generated, so equality is inherited rather than generated here.
 */
package de.minerel.erp.common.request.role;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

import java.util.Set;

@Getter
@Setter
public abstract class RoleModificationRequest extends UpdateRequest {

    @Size(max = 100)
    @NotNull
    @Schema(description = """
            Name of the Role""",
            accessMode = Schema.AccessMode.READ_WRITE)
    private String name;

    @Size(max = 250)
    @NotNull
    @Schema(description = """
            Remark of the Role""",
            accessMode = Schema.AccessMode.READ_WRITE)
    private String remarks;

    /**
     * Must be present but may be empty; as a Set, duplicate privilege names collapse to one entry.
     */
    @NotNull
    @Schema(description = """
            Privileges of the Role""")
    private Set<String> privileges;

}
