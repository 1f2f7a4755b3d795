/*
 * Builds, once after construction, a lookup from every EPrivilege constant to a PrivilegeCommon
 * carrying the constant's name and its German and English descriptions. Later calls to map answer
 * from this prebuilt map.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.minerel.erp.common.response.role.PrivilegeCommon;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.service.MessageService;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PrivilegeMapper {

    /**
     * The field is static, so every instance reads the same map. It stays empty until
     * initPrivilegeMap has run.
     */
    private static Map<EPrivilege, PrivilegeCommon> PRIVILEGE_MAP = ImmutableMap.of();

    private final MessageService messageService;

    /**
     * Runs after injection because the descriptions come from the injected MessageService.
     */
    @PostConstruct
    public void initPrivilegeMap() {
        final ImmutableMap.Builder<EPrivilege, PrivilegeCommon> privilegeMapBuilder = ImmutableMap.builder();
        for (final EPrivilege value : EPrivilege.values()) {
            final String descriptionEN = messageService.getEN(value);
            final String descriptionDE = messageService.getDE(value);
            privilegeMapBuilder.put(value, PrivilegeCommon.of(
                    value.name(),
                    descriptionDE, descriptionEN));
        }
        PRIVILEGE_MAP = privilegeMapBuilder.build();
        ImmutableList.copyOf(PRIVILEGE_MAP.values());
    }

    /**
     * A plain map lookup; the result is only present once the map has been built.
     */
    @NonNull
    public PrivilegeCommon map(@NonNull final EPrivilege privilege) {
        return PRIVILEGE_MAP.get(privilege);
    }

}
