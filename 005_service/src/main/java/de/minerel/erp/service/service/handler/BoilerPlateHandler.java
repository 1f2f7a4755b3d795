/*
 * Looks up boiler-plate texts by key in three ways: the first match for one key, all entries for
 * several keys with a check that each key was found, or a map from key and stage type to text.
 * Queries use Specification filters built by BoilerPlateRepository, and keys that are required but
 * absent raise ResourceNotFoundException. The update and delete hooks return items unchanged, so
 * the inherited flow runs as is.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.generic.BoilerPlate;
import de.minerel.erp.service.model.jpa.generic.EBoilerPlateKey;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.repository.BoilerPlateRepository;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class BoilerPlateHandler extends BaseHandler<BoilerPlate> {

    private static final Logger log = LogManager.getLogger(BoilerPlateHandler.class);

    private final BoilerPlateRepository repository;

    @Autowired
    public BoilerPlateHandler(final StandardPersistenceHelper standardPersistenceHelper, final BoilerPlateRepository repository) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }


    @Override
    protected Class<BoilerPlate> clazz() {
        return BoilerPlate.class;
    }

    @Nonnull
    @Override
    protected BoilerPlate beforeUpdate(@NonNull final BoilerPlate item) {
        return item;
    }

    @Nonnull
    @Override
    protected BoilerPlate afterUpdate(@NonNull final BoilerPlate item) {
        return item;
    }

    @Nonnull
    @Override
    protected BoilerPlate afterDelete(@NonNull final BoilerPlate item) {
        return item;
    }

    @Nonnull
    @Override
    protected BoilerPlate beforeDelete(@NonNull final BoilerPlate item) {
        return item;
    }

    @Nonnull
    public BoilerPlate byBoilerPlateKeyFailing(@NonNull final EBoilerPlateKey boilerPlateKey) {

        // A key may exist for several stage types, so the first of its boiler plates is returned.
        final Optional<BoilerPlate> candidate =
                repository.findAll(Specification.where(BoilerPlateRepository.filter(boilerPlateKey))).stream().findFirst();

        if (candidate.isEmpty()) {
            throw ResourceNotFoundException.of(
                    BoilerPlate.class.getSimpleName(),
                    FieldNamesFactory.simpleFieldName(EField.BOILER_PLATE_KEY),
                    boilerPlateKey.name()
            );
        }

        return candidate.get();
    }

    /**
     * Fails if any requested key has no entry at all. When a key has several entries, all of them
     * are returned.
     */
    @Nonnull
    public Iterable<BoilerPlate> byKeysFailing(@NonNull final Iterable<EBoilerPlateKey> boilerPlateKeys) {

        final List<BoilerPlate> all =
                repository.findAll(Specification.where(BoilerPlateRepository.filter(boilerPlateKeys)));

        final Iterable<EBoilerPlateKey> foundKeys = IterableHelper.stream(all)
                .map(BoilerPlate::getBoilerPlateKey)
                .collect(Collectors.toSet());

        // The requested keys minus the found keys. For example, requesting K1, K2 and K3 when only
        // K1 and K3 have entries leaves K2. Duplicate requested keys collapse in the set copy, and
        // an empty request gives an empty difference, so no exception is thrown.
        final Set<EBoilerPlateKey> difference = Sets.difference(
                ImmutableSet.copyOf(boilerPlateKeys),
                ImmutableSet.copyOf(foundKeys)
        ).immutableCopy();

        if (!difference.isEmpty()) {

            // Every missing key is named in one exception, for example "K2, K4" when two keys are
            // absent.
            final String idsNotFound = ID_JOINER.join(difference);

            throw ResourceNotFoundException.of(
                    EBoilerPlateKey.class.getSimpleName(),
                    FieldNamesFactory.simpleFieldName(EField.BOILER_PLATE_KEY),
                    idsNotFound
            );
        }

        // Returned as an immutable copy, so callers cannot change the list.
        return ImmutableList.copyOf(all);
    }

    /**
     * Unlike byKeysFailing, missing keys are not reported: they simply have no map entry. Each
     * entry is keyed by the pair of its key and stage type and maps to its text value.
     */
    @Nonnull
    public Map<Pair<EBoilerPlateKey, EQStageType>, String> byKeysAsMap(
            @NonNull final Iterable<EBoilerPlateKey> boilerPlateKeys
    ) {
        final List<BoilerPlate> all =
                repository.findAll(Specification.where(BoilerPlateRepository.filter(boilerPlateKeys)));

        return MapsHelper.mapKeyAndValue(
                all,
                item -> Pair.of(item.getBoilerPlateKey(), item.getStageType()),
                BoilerPlate::getValue
        );
    }
}
