/*
 * Works out addendum numbers for the stages of a QEntity. existingAddendumNumbers gathers the
 * entity's stages that count as numbered addenda, keyed by addendum number, and can exclude given
 * stages or keep only one version. determineAvailableAddendumNumber takes the highest existing key
 * and adds one, except for stage types in ZERO_ADDENDUM_NUMBER, which get 0.
 */
package de.minerel.erp.service.helper;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class QEntityHelper {

  @Nonnull
  @VisibleForTesting
  public static Long determineAvailableAddendumNumber(@NonNull final Quotation stage) {
    final EQStageType stageType = stage.getStageType();
    // Stage types in ZERO_ADDENDUM_NUMBER get 0 without looking at their sibling stages.
    if (Iterables.contains(EQStageType.ZERO_ADDENDUM_NUMBER, stageType)) {
      return 0L;
    }
    final QEntity qEntity = stage.getQEntity();
    return determineAvailableAddendumNumber(qEntity);
  }

  @Nonnull
  @VisibleForTesting
  public static Long determineAvailableAddendumNumber(@NonNull final QEntity entity) {
    final Multimap<Long, Quotation> existingAddendumNumbers =
        existingAddendumNumbers(entity, ImmutableSet.of());
    final Iterable<Long> existingAddendumNumberLongs = existingAddendumNumbers.keySet();
    // Gaps are not reused: existing numbers {1, 2, 4} give 5, and an entity with no numbered
    // addenda gives 1.
    final Long currentMax =
        Streams.stream(existingAddendumNumberLongs).max(Long::compareTo).orElse(0L);
    return 1L + currentMax;
  }

  @Nonnull
  @VisibleForTesting
  public static Multimap<Long, Quotation> existingAddendumNumbers(@NonNull final Quotation stage,
                                                                  @NonNull final
                                                                  Iterable<Quotation> ignoreStage) {
    final QEntity qEntity = stage.getQEntity();
    final Integer currentVersion = stage.getVersion();
    final Multimap<Long, Quotation> unfiltered =
        existingAddendumNumbers(qEntity, ignoreStage);
    // The result is a filtered view of the unfiltered multimap that keeps only stages whose
    // version equals the given stage's version. A null version matches only null.
    return Multimaps.filterValues(unfiltered, item -> Objects.equals(item.getVersion(),
        currentVersion));
  }

  @Nonnull
  @VisibleForTesting
  public static Multimap<Long, Quotation> existingAddendumNumbers(
      @NonNull final QEntity entity,
      @NonNull final Iterable<Quotation> ignoreStage) {
    // A null stage set is treated as empty, so the result is an empty multimap.
    final Set<Quotation> stages = MoreObjects.firstNonNull(entity.getStages(), ImmutableSet.of());
    // A stage counts only if it has a positive addendum number, is neither TEMPORARY nor ARCHIVED,
    // is not equal to any stage in ignoreStage, and has a type in ADDENDUM_TYPES.
    // ArrayListMultimap keeps duplicates, so two stages with the same number both appear under
    // that key.
    return stages.stream()
                 .filter(item -> null != item.getAddendumNumber() && item.getAddendumNumber() > 0L)
                 .filter(item -> EQStageState.TEMPORARY != item.getStageState())
                 .filter(item -> EQStageState.ARCHIVED != item.getStageState())
                 .filter(item -> !Iterables.contains(ignoreStage, item))
                 .filter(item -> Iterables.contains(EQStageType.ADDENDUM_TYPES,
                     item.getStageType()))
                 .collect(Multimaps.toMultimap(Quotation::getAddendumNumber,
                     item -> item,
                     ArrayListMultimap::create));
  }
}
