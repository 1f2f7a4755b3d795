/*
 * Derives money figures and labels for measurements and arranges a measurement's positions into
 * nested groups. The wage-factor, purchase-price and selling-price overloads accept four
 * measurement views (entity, dashboard, index entry, export), read the same overall getters from
 * each and count a null amount as zero. positionGroups builds the group tree in four passes over
 * the sorted positions, using groupKey, parentKey and standardKeys to turn the four grouping
 * levels into dot-joined keys such as "1.2.3". The class holds no state: every method is static
 * and works only on its arguments, apart from the shared FN_JUMBO_PROD function.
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

import de.minerel.erp.service.helper.comparator.measurement.MeasurementPositionGroupingLevelComparator;
import de.minerel.erp.service.model.internal.measurement.MeasurementDashboard;
import de.minerel.erp.service.model.internal.measurement.MeasurementExport;
import de.minerel.erp.service.model.internal.measurement.MeasurementPositionGroup;
import de.minerel.erp.service.model.jpa.measurement.EReleaseOrderOrigin;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.search.MeasurementIndexEntry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static helpers; each overload family applies the same formula to a different
 * measurement view, so a change to one formula has to be repeated in every overload of it.
 */
public class MeasurementHelper {

    /** Aggregated price for internal jumbo positions, the product for all others. */
    public static final Function<MeasurementPosition, BigDecimal> FN_JUMBO_PROD = item -> {
        final EPositionType positionType = item.getPositionType();
        // The type is compared with ==, so a null position type falls through to getProduct just
        // like every type other than JUMBO_INTERNAL_TYPE_A.
        if (EPositionType.JUMBO_INTERNAL_TYPE_A == positionType) {
            return item.getPriceAggregated();
        } else {
            return item.getProduct();
        }
    };

