/*
 * Supplies the prefix for entity and stage numbers. It reads the prefix lazily from the default
 * generic configuration record, or from the company's default contract number prefix when no
 * record exists. The value is kept in a field until refresh() clears it, so later changes to the
 * stored configuration show only after refresh.
 */
package de.minerel.erp.service.service.service;

import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationGeneric;
import de.minerel.erp.service.service.handler.ConfigurationGenericHandler;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigService {

    private final CompanyConfig companyConfig;
    private final ConfigurationGenericHandler configurationGenericHandler;
    /**
     * Empty means "not loaded yet", not "no prefix". Once loaded, the field always holds a value.
     */
    private Optional<String> stageOrEntityNumberPrefix = Optional.empty();

    @Autowired
    public ConfigService(@Nonnull final CompanyConfig companyConfig,
                         @Nonnull final ConfigurationGenericHandler configurationGenericHandler) {
        this.companyConfig = companyConfig;
        this.configurationGenericHandler = configurationGenericHandler;
    }

    public void refresh() {
        // Clears only the cached value. The next call to getStageOrEntityNumberPrefix reads the
        // configuration again.
        stageOrEntityNumberPrefix = Optional.empty();
    }

    @Nonnull
    public String getStageOrEntityNumberPrefix() {
        if (stageOrEntityNumberPrefix.isEmpty()) {
            stageOrEntityNumberPrefix = Optional.of(readStageOrEntityNumberPrefix());
        }

        return stageOrEntityNumberPrefix.get();
    }

    @Nonnull
    private String readStageOrEntityNumberPrefix() {
        // If the record exists but its prefix getter returns null, Optional.map yields empty and
        // the company default is used.
        return configurationGenericHandler
                .getDefaultNotFailing()
                .map(ConfigurationGeneric::getEntityAndStageNumberPrefix)
                .orElse(companyConfig.getContractNumberPrefixDefault());
    }
}
