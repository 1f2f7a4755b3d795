/*
 * Holds static rules for quotation stages: ended checks, whether measurement may be written for a
 * stage's type and state, discount totals, display names, and mainly building a tree of position
 * groups. positionGroups turns a stage's positions into StagePositionGroup nodes keyed by dotted
 * paths such as "A.B.C", which groupKey, parentKey and standardKeys derive from the four grouping
 * levels. It runs several passes over the positions sorted by sequential number, all sharing one
 * key-to-group map. The passes create comment groups, add missing ancestors, link children to
 * parents, attach comments and positions, and then return the root groups or all groups in key
 * order.
 */
package de.minerel.erp.service.helper;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.minerel.erp.service.helper.comparator.quotation.QuotationPositionSequentialNumberComparator;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.quotation.QEntityTreeStatistics;
import de.minerel.erp.service.model.internal.quotation.StagePositionGroup;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public final class QuotationHelper {

  /**
   * A level equal to "*" is treated as absent by groupKey and by the comment branch of parentKey.
   * standardKeys and the printable branch of parentKey keep it as a normal level.
   */
  public static final String GROUPING_INGORE_CHARS = "*";

  /**
   * True only for an explicit Boolean.TRUE; a null flag counts as not ended.
   */
  public static boolean isQuotationEnded(@NonNull final Quotation quotation) {
    final Boolean flagOrderEnd = quotation.getFlagOrderEnd();
    return Objects.equals(flagOrderEnd, Boolean.TRUE);
  }

  public static boolean isStageEnded(@NonNull final Quotation stage) {
    final EQStageState stageState = stage.getStageState();
    return EQStageState.ARCHIVED == stageState;
  }

  /**
   * True only when the flag is explicitly FALSE; a null flag yields false.
   */
  public static boolean isQuotationCommissionNumberPresentAndNeeded(@NonNull final Quotation quotation) {
    final Boolean flagMeasurementWithoutCommissionNumberAllowed =
        quotation.getFlagMeasurementWithoutCommissionNumberAllowed();
    return Objects.equals(flagMeasurementWithoutCommissionNumberAllowed, Boolean.FALSE);
  }

  public static boolean isNotAllowedToWriteMeasurement(@NonNull final Quotation stage) {
    return !isAllowedToWriteMeasurement(stage);
  }

  /**
   * Checks five allow rules in order and returns true at the first match; every other combination
   * of type and state is denied.
   */
  public static boolean isAllowedToWriteMeasurement(@NonNull final Quotation stage) {
    final EQStageType stageType = stage.getStageType();
    final EQStageState stageState = stage.getStageState();

    if (
        stageType == EQStageType.COMMISSION
            &&
            Iterables.contains(EQStageState.ACCOUNTABLE_STAGE_STATES, stageState)
    ) {
      return true;
    }
    if (
        Iterables.contains(EQStageType.ADDENDUM_TYPES, stageType)
            &&
            Iterables.contains(EQStageState.ACCOUNTABLE_STAGE_STATES, stageState)
    ) {
      return true;
    }
    // Allow measurement input for addendum types if [Status] = {Submitted} AND
    // measurement without commission number is allowed
    if (
        Iterables.contains(EQStageType.ADDENDUM_TYPES, stageType)
            &&
            ImmutableSet.of(EQStageState.SUBMITTED).contains(stageState)
            &&
            Boolean.TRUE.equals(stage.getFlagMeasurementWithoutCommissionNumberAllowed())
    ) {
      return true;
    }
    // Cost-unit commission types also accept the additional-measurement states, and they need no
    // flag.
    if (
        stageType == EQStageType.COMMISSION__COST_UNIT
            ||
            stageType == EQStageType.COMMISSION__COST_UNIT__CE
    ) {
      if (
          Iterables.contains(EQStageState.ACCOUNTABLE_STAGE_STATES, stageState)
              ||
              Iterables.contains(EQStageState.ADDITIONAL_MEASUREMENT_STAGE_STATES,
                  stageState)
      ) {
        return true;
      }
    }
    // Allow measurement input for [Stage Type] = {Quotation} if [Status] = {Submitted, Commission Designated}
    // AND measurement without commission number is allowed
    if (
        stageType == EQStageType.QUOTATION
            &&
            ImmutableSet.of(EQStageState.SUBMITTED, EQStageState.DESIGNATED_COMMISSION)
                        .contains(stageState)
            &&
            Boolean.TRUE.equals(stage.getFlagMeasurementWithoutCommissionNumberAllowed())
    ) {
      return true;
    }
    return false;
  }

  @Nonnull
  public static BigDecimal discount(@NonNull final AddendumDiscount quotationDiscount) {
    // Null parts count as zero; e.g. a general discount of 3 with a null other discount gives 3.
    final BigDecimal generalDiscount =
        MoreObjects.firstNonNull(quotationDiscount.getGeneralDiscount(), BigDecimal.ZERO);
    final BigDecimal otherDiscount =
        MoreObjects.firstNonNull(quotationDiscount.getOtherDiscount(), BigDecimal.ZERO);
    return generalDiscount.add(otherDiscount);
  }

  @Nonnull
  public static String stageName(@NonNull final QEntityTreeStatistics quotation) {
    final String alias = quotation.getStageAlias();
    final String qNumber = quotation.getStageQNumber();
    final String quotationNumber = quotation.getStageQuotationNumber();

    final Integer version = quotation.getVersion();
    // The suffix is appended without a separator, e.g. "Q-17" with version 2 gives "Q-17[Ver. 2]".
    // A null version adds nothing.
    final String versionString = null != version
        ? String.format("[Ver. %s]", version)
        : "";

    // Prefers a non-blank alias, then a non-blank Q number, and otherwise uses the quotation
    // number as it is. String concatenation turns a null quotation number into the text "null".
    return
        StringUtils.isNotBlank(alias)
            ? (alias + versionString)
            : (StringUtils.isNotBlank(qNumber) ? (qNumber + versionString) :
                (quotationNumber + versionString));

  }

  @Nonnull
  public static String stageName(@NonNull final Quotation quotation) {
    final String alias = quotation.getAlias();
    final String qNumber = quotation.getQNumber();
    final String quotationNumber = quotation.getQuotationNumber();

    // Same preference order as the statistics overload, without the version suffix.
    return
        StringUtils.isNotBlank(alias) ? alias :
            (StringUtils.isNotBlank(qNumber) ? qNumber : quotationNumber);

  }

  @Nonnull
  public static Iterable<StagePositionGroup> positionGroups(@NonNull final Quotation stage,
                                                            final boolean generateStructureFromRemark
                                                            , final boolean flatten) {

    // for Stage Type: Cost Estimate, keep all PositionType = JUMBO_CHILD
    final EQStageType stageType = stage.getStageType();
    final boolean keepPositionChild = stageType == EQStageType.COMMISSION__COST_ESTIMATE;

    // Every stage type other than COMMISSION__COST_ESTIMATE drops JUMBO_CHILD positions before
    // grouping.
    return positionGroups(stage, generateStructureFromRemark, flatten, keepPositionChild);
  }

  @Nonnull
  public static Iterable<StagePositionGroup> positionGroups(@NonNull final Quotation stage,
                                                            final boolean generateStructureFromRemark
                                                            , final boolean flatten,
                                                            final boolean keepPositionChild) {

    // Shared by all passes. The first insertion of a key wins, so the earliest position in
    // sequential order fixes that group's id and texts.
    final Map<String, StagePositionGroup> positionInGroups = Maps.newLinkedHashMap();

    final Set<QuotationPosition> positions =
        MoreObjects.firstNonNull(stage.getQuotationPositions(), ImmutableSet.of());

    // on demand, keep all PositionType = JUMBO_CHILD
    final Set<QuotationPosition> positionsFiltered =
        positions
            .stream()
            .filter(
                item -> keepPositionChild
                    ||
                    !Iterables.contains(EPositionType.JUMBO_CHILD,
                        item.getPositionType())).collect(Collectors.toSet());

    // Sorting by sequential number makes the passes deterministic: when two comments share a key,
    // the earlier one creates the group.
    final List<QuotationPosition> positionsSorted = ImmutableList
        .sortedCopyOf(QuotationPositionSequentialNumberComparator.of(),
            positionsFiltered);

    // Generated groups take ids starting one past the highest position id, so they cannot clash
    // with real ids. E.g. a maximum id of 40 gives 41, 42, and so on; an empty stage starts at 1.
    final Long maxId =
        positionsFiltered.stream().map(QuotationPosition::getId).max(Long::compareTo).orElse(0L);
    final AtomicLong fallbackId = new AtomicLong(1 + maxId);

    // First pass: each comment creates a natural group for its own key. Later comments with the
    // same key are skipped here and attached in the fill pass.
    for (QuotationPosition position : positionsSorted) {
      final EPositionType positionType = position.getPositionType();
      if (EPositionType.COMMENT == positionType) {
        final String key = groupKey(position);
        if (!positionInGroups.containsKey(key)) {
          final StagePositionGroup positionGroup = StagePositionGroup.natural();
          positionGroup.setId(position.getId());
          positionGroup.setKey(key);
          positionGroup.setShortText(StringUtils.trimToEmpty(position.getShortText()));
          positionGroup.setLongText(StringUtils.trimToEmpty(position.getLongText()));
          positionInGroups.put(key, positionGroup);
        }
      }
    }
    // Second pass: walks from each position's key up through every dotted prefix and creates
    // generated groups for any that are missing. Each generated ancestor copies the texts of the
    // first position that needed it.
    for (QuotationPosition position : positionsSorted) {

      final EPositionType positionType = position.getPositionType();
      // When generateStructureFromRemark is false, only grouping position types create ancestors.
      // Other positions later land only in groups that already exist.
      if (!generateStructureFromRemark &&
          !Iterables.contains(EPositionType.GROUPING_POSITION_TYPES, positionType)) {
        // we dont want any generated Elements AND we have no Grouping-Types (Jumbo, Comment...)
        continue;
      }

      String parentKey = groupKey(position);
      // The body runs at least once, so a blank key creates a group keyed "". E.g. "A.B.C" ensures
      // "A.B.C", "A.B" and "A", then stops when parentKey("A") returns "".
      do { // Parent full Tree
        if (!positionInGroups.containsKey(parentKey)) {
          final StagePositionGroup positionGroup = StagePositionGroup.generated();
          positionGroup.setId(fallbackId.getAndIncrement());
          positionGroup.setKey(parentKey);
          positionGroup.setShortText(StringUtils.trimToEmpty(position.getShortText()));
          positionGroup.setLongText(StringUtils.trimToEmpty(position.getLongText()));
          positionInGroups.put(parentKey, positionGroup);
        }
        parentKey = parentKey(parentKey);
      } while (StringUtils.isNotBlank(parentKey));
    }


    // Third pass: links each group to the group at its dotted prefix. The identity check stops the
    // "" group from becoming its own child, since parentKey("") is also "". If a "" group exists,
    // every single-level group becomes its child.
    for (Map.Entry<String, StagePositionGroup> entries : positionInGroups.entrySet()) {
      final String key = entries.getKey();
      final StagePositionGroup value = entries.getValue();
      final String parentKey = parentKey(key);
      final StagePositionGroup parent = positionInGroups.get(parentKey);
      if (null != parent && value != parent) {
        //noinspection UnstableApiUsage
        parent.getChildren().put(key, value);
      }
    }


    // Fourth pass: relinks comment groups using the position's own parent key, which drops the
    // last non-ignored level rather than the last dot segment. E.g. levels A, *, C give the group
    // key "A.*.C" and the parent "A", while pass three linked it under "A.*".
    for (QuotationPosition position : positionsSorted) {
      final String key;
      final EPositionType positionType = position.getPositionType();
      key = groupKey(position);
      final String parentKey = parentKey(position);

      // A comment whose levels are all blank or "*" has parent key "" and is left unlinked as a
      // root.
      final boolean root =
          positionType == EPositionType.COMMENT &&
              StringUtils.isBlank(parentKey);
      //noinspection StatementWithEmptyBody
      if (root) {
        // first item /root
      } else if (
          positionType == EPositionType.COMMENT &&
              !StringUtils.equals(key, parentKey)) {

        final StagePositionGroup current = positionInGroups.get(key);

        // The parent must already exist from the earlier passes; otherwise the whole call fails
        // with IllegalArgumentException instead of returning a partial tree.
        if (positionInGroups.containsKey(parentKey)) {
          final StagePositionGroup parent = positionInGroups.get(parentKey);
          final Map<String, StagePositionGroup> children = parent.getChildren();
          children.put(current.getKey(), current);
        } else {
          // a necessary group-element lies in the HALO
          throw new IllegalArgumentException("Should never Happen:" + parentKey);
        }
      }
    }

    // Fifth pass: each comment joins its group's comment list. Each grouping-child position type
    // joins the group at its standardKeys path.
    for (QuotationPosition position : positionsSorted) {
      final String key;
      final EPositionType positionType = position.getPositionType();
      if (positionType == EPositionType.COMMENT) {
        // fill in the comments
        key = groupKey(position);
        if (positionInGroups.containsKey(key)) {
          final StagePositionGroup positionGroup = positionInGroups.get(key);
          positionGroup.getComments().add(position);
        } else {
          final StagePositionGroup positionGroup = StagePositionGroup.generated();
          positionGroup.setId(position.getId());
          positionGroup.setKey(key);
          positionGroup.setShortText(StringUtils.trimToEmpty(position.getShortText()));
          positionGroup.setLongText(StringUtils.trimToEmpty(position.getLongText()));
          positionInGroups.put(key, positionGroup);
        }
      } else if (Iterables
          .contains(EPositionType.GROUPING_CHILDREN_POSITION_TYPES, positionType
          )) {
        // fill in the standard positions
        key = standardKeys(position);
        if (positionInGroups.containsKey(key)) {
          final StagePositionGroup positionGroup = positionInGroups.get(key);
          positionGroup.getPositions().add(position);
        } else if (generateStructureFromRemark) {
          // a necessary group-element lies in the HALO
          throw new IllegalArgumentException(
              "Should never Happen as we defined already all possible Groups for key: " +
                  key);
        } else {
          // ok, no direct handling structure
        }
      }
    }
    // The TreeSet orders keys as strings, not numbers: "1" < "1.2" < "10" < "2".
    final Set<String> allKeys = Sets.newTreeSet(positionInGroups.keySet());
    final Set<String> childrenKeys = Sets.newLinkedHashSet();

    // Collects every key that appears as a child anywhere, so the non-flattened output can skip
    // those keys.
    for (String s : allKeys) {
      final StagePositionGroup positionGroup = positionInGroups.get(s);
      //noinspection UnstableApiUsage
      final Map<String, StagePositionGroup> children =
          MoreObjects.firstNonNull(positionGroup.getChildren(), ImmutableMap.of());
      //noinspection UnstableApiUsage
      childrenKeys.addAll(children.keySet());
    }

    final ImmutableList.Builder<StagePositionGroup> positionGroupsSorted = ImmutableList.builder();

    // With flatten, every group is returned. Otherwise only groups that are nobody's child, the
    // roots, are returned.
    for (String currentKey : allKeys) {

      if (flatten) {
        // on demand, ALL children will be extracted
      } else if (childrenKeys.contains(currentKey)) {
        // skip: is a child
        continue;
      }

      positionGroupsSorted.add(positionInGroups.get(currentKey));
    }
    return positionGroupsSorted.build();
  }

  /**
   * Uses the deepest level that is non-blank and not "*", and includes all higher levels as they
   * are. E.g. A, *, C, blank gives "A.*.C", and A, B, *, blank gives "A.B". Joiner throws
   * NullPointerException if a higher level is null while a deeper one is used.
   */
  @Nonnull
  @VisibleForTesting
  static String groupKey(@NonNull final QuotationPosition position) {

    final String g1 = position.getGroupingElementLevel1();
    final String g2 = position.getGroupingElementLevel2();
    final String g3 = position.getGroupingElementLevel3();
    final String g4 = position.getGroupingElementLevel4();

    final List<String> currentKey = Lists.newArrayList();

    if (StringUtils.isNotBlank(g4) && !StringUtils.equalsAny(g4, GROUPING_INGORE_CHARS)) {
      currentKey.add(g1);
      currentKey.add(g2);
      currentKey.add(g3);
      currentKey.add(g4);
    } else if (StringUtils.isNotBlank(g3) && !StringUtils.equalsAny(g3, GROUPING_INGORE_CHARS)) {
      currentKey.add(g1);
      currentKey.add(g2);
      currentKey.add(g3);
    } else if (StringUtils.isNotBlank(g2) && !StringUtils.equalsAny(g2, GROUPING_INGORE_CHARS)) {
      currentKey.add(g1);
      currentKey.add(g2);
    } else if (StringUtils.isNotBlank(g1) && !StringUtils.equalsAny(g1, GROUPING_INGORE_CHARS)) {
      currentKey.add(g1);
    }
    return Joiner.on('.').join(currentKey);
  }

  @Nonnull
  @VisibleForTesting
  static String parentKey(@NonNull final QuotationPosition position) {
    final String g1 = position.getGroupingElementLevel1();
    final String g2 = position.getGroupingElementLevel2();
    final String g3 = position.getGroupingElementLevel3();
    final String g4 = position.getGroupingElementLevel4();

    final EPositionType positionType = position.getPositionType();

    final List<String> currentKey = Lists.newArrayList();

    if (positionType == EPositionType.COMMENT) {
      if (StringUtils.isNotBlank(g1) && !StringUtils.equalsAny(g1, GROUPING_INGORE_CHARS)) {
        currentKey.add(g1);
      }
      if (StringUtils.isNotBlank(g2) && !StringUtils.equalsAny(g2, GROUPING_INGORE_CHARS)) {
        currentKey.add(g2);
      }
      if (StringUtils.isNotBlank(g3) && !StringUtils.equalsAny(g3, GROUPING_INGORE_CHARS)) {
        currentKey.add(g3);
      }
      if (StringUtils.isNotBlank(g4) && !StringUtils.equalsAny(g4, GROUPING_INGORE_CHARS)) {
        currentKey.add(g4);
      }
      if (!currentKey.isEmpty()) {
        currentKey.remove(currentKey.size() - 1);
      }
    } else if (Iterables.contains(EPositionType.PRINTABLE_POSITIONS, positionType)) {
      if (StringUtils.isNotBlank(g1)) {
        currentKey.add(g1);
      }
      if (StringUtils.isNotBlank(g2)) {
        currentKey.add(g2);
      }
      if (StringUtils.isNotBlank(g3)) {
        currentKey.add(g3);
      }
      if (StringUtils.isNotBlank(g4)) {
        currentKey.add(g4);
      }
    }
    return Joiner.on('.').join(currentKey);
  }

  @Nonnull
  @VisibleForTesting
  static String parentKey(@NonNull final String input) {
    if (input.contains(".")) {
      return StringUtils.substringBeforeLast(input, ".");
    }
    return "";
  }

  @Nonnull
  @VisibleForTesting
  static String standardKeys(@NonNull final QuotationPosition position) {
    final String g1 = position.getGroupingElementLevel1();
    final String g2 = position.getGroupingElementLevel2();
    final String g3 = position.getGroupingElementLevel3();
    final String g4 = position.getGroupingElementLevel4();
    final EPositionType positionType = position.getPositionType();
    final List<String> currentKey = Lists.newArrayList();
    if (Iterables.contains(EPositionType.PRINTABLE_POSITIONS, positionType)) {
      if (StringUtils.isNotBlank(g4)) {
        currentKey.add(g1);
        currentKey.add(g2);
        currentKey.add(g3);
        currentKey.add(g4);
      } else if (StringUtils.isNotBlank(g3)) {
        currentKey.add(g1);
        currentKey.add(g2);
        currentKey.add(g3);
      } else if (StringUtils.isNotBlank(g2)) {
        currentKey.add(g1);
        currentKey.add(g2);
      } else if (StringUtils.isNotBlank(g1)) {
        currentKey.add(g1);
      }
    }
    return Joiner.on('.').join(currentKey);
  }

}