    /**
     * Null overall wages become zero here, so a measurement with a missing wage gets a factor of
     * zero from the two-argument overload instead of failing on arithmetic with null.
     */
    @Nonnull
    public static BigDecimal wageFactor(@NonNull final MeasurementDashboard measurement) {
        final BigDecimal companyWage = MoreObjects.firstNonNull(measurement.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal squadWage = MoreObjects.firstNonNull(measurement.getSquadWageOverall(), BigDecimal.ZERO);
        return MeasurementHelper.wageFactor(companyWage, squadWage);
    }

    @Nonnull
    public static BigDecimal wageFactor(@NonNull final Measurement measurement) {
        final BigDecimal companyWage = MoreObjects.firstNonNull(measurement.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal squadWage   = MoreObjects.firstNonNull(measurement.getSquadWageOverall(), BigDecimal.ZERO);
        return MeasurementHelper.wageFactor(companyWage, squadWage);
    }

    @Nonnull
    public static BigDecimal wageFactor(@NonNull final MeasurementIndexEntry measurement) {
        final BigDecimal companyWage = MoreObjects.firstNonNull(measurement.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal squadWage   = MoreObjects.firstNonNull(measurement.getSquadWageOverall(), BigDecimal.ZERO);
        return MeasurementHelper.wageFactor(companyWage, squadWage);
    }

    /**
     * The factor is already rounded to two places, so the percentage carries two decimals, e.g. a
     * factor of 0.33 gives 33.00.
     */
    @Nonnull
    public static BigDecimal wagePercentage(@NonNull final Measurement measurement) {
        final BigDecimal wageFactor = wageFactor(measurement);
        return wageFactor.multiply(BigDecimal.valueOf(100L));
    }

    @Nonnull
    public static BigDecimal wagePercentage(@NonNull final MeasurementIndexEntry measurement) {
        final BigDecimal wageFactor = wageFactor(measurement);
        return wageFactor.multiply(BigDecimal.valueOf(100L));
    }

    @Nonnull
    public static BigDecimal wageFactor(@NonNull final MeasurementExport measurementExport) {
        final BigDecimal companyWage = MoreObjects.firstNonNull(measurementExport.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal squadWage   = MoreObjects.firstNonNull(measurementExport.getSquadWageOverall(), BigDecimal.ZERO);
        return MeasurementHelper.wageFactor(companyWage, squadWage);
    }

    /**
     * Shared core of all wageFactor overloads; the view-specific overloads only turn null amounts
     * into zero before delegating here.
     */
    @Nonnull
    public static BigDecimal wageFactor(@NonNull final BigDecimal companyWage,
                                        @NonNull final BigDecimal squadWage
    ) {
        // Guards the division against a zero squad wage; a zero company wage also gives zero,
        // which the division would produce anyway, only with a different scale.
        if (BigDecimalHelper.anyZero(companyWage, squadWage)) {
            return BigDecimal.ZERO;
        }
        // Rounds to two decimals half-up, e.g. 1000 / 3000 gives 0.33 and 1500 / 1200 gives 1.25.
        return companyWage.divide(squadWage, 2, RoundingMode.HALF_UP);
    }

    /**
     * Sums company wage, material purchase price and external-service purchase price, each treated
     * as zero when null, e.g. 100 + 50 + null gives 150.
     */
    @Nonnull
    public static BigDecimal notAccountedPurchasePrice(@NonNull final MeasurementDashboard measurement) {
        final BigDecimal first  = MoreObjects.firstNonNull(measurement.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal second = MoreObjects.firstNonNull(measurement.getMaterialPurchasePriceOverall(), BigDecimal.ZERO);
        final BigDecimal third  = MoreObjects.firstNonNull(measurement.getExternalServicePurchasePriceOverall(), BigDecimal.ZERO);

        return first.add(second).add(third);
    }

    /**
     * Chooses the label by release-order origin: PSS gets a prefixed id, PSX returns its number
     * unchanged, and any other origin, including null, returns a fixed error text.
     */
    @Nonnull
    public static String pssOrPsxNumber(@NonNull final MeasurementDashboard measurement) {
        final EReleaseOrderOrigin releaseOrderOrigin = measurement.getReleaseOrderOrigin();
        if (EReleaseOrderOrigin.PSS == releaseOrderOrigin) {
            return "PSS: " + measurement.getPssId();
        } else if (EReleaseOrderOrigin.PSX == releaseOrderOrigin) {
            return measurement.getPsxNumber();
        } else {
            return "Datenfehler (PSS/PSQ)";
        }
    }

    /**
     * Follows the same origin switch as pssOrPsxNumber, so the number and the state shown for a
     * measurement always come from the same source; other origins give "UNKNOWN".
     */
    @Nonnull
    public static String pssOrPsxState(@NonNull final MeasurementDashboard measurement) {
        final EReleaseOrderOrigin releaseOrderOrigin = measurement.getReleaseOrderOrigin();
        if (EReleaseOrderOrigin.PSS == releaseOrderOrigin) {
            return measurement.getPssState();
        } else if (EReleaseOrderOrigin.PSX == releaseOrderOrigin) {
            return measurement.getPsxState();
        } else {
            return "UNKNOWN";
        }
    }

    @Nonnull
    public static BigDecimal notAccountedPurchasePrice(@NonNull final Measurement measurement) {
        final BigDecimal first  = MoreObjects.firstNonNull(measurement.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal second = MoreObjects.firstNonNull(measurement.getMaterialPurchasePriceOverall(), BigDecimal.ZERO);
        final BigDecimal third  = MoreObjects.firstNonNull(measurement.getExternalServicePurchasePriceOverall(), BigDecimal.ZERO);

        return first.add(second).add(third);
    }

    @Nonnull
    public static BigDecimal notAccountedPurchasePrice(@NonNull final MeasurementIndexEntry measurement) {
        final BigDecimal first  = MoreObjects.firstNonNull(measurement.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal second = MoreObjects.firstNonNull(measurement.getMaterialPurchasePriceOverall(), BigDecimal.ZERO);
        final BigDecimal third  = MoreObjects.firstNonNull(measurement.getExternalServicePurchasePriceOverall(), BigDecimal.ZERO);

        return first.add(second).add(third);
    }

    @Nonnull
    public static BigDecimal notAccountedPurchasePrice(@NonNull final MeasurementExport measurementExport) {
        final BigDecimal first  = MoreObjects.firstNonNull(measurementExport.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal second = MoreObjects.firstNonNull(measurementExport.getMaterialPurchasePriceOverall(), BigDecimal.ZERO);
        final BigDecimal third  = MoreObjects.firstNonNull(measurementExport.getExternalServicePurchasePriceOverall(), BigDecimal.ZERO);

        return first.add(second).add(third);
    }

    /**
     * Same sum as the purchase variant, except that material and external service use selling
     * prices; the company wage appears in both the purchase and the selling sums.
     */
    @Nonnull
    public static BigDecimal notAccountedSellingPrice(@NonNull final MeasurementDashboard measurement) {
        final BigDecimal first  = MoreObjects.firstNonNull(measurement.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal second = MoreObjects.firstNonNull(measurement.getMaterialSellingPriceOverall(), BigDecimal.ZERO);
        final BigDecimal third  = MoreObjects.firstNonNull(measurement.getExternalServiceSellingPriceOverall(), BigDecimal.ZERO);

        return first.add(second).add(third);
    }

    @Nonnull
    public static BigDecimal notAccountedSellingPrice(@NonNull final MeasurementIndexEntry measurement) {
        final BigDecimal first  = MoreObjects.firstNonNull(measurement.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal second = MoreObjects.firstNonNull(measurement.getMaterialSellingPriceOverall(), BigDecimal.ZERO);
        final BigDecimal third  = MoreObjects.firstNonNull(measurement.getExternalServiceSellingPriceOverall(), BigDecimal.ZERO);

        return first.add(second).add(third);
    }

    @Nonnull
    public static BigDecimal notAccountedSellingPrice(@NonNull final Measurement measurement) {
        final BigDecimal first  = MoreObjects.firstNonNull(measurement.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal second = MoreObjects.firstNonNull(measurement.getMaterialSellingPriceOverall(), BigDecimal.ZERO);
        final BigDecimal third  = MoreObjects.firstNonNull(measurement.getExternalServiceSellingPriceOverall(), BigDecimal.ZERO);

        return first.add(second).add(third);
    }

    @Nonnull
    public static BigDecimal notAccountedSellingPrice(@NonNull final MeasurementExport measurement) {
        final BigDecimal first  = MoreObjects.firstNonNull(measurement.getCompanyWageOverall(), BigDecimal.ZERO);
        final BigDecimal second = MoreObjects.firstNonNull(measurement.getMaterialSellingPriceOverall(), BigDecimal.ZERO);
        final BigDecimal third  = MoreObjects.firstNonNull(measurement.getExternalServiceSellingPriceOverall(), BigDecimal.ZERO);

        return first.add(second).add(third);
    }

    /**
     * A position is reported when its surrogate number has no quotation position or when the short
     * texts differ after trimming, ignoring case; " Pipe " and "pipe" match, and two null texts
     * match because both trim to empty.
     */
    @Nonnull
    @VisibleForTesting
    public static Set<String> missingSurrogatePositionNumbers(@NonNull final Measurement measurement,
                                                              @NonNull final Map<String, QuotationPosition> quotationPositionsBySurrogatePositionNumber
    ) {
        final ImmutableSet.Builder<String>   notFoundBuilder     = ImmutableSet.builder();
        // A null position list is treated as empty, which yields an empty set.
        final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());

        for (final MeasurementPosition measurementPosition : measurementPositions) {
            final String shortTextNeeded               = StringUtils.trimToEmpty(measurementPosition.getShortText());
            final String surrogatePositionNumberNeeded = measurementPosition.getSurrogatePositionNumber();

            if (quotationPositionsBySurrogatePositionNumber.containsKey(surrogatePositionNumberNeeded)) {
                final QuotationPosition quotationPosition  = quotationPositionsBySurrogatePositionNumber.get(surrogatePositionNumberNeeded);
                final String            shortTextAvailable = StringUtils.trimToEmpty(quotationPosition.getShortText());
                if (!StringUtils.equalsIgnoreCase(shortTextAvailable, shortTextNeeded)) {
                    // The set builder drops duplicates, so a surrogate number used by several
                    // mismatching positions is reported only once.
                    notFoundBuilder.add(surrogatePositionNumberNeeded);
                }
            } else {
                notFoundBuilder.add(surrogatePositionNumberNeeded);
            }
        }
        return notFoundBuilder.build();
    }

    /**
     * The ignore option wins and gives 0; otherwise the quotation's addendum number takes
     * precedence over the position's own one, and a null position or null numbers give 0.
     */
    @Nonnull
    public static Long addendumNumber(@Nullable final MeasurementPosition measurementPosition,
                                      final boolean optionIgnoreAddendum
    ) {
        if (optionIgnoreAddendum) {
            return 0L;
        }
        final Quotation stage = null != measurementPosition ? measurementPosition.getQuotation() : null;
        return null != stage ? MoreObjects.firstNonNull(stage.getAddendumNumber(), 0L) :
                null != measurementPosition ? MoreObjects.firstNonNull(measurementPosition.getAddendumNumber(), 0L) :
                        0L;
    }

    /**
     * Builds the position groups of a measurement from the grouping levels of its positions.
     * Unless {@code flatten} is set, groups nested in another group are only reachable via their parent.
     */
    @Nonnull
    public static Iterable<MeasurementPositionGroup> positionGroups(@NonNull final Measurement measurement,
                                                                    final boolean flatten
    ) {
        // Insertion-ordered map from dot-joined key to group; every pass below reads and extends
        // it, and the final order comes from re-sorting its keys.
        final Map<String, MeasurementPositionGroup> positionInGroups = Maps.newLinkedHashMap();

        final List<MeasurementPosition> positions
                = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());
        // Every pass iterates this sorted copy, so when several positions reach the same key, the
        // first one in comparator order supplies the texts of a generated group.
        final List<MeasurementPosition> positionsSorted
                = ImmutableList.sortedCopyOf(MeasurementPositionGroupingLevelComparator.of(true), positions);

        // Generated groups get ids above the highest position id, so they cannot collide with
        // comment-defined groups, which reuse the comment's own position id.
        final Long       maxId      = positions.stream().map(MeasurementPosition::getId).max(Long::compareTo).orElse(0L);
        final AtomicLong fallbackId = new AtomicLong(1 + maxId);

        // First pass: for each printable position, creates a group for its key and for every
        // ancestor key, e.g. "1.2.3" ensures groups "1.2.3", "1.2" and "1".
        for (final MeasurementPosition position : positionsSorted) {

            final EPositionType positionType = position.getPositionType();

            if (Iterables.contains(EPositionType.PRINTABLE_POSITIONS, positionType)) {

                String parentKey = MeasurementHelper.groupKey(position);

                // A do-while loop handles the position's own key even when it has no dot; a
                // position with no usable level creates a group under the empty key once and then
                // stops, because parentKey of "" is "".
                do {

                    if (!positionInGroups.containsKey(parentKey)) {


                        final MeasurementPositionGroup positionGroup = MeasurementPositionGroup.generated();
                        positionGroup.setId(fallbackId.getAndIncrement());
                        positionGroup.setKey(parentKey);
                        positionGroup.setShortText(StringUtils.trimToEmpty(position.getShortText()));
                        positionGroup.setLongText(StringUtils.trimToEmpty(position.getLongText()));

                        positionInGroups.put(parentKey, positionGroup);

                    }
                    // Strips the last segment, so the loop climbs one level per turn until the key
                    // runs out of dots.
                    parentKey = MeasurementHelper.parentKey(parentKey);
                } while (StringUtils.isNotBlank(parentKey));
            }
        }

        // Second pass: links each group into its parent's children by cutting the last key
        // segment; top-level keys find a parent only if an empty-key group exists.
        for (final Map.Entry<String, MeasurementPositionGroup> entries : positionInGroups.entrySet()) {

            final String                   key   = entries.getKey();
            final MeasurementPositionGroup value = entries.getValue();

            final String                   parentKey = MeasurementHelper.parentKey(key);
            final MeasurementPositionGroup parent    = positionInGroups.get(parentKey);
            if (null != parent) {
                // parentKey("") is "" again, so the empty-key group would otherwise be registered
                // as its own child.
                if (value != parent) {
                    parent.getChildren().put(key, value);
                }
            }
        }

        // Third pass, for comments only; it runs after the printable tree is complete so a nested
        // comment can find its parent group.
        for (final MeasurementPosition position : positionsSorted) {

            final EPositionType positionType = position.getPositionType();

            final String key       = MeasurementHelper.groupKey(position);
            final String parentKey = MeasurementHelper.parentKey(position);

            // A comment with a blank parent key is a top-level heading and is never linked as a
            // child here.
            final boolean root = positionType == EPositionType.COMMENT && StringUtils.isBlank(parentKey);

            // Only nested comments are linked here: a comment with a non-blank parent key whose
            // own key differs from it. If no group exists yet for this comment's key, the comment
            // defines its group below and is linked to its parent there.
            if (!root
                    &&
                    (positionType == EPositionType.COMMENT && !StringUtils.equals(key, parentKey))) {
                // Current is null when no printable position created a group for this comment's
                // key; the fourth pass creates that group.
                final MeasurementPositionGroup current = positionInGroups.get(key);
                if (positionInGroups.containsKey(parentKey)) {
                    final MeasurementPositionGroup $parent  = positionInGroups.get(parentKey);
                    final Map<String, MeasurementPositionGroup>         children = $parent.getChildren();
                    if (null != current) {
                        children.put(current.getKey(), current);
                    }
                } else {
                    // Reached when a nested comment refers to a parent key for which no printable
                    // position created a group, which aborts the whole grouping.
                    throw new IllegalArgumentException("Should never Happen:" + parentKey);
                }
            }
        }

        // Fourth pass: fills the groups, attaching comments to their group's comment list and
        // printable positions to their group's position list.
        for (final MeasurementPosition position : positionsSorted) {

            final EPositionType positionType = position.getPositionType();

            if (positionType == EPositionType.COMMENT) {
                final String key = MeasurementHelper.groupKey(position);
                if (positionInGroups.containsKey(key)) {
                    final MeasurementPositionGroup positionGroup = positionInGroups.get(key);
                    positionGroup.getComments().add(position);
                } else {
                    final MeasurementPositionGroup positionGroup = MeasurementPositionGroup.generated();
                    // A group defined only by a comment reuses the comment's id, which the
                    // fallback counter was started above to avoid.
                    positionGroup.setId(position.getId());
                    positionGroup.setKey(key);
                    positionGroup.setShortText(StringUtils.trimToEmpty(position.getShortText()));
                    positionGroup.setLongText(StringUtils.trimToEmpty(position.getLongText()));

                    positionInGroups.put(key, positionGroup);

                    final String parentKey = MeasurementHelper.parentKey(position);
                    // Links the new comment group only when a distinct parent already exists;
                    // otherwise it stays top-level in the result.
                    if (StringUtils.isNotBlank(parentKey) && !StringUtils.equals(key, parentKey)
                            && positionInGroups.containsKey(parentKey)) {
                        positionInGroups.get(parentKey).getChildren().put(key, positionGroup);
                    }
                }
            } else if (Iterables.contains(EPositionType.PRINTABLE_POSITIONS, positionType)) {
                // Printable positions are matched with standardKeys, which, unlike groupKey, keeps
                // "*" levels, so the key found here has to equal one of the keys created in the
                // first pass or the method throws.
                final String key = MeasurementHelper.standardKeys(position);
                if (positionInGroups.containsKey(key)) {
                    final MeasurementPositionGroup positionGroup = positionInGroups.get(key);
                    positionGroup.getPositions().add(position);
                } else {
                    throw new IllegalArgumentException("Should never Happen as we defined already all possible Groups for key: " + key);
                }
            }
        }

        // The TreeSet orders keys as plain strings, so "1.10" sorts before "1.2" and each parent
        // appears before its children.
        final Set<String> allKeys      = Sets.newTreeSet(positionInGroups.keySet());
        // Collects every key that is some group's child, so non-flattened output can omit groups
        // already reachable through their parent.
        final Set<String> childrenKeys = Sets.newLinkedHashSet();
        for (final String s : allKeys) {
            final MeasurementPositionGroup         positionGroup = positionInGroups.get(s);
            final Map<String, MeasurementPositionGroup> children      = MoreObjects.firstNonNull(positionGroup.getChildren(), ImmutableMap.of());
            childrenKeys.addAll(children.keySet());
        }

        final ImmutableList.Builder<MeasurementPositionGroup> positionGroupsSorted = ImmutableList.builder();
        for (final String currentKey : allKeys) {
            if (!flatten && childrenKeys.contains(currentKey)) {
                // Skipping keys which are visible via nested positionGroups
                continue;
            }
            positionGroupsSorted.add(positionInGroups.get(currentKey));
        }

        // Returns an immutable list; the groups inside it, and their children, comments and
        // positions maps and lists, are the same mutable objects filled above.
        return positionGroupsSorted.build();
    }

    /**
     * Uses the deepest level that is neither blank nor "*" as the depth and copies every level
     * above it as it stands, e.g. "1", "2", "*", blank gives "1.2"; with no usable level the key
     * is "".
     */
    @Nonnull
    @VisibleForTesting
    static String groupKey(@NonNull final MeasurementPosition position) {
        final String g1 = position.getGroupingElementLevel1();
        final String g2 = position.getGroupingElementLevel2();
        final String g3 = position.getGroupingElementLevel3();
        final String g4 = position.getGroupingElementLevel4();

        final List<String> currentKey = Lists.newArrayList();

        if (StringUtils.isNotBlank(g4) && !StringUtils.equals(g4, "*")) {
            currentKey.add(g1);
            currentKey.add(g2);
            currentKey.add(g3);
            currentKey.add(g4);
        } else if (StringUtils.isNotBlank(g3) && !StringUtils.equals(g3, "*")) {
            currentKey.add(g1);
            currentKey.add(g2);
            currentKey.add(g3);
        } else if (StringUtils.isNotBlank(g2) && !StringUtils.equals(g2, "*")) {
            currentKey.add(g1);
            currentKey.add(g2);
        } else if (StringUtils.isNotBlank(g1) && !StringUtils.equals(g1, "*")) {
            currentKey.add(g1);
        }

        return Joiner.on('.').join(currentKey);
    }

    /**
     * For a comment, collects the usable levels in order, skipping gaps, and drops the last, so
     * "1", "2", "3" gives "1.2"; for a printable position, keeps every non-blank level, "*"
     * included, so it names the position's own group; other types give "".
     */
    @Nonnull
    @VisibleForTesting
    static String parentKey(@NonNull final MeasurementPosition position) {
        final String g1 = position.getGroupingElementLevel1();
        final String g2 = position.getGroupingElementLevel2();
        final String g3 = position.getGroupingElementLevel3();
        final String g4 = position.getGroupingElementLevel4();

        final EPositionType positionType = position.getPositionType();

        final List<String> currentKey = Lists.newArrayList();

        if (positionType == EPositionType.COMMENT) {

            if (StringUtils.isNotBlank(g1) && !StringUtils.equals(g1, "*")) {
                currentKey.add(g1);
            }
            if (StringUtils.isNotBlank(g2) && !StringUtils.equals(g2, "*")) {
                currentKey.add(g2);
            }
            if (StringUtils.isNotBlank(g3) && !StringUtils.equals(g3, "*")) {
                currentKey.add(g3);
            }
            if (StringUtils.isNotBlank(g4) && !StringUtils.equals(g4, "*")) {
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

    /**
     * Cuts the last dot-separated segment, e.g. "1.2.3" gives "1.2" and "1" gives "", which ends
     * the ancestor climb in positionGroups.
     */
    @Nonnull
    @VisibleForTesting
    static String parentKey(@NonNull final String input) {
        if (input.contains(".")) {
            return StringUtils.substringBeforeLast(input, ".");
        }
        return "";
    }

    /**
     * Same depth rule as groupKey except that "*" counts as a real level, e.g. "1", "*" gives
     * "1.*"; non-printable types always give "".
     */
    @Nonnull
    @VisibleForTesting
    static String standardKeys(@NonNull final MeasurementPosition position) {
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

    /**
     * Priority order: PSX release-order number, then the PSS release order's number, then the
     * quotation's primary order number; blank numbers count as missing.
     */
    @Nonnull
    public static String effectiveOrderNumber(@NonNull final Measurement measurement) {
        final ReleaseOrder releaseOrder = measurement.getReleaseOrder();
        if (null != releaseOrder && StringUtils.isNotBlank(releaseOrder.getPsxReleaseOrderOrderNumber())) {
            return releaseOrder.getPsxReleaseOrderOrderNumber();
        } else if (null != releaseOrder && null != releaseOrder.getPssReleaseOrder() && StringUtils.isNotBlank(releaseOrder.getPssReleaseOrder().getReleaseOrderNumber())) {
            return releaseOrder.getPssReleaseOrder().getReleaseOrderNumber();
        } else {
            // Reached when no release order carries a usable number, so the measurement must have
            // a quotation here.
            final Quotation stage = measurement.getQuotation();
            return stage.getPrimaryOrderNumber();
        }
    }

    @Nonnull
    public static String effectiveOrderNumber(@NonNull final MeasurementIndexEntry measurementIndexEntry) {
        final String stagePrimaryOrderNumber = measurementIndexEntry.getStagePrimaryOrderNumber();
        final String psxReleaseOrderOrderNumber = measurementIndexEntry.getPsxReleaseOrderOrderNumber();

        // Unlike the entity variant, there is no PSS step; a blank PSX order number falls back
        // straight to the primary order number, which may be null.
        return StringUtils.isNotBlank(psxReleaseOrderOrderNumber) ? psxReleaseOrderOrderNumber : stagePrimaryOrderNumber;
    }
}
