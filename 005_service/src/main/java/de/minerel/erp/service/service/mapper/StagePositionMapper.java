/*
 * Maps quotation positions between the persistence model and the stage position transfer objects,
 * and merges data into positions from three sources: client update items, another position, and
 * parsed GAEB positions. The read side builds nested StagePositionCommon trees by calling
 * mapPositionItemToCommon recursively over each position's children. Value fields on that side are
 * filled only when the current user holds the all-attributes privilege. The update merge hands
 * each child bucket to BaseMapper.merge with itself as the merge callback, then copies the
 * parent's grouping levels, position number and alternative type onto each child. The GAEB merge
 * derives grouping levels and a padded position number from the level formats of the extract
 * result, and draws sequence numbers from a counter shared by the caller.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.request.quotation.StagePositionUpdateItem;
import de.minerel.erp.common.response.quotation.StagePositionCommon;
import de.minerel.erp.common.response.quotation.StagePositionPageCommon;
import de.minerel.erp.service.helper.StagePositionHelper;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.gaeb.EGaebPositionType;
import de.minerel.erp.service.model.internal.gaeb.GaebExtractResult;
import de.minerel.erp.service.model.internal.gaeb.GaebPosition;
import de.minerel.erp.service.model.internal.gaeb.ItemFormat;
import de.minerel.erp.service.model.internal.quotation.EQuotationPositionSortOption;
import de.minerel.erp.service.model.internal.quotation.EStagePositionMergeOption;
import de.minerel.erp.service.model.internal.quotation.QStagePositionUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.QuotationBucket;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.calculator.SurrogatePositionNumberHelper;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.security.AuthenticationHelper;
import de.minerel.erp.service.service.security.UserService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Stage Position Mapper
 */
@Service
@RequiredArgsConstructor
public class StagePositionMapper {

    /**
     * One instance shared by the whole class, passed by mapToPageCommon as the quotation for every
     * page item; each mapped item therefore gets this instance's id as its stage id.
     */
    public static final Quotation FAKE_QUOTATION = new Quotation();

    /**
     * Mark used for structure levels: it fills the first missing grouping level, or becomes the
     * position number when no grouping level holds it.
     */
    public static final String COMMENT_INDICATOR = "*";
    /**
     * Mark used as the position number of a GAEB remark whose grouping levels hold no comment
     * mark.
     */
    public static final String REMARK_INDICATOR = "#";
    /**
     * Passed as the last argument to BaseMapper.merge when children are merged; it does nothing
     * with the position and bucket it receives.
     */
    @NonNull
    public static final BiConsumer<QuotationPosition, QStagePositionUpdateBucket> NOOP = (x, y) -> { /* no op*/ };

    /**
     * Supplies the current user name to BaseMapper.merge during the child merge.
     */
    private final AuthenticationHelper authenticationHelper;
    private final UserService          userService;
    /**
     * Creates new QuotationPosition instances for update children that have no matching existing
     * entity.
     */
    private final EntityFactory        entityFactory;

    /**
     * Decides whether a position belongs to the flat list that the bucket mapping returns when all
     * positions are requested. The position type must be one of the measurement importable types.
     */
    private static final Function<QuotationPosition, Boolean> FN_IMPORTABLE_POSITION = (position) -> {

        final EPositionType positionType       = position.getPositionType();
        final EPositionType jumboPositionType = position.getJumboPositionType();

        final boolean contains = EQStageType.MEASUREMENT_IMPORTABLE_POSITION_TYPES.contains(positionType);

        // A JUMBO position whose jumbo type is JUMBO_INTERNAL_TYPE_B is excluded even when JUMBO
        // is an importable type. For example, type JUMBO with jumbo type JUMBO_INTERNAL_TYPE_B
        // gives false, while type JUMBO with any other jumbo type gives the plain membership
        // result.
        if (contains
                && EPositionType.JUMBO_INTERNAL_TYPE_B == jumboPositionType
                && EPositionType.JUMBO == positionType) {
            return false;
        }

        return contains;
    };

    /**
     * Character replacements that clean applies in this order: the less-than-or-equal sign becomes
     * "<=" and the greater-than-or-equal sign becomes ">=".
     */
    private static final Iterable<Pair<String, String>> TEXT_REPLACE = ImmutableSet.of(
            Pair.of("\u2264", "<="),
            Pair.of("\u2265", ">=")
    );

    /**
     * map each position into common model
     *
     * @param bucket        quotation bucket with the positions
     * @param includeAllPos if true, all measurement importable positions (children included) are sent back,
     *                      otherwise only the root positions (with their children as tree)
     * @return list of mapped positions
     */
    @Nonnull
    public List<StagePositionCommon> mapPositionItemToCommon(
            @NonNull final QuotationBucket bucket,
            final boolean includeAllPos
    ) {

        // The privilege is checked once here and passed down the whole recursion, so every node of
        // every tree is mapped with the same visibility.
        final boolean            hasValuePrivilege            = this.userService.hasPrivilege(EPrivilege.QUOTATION__ALL_ATTRIBUTES_VISIBLE);
        final Quotation                          stage                  = bucket.getQuotation();
        final EQuotationPositionSortOption       quotationPositionSortOption = bucket.getQuotationPositionSortOption();
        // The top-level order comes from StagePositionHelper.automaticShuffle using the bucket's
        // sort option. Children are sorted later by the fixed comparator passed below, so the two
        // orders can differ.
        final Iterable<QuotationPosition>        positions              = StagePositionHelper.automaticShuffle( stage, quotationPositionSortOption,
                bucket.getPositions());

        // With includeAllPos false, only roots are kept and their descendants arrive nested. With
        // it true, every importable position is kept regardless of its parent, and each still
        // carries its own mapped children. A child can therefore appear both in the flat list and
        // inside its parent's tree.
        return ImmutableList.copyOf(IterableHelper
                .stream(positions)
                .filter((item) ->
                        // the "original" tree
                        (!includeAllPos && item.getParent() == null) ||
                                // the measurement related "second" list of positions
                                (includeAllPos && FN_IMPORTABLE_POSITION.apply(item))
                )
                .map((item) ->
                        this.mapPositionItemToCommon(
                                item,
                                stage,
                                hasValuePrivilege,
                                // todo replace with option from stage number
                                EQuotationPositionSortOption.SEQUENTIAL_NUMBER_ASC.getComparator()
                        )
                )
                .iterator()
        );

    }

    /**
     * @param position          item of stage to map
     * @param quotation         "DAD" to map
     * @param hasValuePrivilege flag if user is allowed to show the internal values like wage etc
     * @param comparator        comparator to sort the child-items by
     * @return tree mapped stage common object with all children (if included)
     */
    @Nonnull
    public StagePositionCommon mapPositionItemToCommon(
            @NonNull final QuotationPosition position,
            @NonNull final Quotation quotation,
            final boolean hasValuePrivilege,
            final Comparator<QuotationPosition> comparator
    ) {

        // BaseMapper.map runs first, so every field set explicitly below overrides whatever it
        // copied.
        final StagePositionCommon common = new StagePositionCommon();
        BaseMapper.map(position, common);

        common.setId(position.getId());
        // The stage id comes from the quotation argument, which the recursion passes unchanged to
        // every child. The number, alias and addendum number below come from the position's own
        // quotation instead.
        common.setStageId(quotation.getId());

        // When the position has no quotation, these three fields keep the values from construction
        // and BaseMapper.map.
        final Quotation positionStage = position.getQuotation();
        if (null != positionStage) {
            common.setQentityNumber(StringUtils.trimToEmpty(positionStage.getQNumber()));
            common.setAlias(StringUtils.trimToEmpty(positionStage.getAlias()));
            common.setAddendumNumber(positionStage.getAddendumNumber());
        }

        common.setPositionNumber(StringUtils.trimToEmpty(position.getPositionNumber()));
        common.setSubPositionNumber(position.getSubPositionNumber());

        /* nullsafe */
        final String flagAlternativePositionString = MoreObjects.firstNonNull(position.getAlternativePositionType(), EAlternativePositionType.NO).name();
        // A null alternative type is sent as the name of NO, so the client never receives a null
        // here.
        common.setAlternativePositionType(flagAlternativePositionString);
        common.setSurrogatePositionNumber(StringUtils.trimToEmpty(position.getSurrogatePositionNumber()));
        common.setPositionNumberExternal(StringUtils.trimToEmpty(position.getPositionNumberExternal()));

        common.setGroupingElementLevel1(StringUtils.trimToEmpty(position.getGroupingElementLevel1()));
        common.setGroupingElementLevel2(StringUtils.trimToEmpty(position.getGroupingElementLevel2()));
        common.setGroupingElementLevel3(StringUtils.trimToEmpty(position.getGroupingElementLevel3()));
        common.setGroupingElementLevel4(StringUtils.trimToEmpty(position.getGroupingElementLevel4()));

        // The sequential number is copied as is; the null-defaulting to 0 happens only in the
        // update merge.
        common.setSequentialNumber(position.getSequenceNumberQuotationStandard());

        common.setShortText(StringUtils.trimToEmpty(position.getShortText()));
        common.setLongText(StringUtils.trimToEmpty(position.getLongText()));

        // A null flag is sent as false. The bidder complement texts are trimmed, and null becomes
        // an empty string.
        common.setHasBidderComplement(MoreObjects.firstNonNull(position.getHasBidderComplement(), false));
        common.setBidderComplement(StringUtils.trimToEmpty(position.getBidderComplement()));
        common.setBidderComplementOriginal(StringUtils.trimToEmpty(position.getBidderComplementOriginal()));
        common.setRemarks(StringUtils.trimToEmpty(position.getRemarks()));

        common.setOrderedAmount(position.getOrderedAmount());
        common.setUnit(StringUtils.trimToEmpty(position.getUnit()));

        // Squad wages are mapped for every user. Only the wage, material, external service and
        // price fields below depend on the privilege.
        common.setSquadWagePerUnit(position.getSquadWagePerUnit());
        common.setSquadWageAggregated(position.getSquadWageAggregated());

        // Without the privilege, these value fields are not set and keep what construction and
        // BaseMapper.map gave them.
        if (hasValuePrivilege) {
            common.setWagePercentage(position.getWagePercentage());
            common.setCompanyWagePerUnit(position.getCompanyWagePerItem());
            common.setCompanyWageAggregated(position.getCompanyWageAggregated());
            common.setInternalWagePerUnit(position.getWagePerUnit());
            common.setInternalWageAggregated(position.getInternalWageAggregated());

            common.setMaterialPurchasePricePerUnit(position.getMaterialWholesalePriceIncludingDiscountPerItem());
            common.setMaterialPercentage(position.getMaterialPercentage());
            common.setMaterialSellingPricePerUnit(position.getMaterialSellingPricePerUnit());
            common.setMaterialPurchasePriceAggregated(position.getMaterialWholesalePriceIncludingDiscountAggregated());
            common.setMaterialSellingPriceAggregated(position.getMaterialSellingPriceAggregated());

            common.setExternalServicePurchasePricePerUnit(position.getExternalServicePurchasePricePerUnit());
            common.setExternalServicePercentage(position.getExternalServicePercentage());
            common.setExternalServiceSellingPricePerUnit(position.getExternalServiceSellingPricePerUnit());
            common.setExternalServicePurchasePriceAggregated(position.getExternalServicePurchasePriceAggregated());
            common.setExternalServiceSellingPriceAggregated(position.getExternalServiceSellingPriceAggregated());

            common.setPricePerUnit(position.getPricePerUnit());
            common.setPriceAggregated(position.getPriceAggregated());

            common.setPercentageAggregated(position.getAggregatedPercentage());
        }
        // This raw flag value may be null. The nullsafe setter further down runs later and
        // overwrites it with false in that case.
        common.setFlagFeePosition(position.getFlagFeePosition());

        // A null bitmask is sent as 0, meaning no bit is set.
        common.setLockedCellsBitmask(MoreObjects.firstNonNull(position.getLockedCellsBitmask(), 0L));

        final QuotationPosition referencePosition = position.getReferencePosition();
        if (null != referencePosition) {
            common.setReferencePositionId(referencePosition.getId());
        }

        // Null position types are reported as UNKNOWN, so the name() calls cannot fail on null.
        final EPositionType positionType = MoreObjects.firstNonNull( position.getPositionType(), EPositionType.UNKNOWN);
        common.setPositionType(positionType.name());

        final EPositionType jumboPositionType = MoreObjects.firstNonNull( position.getJumboPositionType(), EPositionType.UNKNOWN);
        common.setJumboPositionType(jumboPositionType.name());

        // nullsafe flat fee
        common.setFlagFeePosition(MoreObjects.firstNonNull(position.getFlagFeePosition(), false));

        common.setFlagFormatBold(position.getFlagFormatBold());
        common.setFlagFormatColor(position.getFlagFormatColor());
        common.setFormatColorCodeHex(position.getFormatColorCodeHex());

        final QuotationPosition parent = position.getParent();
        if (null != parent) {
            common.setParentPositionId(parent.getId());
        }

        // Null children are treated as an empty set, which makes leaves end the recursion with an
        // empty children list.
        final Set<QuotationPosition> children = MoreObjects.firstNonNull(position.getChildren(), ImmutableSet.of());

        // Each child is mapped recursively with the same quotation, privilege flag and comparator.
        // Grandchildren are therefore sorted by the same rule at every depth.
        final List<StagePositionCommon> collect = children.stream()
                                                          .sorted(comparator)
                                                          .map((item) ->
                                                                  this.mapPositionItemToCommon(item, quotation, hasValuePrivilege, comparator)
                                                          )
                                                          .collect(ImmutableList.toImmutableList());
        common.setChildren(collect);

        return common;

    }

    /**
     * merges update item into a new quotation position.
     *
     * @param position     position to merge into
     * @param updateBucket update bucket which should updated
     * @return merged position.
     */
    @Nonnull
    public QuotationPosition mergeQStagePosition(
            @NonNull
            final QuotationPosition position,
            @NonNull
            final QStagePositionUpdateBucket updateBucket
    ) {

        // set reference uuid
        position.setReferenceId(UUID.randomUUID().toString());

        // The update item carries the client values. The bucket itself carries the resolved types,
        // the alternative type, the reference position and the child buckets.
        final StagePositionUpdateItem updateItem   = updateBucket.getUpdateItem();
        final QuotationPosition referencePosition = updateBucket.getReferencePosition();

        // A missing sequential number is stored as 0.
        position.setSequenceNumberQuotationStandard(MoreObjects.firstNonNull(updateItem.getSequentialNumber(), 0));
        final EPositionType positionType = updateBucket.getPositionType(); // general position type: flat fee, amount difference etc
        position.setPositionType(positionType);

        final EPositionType jumboPositionType = updateBucket.getJumboPositionType();// computed position type of a jumbo/position.
        position.setJumboPositionType(jumboPositionType);

        position.setPositionNumber(StringUtils.trimToEmpty(updateItem.getPositionNumber()));

        position.setGroupingElementLevel1(StringUtils.trimToEmpty(updateItem.getGroupingElementLevel1()));
        position.setGroupingElementLevel2(StringUtils.trimToEmpty(updateItem.getGroupingElementLevel2()));
        position.setGroupingElementLevel3(StringUtils.trimToEmpty(updateItem.getGroupingElementLevel3()));
        position.setGroupingElementLevel4(StringUtils.trimToEmpty(updateItem.getGroupingElementLevel4()));

        // The alternative type is taken from the bucket, not from the update item. For children,
        // the parent overwrites it again after the merge below.
        position.setAlternativePositionType(updateBucket.getAlternativePositionType());
        position.setSubPositionNumber(updateItem.getSubPositionNumber());
        position.setPositionNumberExternal(StringUtils.trimToEmpty(updateItem.getPositionNumberExternal()));
        position.setShortText(StringUtils.trimToEmpty(updateItem.getShortText()));
        position.setLongText(StringUtils.trimToEmpty(updateItem.getLongText()));
        // Unlike bidder complement, remarks are stored below without trimming, so a null stays
        // null.
        position.setBidderComplement(StringUtils.trimToEmpty(updateItem.getBidderComplement()));
        // the bidder complement flag and original text are taken from the reference position
        if (null != referencePosition) {
            // Both values come from the reference position only when one exists. Otherwise the
            // position keeps its current flag and original text.
            position.setHasBidderComplement(referencePosition.getHasBidderComplement());
            position.setBidderComplementOriginal(StringUtils.trimToEmpty(referencePosition.getBidderComplementOriginal()));
        }

        position.setOrderedAmount(updateItem.getOrderedAmount());
        position.setUnit(StringUtils.trimToEmpty(updateItem.getUnit()));

        position.setSquadWagePerUnit(updateItem.getSquadWagePerUnit());
        position.setSquadWageAggregated(updateItem.getSquadWageAggregated());

        position.setWagePercentage(updateItem.getWagePercentage());
        position.setWagePerUnit(updateItem.getInternalWagePerUnit());
        position.setInternalWageAggregated(updateItem.getInternalWageAggregated());
        position.setCompanyWagePerItem(updateItem.getCompanyWagePerUnit());
        position.setCompanyWageAggregated(updateItem.getCompanyWageAggregated());

        position.setExternalServicePurchasePricePerUnit(updateItem.getExternalServicePurchasePricePerUnit());
        position.setExternalServicePercentage(updateItem.getExternalServicePercentage());
        position.setExternalServiceSellingPricePerUnit(updateItem.getExternalServiceSellingPricePerUnit());
        position.setExternalServicePurchasePriceAggregated(updateItem.getExternalServicePurchasePriceAggregated());
        position.setExternalServiceSellingPriceAggregated(updateItem.getExternalServiceSellingPriceAggregated());

        position.setMaterialWholesalePriceIncludingDiscountPerItem(updateItem.getMaterialPurchasePricePerUnit());
        position.setMaterialPercentage(updateItem.getMaterialPercentage());
        position.setMaterialSellingPricePerUnit(updateItem.getMaterialSellingPricePerUnit());
        position.setMaterialWholesalePriceIncludingDiscountAggregated(updateItem.getMaterialPurchasePriceAggregated());
        position.setMaterialSellingPriceAggregated(updateItem.getMaterialSellingPriceAggregated());

        position.setPricePerUnit(updateItem.getPricePerUnit());
        position.setPriceAggregated(updateItem.getPriceAggregated());
        position.setAggregatedPercentage(updateItem.getPercentageAggregated());
        position.setFlagFeePosition(updateItem.getFlagFeePosition());

        // A null bitmask from the client is stored as 0.
        position.setLockedCellsBitmask(
                MoreObjects.firstNonNull(updateItem.getLockedCellsBitmask(), 0L)
        );

        position.setRemarks(updateItem.getRemarks());

        // reference position id
        position.setReferencePosition(referencePosition);

        position.setFlagFormatBold(updateItem.getFlagFormatBold());
        position.setFlagFormatColor(updateItem.getFlagFormatColor());
        position.setFormatColorCodeHex(updateItem.getFormatColorCodeHex());

        // lets merge all children.
        final Iterable<QStagePositionUpdateBucket> children = updateBucket.getChildren();
        // Each child bucket is merged by calling this same method recursively, so grandchildren go
        // through the same steps, including the parent-value copy below. New children come from
        // entityFactory and are attached through QuotationPosition::setParent.
        final MergedBucket<QuotationPosition> childrenMergeBucket = BaseMapper.merge(
                position,                        // value merged equally into all children.
                QuotationPosition::getChildren,  // getter for old children
                position::setChildren,           // setter for old children
                children,                        // new bucket children
                QStagePositionUpdateBucket::getId, // get id from dto (null means ignore this entry)
                QuotationPosition::getId,        // get id from entity (null means create a new one)
                entityFactory::quotationPosition,    // create a new instance
                this::mergeQStagePosition,  // merge to instances (both not null) together
                QuotationPosition::setParent,    // set parent
                this.authenticationHelper::currentUserName,
                NOOP
        );

        // We copy the (parent values) group indexes (1-4), position number and alternative type into all children.
        for (final QuotationPosition child : childrenMergeBucket.existent()) {
            // This loop runs after the recursive merge, so these parent values replace whatever
            // the children's own update items set for grouping levels, position number and
            // alternative type.
            child.setGroupingElementLevel1(position.getGroupingElementLevel1());
            child.setGroupingElementLevel2(position.getGroupingElementLevel2());
            child.setGroupingElementLevel3(position.getGroupingElementLevel3());
            child.setGroupingElementLevel4(position.getGroupingElementLevel4());

            child.setPositionNumber(position.getPositionNumber());
            child.setAlternativePositionType(position.getAlternativePositionType());
        }

        // The parent, the entity class and the merge result are passed to
        // MergedBucket.printMergeBucket after all children are settled.
        MergedBucket.printMergeBucket(position, QuotationPosition.class, childrenMergeBucket);
        return position;
    }

    /**
     * merges update item into a new quotation position in a tampered stage (change in amount)
     *
     * @param position     position to merge into
     * @param updateBucket update bucket which should updated
     * @return merged position.
     */
    @Nonnull
    public QuotationPosition mergeQStagePositionForAddendumCA(
            @NonNull
            final QuotationPosition position,
            @NonNull
            final QStagePositionUpdateBucket updateBucket
    ) {

        // Same addendum merge as the cost-unit variant, only with the commission addendum stage
        // type.
        return this.mergeQStagePositionForAddendum(position, updateBucket, EQStageType.COMMISSION__ADDENDUM);
    }

    /**
     * merges update item into a new quotation position in a tampered stage (change in amount)
     *
     * @param position     position to merge into
     * @param updateBucket update bucket which should updated
     * @return merged position.
     */
    @Nonnull
    public QuotationPosition mergeQStagePositionForAddendumCUA(
            @NonNull
            final QuotationPosition position,
            @NonNull
            final QStagePositionUpdateBucket updateBucket
    ) {

        // Same addendum merge as the commission variant, only with the cost-unit addendum stage
        // type.
        return this.mergeQStagePositionForAddendum(position, updateBucket, EQStageType.COST_UNIT__ADDENDUM);
    }

    /**
     * merges update item into a new quotation position in a tampered stage (change in amount)
     *
     * @param position     position to merge into
     * @param updateBucket update bucket which should updated
     * @param stageType    type of the addendum stage
     * @return merged position.
     */
    @Nonnull
    private QuotationPosition mergeQStagePositionForAddendum(
            @NonNull
            final QuotationPosition position,
            @NonNull
            final QStagePositionUpdateBucket updateBucket,
            @NonNull
            final EQStageType stageType
    ) {

        // The update item is read in both branches below, because its bidder complement, amount
        // and remarks are applied at the end whatever branch ran.
        final StagePositionUpdateItem updateItem   = updateBucket.getUpdateItem();
        final QuotationPosition      referencePosition = updateBucket.getReferencePosition();
        final EPositionType           desiredPositionType = updateBucket.getPositionType();

        // a position with reference and type "change in amount" is taken over from its reference position,
        // all other positions are merged with the "normal" merge logic
        if (null != referencePosition
                && EPositionType.CHANGE_IN_QUANTITY == desiredPositionType) {

            // mergeInto copies the reference position's fields, including its reference id and
            // position type, with no merge options. The three setters after it then restore the
            // reference link, the CHANGE_IN_QUANTITY type and an UNKNOWN jumbo type.
            this.mergeInto(referencePosition, position, stageType, ImmutableSet.of());

            position.setReferencePosition(referencePosition);
            position.setPositionType(desiredPositionType);
            position.setJumboPositionType(EPositionType.UNKNOWN);
        }
        else {
            // This branch gives the position a new random reference id and merges its children.
            // The first branch does neither.
            this.mergeQStagePosition(position, updateBucket);
        }

        // These three client values overwrite the result of either branch. The bidder complement
        // is only null-to-empty converted here, not trimmed as in the normal merge.
        position.setBidderComplement(Strings.nullToEmpty(updateItem.getBidderComplement()));
        position.setOrderedAmount(updateItem.getOrderedAmount());
        position.setRemarks(updateItem.getRemarks());

        return position;

    }

    /**
     * merges source position into target position.
     * Target is not saved here.
     *
     * @param source            source position
     * @param target            target position
     * @param targetStageType   target stage type
     * @param mergeOptions      options for position merge
     * @return target position with merged values of source
     */
    @Nonnull
    public QuotationPosition mergeInto(
            @NonNull
            final QuotationPosition source,
            @NonNull
            final QuotationPosition target,
            @NonNull
            final EQStageType targetStageType,
            @NonNull
            final Iterable<EStagePositionMergeOption> mergeOptions
    ) {

        // When the target stage type is one of the addendum types, the ordered amount, bidder
        // complement and remarks of the target are kept.
        final boolean addendumStageType = Iterables.contains(EQStageType.ADDENDUM_TYPES, targetStageType);

        // merge the referenceId & position numbers; these cant be excluded by options
        target.setReferenceId(source.getReferenceId());
        // Everything from here to the type fields is copied unconditionally. The target therefore
        // ends up with the same reference id as the source.
        target.setPositionNumber(source.getPositionNumber());
        target.setSubPositionNumber(source.getSubPositionNumber());
        target.setSurrogatePositionNumber(source.getSurrogatePositionNumber());
        target.setPositionNumberExternal(source.getPositionNumberExternal());

        final EPositionType sourcePositionType = source.getPositionType();
        target.setPositionType(sourcePositionType);
        target.setJumboPositionType(source.getJumboPositionType());

        target.setAlternativePositionType(source.getAlternativePositionType());

        target.setAddendumNumber(source.getAddendumNumber());

        // merge the grouping levels & sequential number
        target.setGroupingElementLevel1(source.getGroupingElementLevel1());
        target.setGroupingElementLevel2(source.getGroupingElementLevel2());
        target.setGroupingElementLevel3(source.getGroupingElementLevel3());
        target.setGroupingElementLevel4(source.getGroupingElementLevel4());
        target.setSequenceNumberQuotationStandard(source.getSequenceNumberQuotationStandard());

        // merge numeric quantity
        final boolean mergeAmount = !Iterables.contains(mergeOptions, EStagePositionMergeOption.EXCLUDE_AMOUNT) && !addendumStageType;
        // The amount is copied only when EXCLUDE_AMOUNT is not among the options and the target is
        // not an addendum stage. For example, with empty options and a non-addendum target, the
        // amount is copied; with EXCLUDE_AMOUNT, or an addendum target, the target keeps its own
        // amount.
        if (mergeAmount) {
            target.setOrderedAmount(source.getOrderedAmount());
        }

        // merge meta data
        target.setUnit(source.getUnit());
        target.setUnitAmount(source.getUnitAmount());
        target.setArticleCode(source.getArticleCode());
        target.setArticleName(source.getArticleName());
        target.setSupplierCode(source.getSupplierCode());
        target.setShortText(source.getShortText());
        target.setLongText(source.getLongText());

        // merge single unit prices
        target.setPricePerUnit(source.getPricePerUnit());
        target.setWagePerUnit(source.getWagePerUnit());

        target.setSquadWagePerUnit(source.getSquadWagePerUnit());
        target.setSquadWageAggregated(source.getSquadWageAggregated());

        // merge aggregated prices
        target.setInternalWageAggregated(source.getInternalWageAggregated());
        target.setMaterialWholesalePriceExcludingDiscountAggregated(source.getMaterialWholesalePriceExcludingDiscountAggregated());
        target.setMaterialWholesalePriceIncludingDiscountAggregated(source.getMaterialWholesalePriceIncludingDiscountAggregated());
        target.setMaterialWholesalePriceExcludingDiscountPerItem(source.getMaterialWholesalePriceExcludingDiscountPerItem());
        target.setMaterialWholesalePriceIncludingDiscountPerItem(source.getMaterialWholesalePriceIncludingDiscountPerItem());
        target.setMaterialWholesalePriceDiscount(source.getMaterialWholesalePriceDiscount());
        target.setMaterialSellingPricePerUnit(source.getMaterialSellingPricePerUnit());
        target.setMaterialSellingPriceAggregated(source.getMaterialSellingPriceAggregated());
        target.setCompanyWagePerItem(source.getCompanyWagePerItem());
        target.setCompanyWageAggregated(source.getCompanyWageAggregated());
        target.setExternalServicePurchasePricePerUnit(source.getExternalServicePurchasePricePerUnit());
        target.setExternalServicePurchasePriceAggregated(source.getExternalServicePurchasePriceAggregated());
        target.setExternalServiceSellingPricePerUnit(source.getExternalServiceSellingPricePerUnit());
        target.setExternalServiceSellingPriceAggregated(source.getExternalServiceSellingPriceAggregated());

        // merge factors
        target.setMaterialFactor(source.getMaterialFactor());
        target.setWageFactor(source.getWageFactor());
        target.setFactorAggregated(source.getFactorAggregated());

        // merge percentage values
        target.setMaterialPercentage(source.getMaterialPercentage());
        target.setWagePercentage(source.getWagePercentage());
        target.setExternalServicePercentage(source.getExternalServicePercentage());
        target.setAggregatedPercentage(source.getAggregatedPercentage());

        // merge all price methods
        target.setPriceAggregated(source.getPriceAggregated());

        // merge flat rate flag
        target.setFlagFlatRate(source.getFlagFlatRate());
        target.setFlagFeePosition(source.getFlagFeePosition());

        // A null bitmask on the source is stored as 0, and null format flags below become false,
        // so the target never receives nulls for these.
        target.setLockedCellsBitmask(MoreObjects.firstNonNull(source.getLockedCellsBitmask(), 0L));

        target.setFlagFormatBold(MoreObjects.firstNonNull(source.getFlagFormatBold(), false));
        target.setFlagFormatColor(MoreObjects.firstNonNull(source.getFlagFormatColor(), false));
        target.setFormatColorCodeHex(source.getFormatColorCodeHex());

        // bidder complement and remarks only change if we are NOT in an addendum stage
        target.setHasBidderComplement(source.getHasBidderComplement());
        target.setBidderComplementOriginal(source.getBidderComplementOriginal());
        // The flag and the original text are copied above in every stage. Only the editable text
        // and remarks are protected in addendum stages.
        if (!addendumStageType) {
            target.setBidderComplement(source.getBidderComplement());
            target.setRemarks(source.getRemarks());
        }

        return target;
    }

    /**
     * merges a parsed gaeb position into a quotation position.
     *
     * @param stage            stage to merge into
     * @param sequenceNumber   sequence number counter
     * @param quotationPosition position to merge into
     * @param gaebExtractResult extraction result of the whole gaeb file
     * @param gaebPosition      parsed gaeb position item
     * @return merged position.
     */
    @Nonnull
    public QuotationPosition mergeQStagePosition(
            @NonNull
            final Quotation stage,
            @NonNull
            final AtomicInteger sequenceNumber,
            @NonNull
            final QuotationPosition quotationPosition,
            @NonNull
            final GaebExtractResult gaebExtractResult,
            @NonNull
            final GaebPosition gaebPosition
    ) {

        // The first item format gives the padding length for position numbers. An empty list falls
        // back to DEFAULT_POS_FORMAT.
        final Iterable<ItemFormat> itemFormats = gaebExtractResult.getItemFormats();
        final ItemFormat positionFormat = Iterables.isEmpty(itemFormats)
                ? ItemFormat.DEFAULT_POS_FORMAT
                : Iterables.get(itemFormats, 0);

        final Iterable<ItemFormat> levelFormats = gaebExtractResult.getLevelFormats();

        // Level formats are indexed by their level number. Guava's uniqueIndex throws
        // IllegalArgumentException if two formats share a level, and throws on a null level.
        final Map<Integer, ItemFormat> levelFormatsMap = Maps.uniqueIndex(
                levelFormats,
                ItemFormat::getLevel
        );

        // Structure levels and remarks are both grouping marks. Only structure levels fill missing
        // grouping levels with "*", and only remarks receive "#" as their mark.
        final boolean structureLvl = gaebPosition.isStructureLvl();
        final boolean remark       = EGaebPositionType.REMARK == gaebPosition.getPositionType();
        final boolean groupingMark = structureLvl || remark;
        final String  mark         = structureLvl ? COMMENT_INDICATOR : REMARK_INDICATOR;

        // Level 1-5
        // missing lvl4 = level 3 = comment
        // missing lvl3 = level 2 = comment
        // missing lvl2 = level 1 = comment
        // missing lvl1 = pre comment.
        final boolean g1Set           = null != gaebPosition.getL1();
        // The check on L5 is not used anywhere in the grouping or numbering below.
        final boolean g2Set           = null != gaebPosition.getL2();
        final boolean g3Set           = null != gaebPosition.getL3();
        final boolean g4Set           = null != gaebPosition.getL4();
        final boolean g5Set           = null != gaebPosition.getL5();
        boolean       starSet         = false;
        // Only the first missing level of a structure level gets "*"; starSet then turns every
        // later missing level into "". Example: L1 present as "1" with level-1 length 2, and L2
        // missing, gives g1 "01", g2 "*", and g3 and g4 "". A remark never gets "*" from a missing
        // level, because structureLvl is false for it.
        final String  g1              = g1Set ? groupingLvl(levelFormatsMap, 1, gaebPosition.getL1()) : (structureLvl ? COMMENT_INDICATOR : "");
        starSet = starSet || StringUtils.equalsIgnoreCase(g1, COMMENT_INDICATOR);
        // starSet is also set when a present level's padded value equals "*", which blocks the
        // fill-in for the later levels.
        final String g2 = g2Set ? groupingLvl(levelFormatsMap, 2, gaebPosition.getL2()) : (!starSet && structureLvl ? COMMENT_INDICATOR : "");
        starSet = starSet || StringUtils.equalsIgnoreCase(g2, COMMENT_INDICATOR);
        final String g3 = g3Set ? groupingLvl(levelFormatsMap, 3, gaebPosition.getL3()) : (!starSet && structureLvl ? COMMENT_INDICATOR : "");
        starSet = starSet || StringUtils.equalsIgnoreCase(g3, COMMENT_INDICATOR);
        final String g4 = g4Set ? groupingLvl(levelFormatsMap, 4, gaebPosition.getL4()) : (!starSet && structureLvl ? COMMENT_INDICATOR : "");
        starSet = starSet || StringUtils.equalsIgnoreCase(g4, COMMENT_INDICATOR);
        // The position number has three outcomes. A structure level or remark with no "*" in g1 to
        // g4 gets its mark ("*" or "#"). A structure level or remark that already has a "*" gets
        // "". A normal position gets its rno left-padded with '0' to the position format length,
        // so "7" with length 4 becomes "0007". A longer rno is kept as it is, not cut.
        final String posNr = (!starSet && groupingMark)
                ? mark
                : groupingMark
                ? ""
                : StringUtils.leftPad(StringUtils.trimToEmpty(gaebPosition.getRno()), positionFormat.getLength(), '0');

        quotationPosition.setGroupingElementLevel1(g1);
        quotationPosition.setGroupingElementLevel2(g2);
        quotationPosition.setGroupingElementLevel3(g3);
        quotationPosition.setGroupingElementLevel4(g4);

        quotationPosition.setPositionNumber(posNr);

        // Both surrogate numbers are derived from the position as it stands here, after its
        // grouping levels and position number are set. The flag selects the full or the reduced
        // form, matching the setter that receives each result.
        final String surrogatePositionNumber = SurrogatePositionNumberHelper.surrogatePositionNumber(quotationPosition, false);
        quotationPosition.setSurrogatePositionNumber(surrogatePositionNumber);
        final String surrogatePositionNumberReduced = SurrogatePositionNumberHelper.surrogatePositionNumber(quotationPosition, true);
        quotationPosition.setSurrogatePositionNumberReduced(surrogatePositionNumberReduced);

        // short text limited to 500 characters
        final String shortText = StringUtils.trimToEmpty(StringUtils.left(gaebPosition.getShortText(), 500));
        // The cleaned short text is stored both as the current and as the original text, so the
        // two start out equal. StringUtils.left returns null for a null input, which trimToEmpty
        // turns into "".
        final String shortTextCleaned = clean(shortText);
        quotationPosition.setShortText(shortTextCleaned);
        quotationPosition.setShortTextOriginal(shortTextCleaned);

        final String longText = StringUtils.trimToEmpty(gaebPosition.getLongText());
        final String longTextCleaned = clean(longText);
        quotationPosition.setLongText(longTextCleaned);
        quotationPosition.setLongTextOriginal(longTextCleaned);

        // The amount is copied directly from the GAEB position, so a null amount stays null.
        quotationPosition.setOrderedAmount(gaebPosition.getAmount());

        final EAlternativePositionType alternativePositionType = gaebPosition.getAlternativePositionType();
        quotationPosition.setAlternativePositionType(alternativePositionType);
        quotationPosition.setUnit(StringUtils.trimToEmpty(gaebPosition.getUnit()));

        // getAndIncrement hands out the current counter value and advances it. Positions are
        // therefore numbered in the order this method is called on the shared counter: for example
        // 5, 6, 7.
        quotationPosition.setSequenceNumberQuotationStandard(sequenceNumber.getAndIncrement());

        // The parsed bidder complement becomes both the original and the editable text.
        quotationPosition.setHasBidderComplement(gaebPosition.isHasBidderComplement());
        quotationPosition.setBidderComplementOriginal(StringUtils.trimToEmpty(gaebPosition.getBidderComplement()));
        quotationPosition.setBidderComplement(StringUtils.trimToEmpty(gaebPosition.getBidderComplement()));

        quotationPosition.setPricePerUnit(   gaebPosition.getPricePerUnit());
        quotationPosition.setPriceAggregated(gaebPosition.getPriceOverall());

        // set agreed percentage
        final BigDecimal materialPercentageStandard = MoreObjects.firstNonNull(stage.getMaterialPercentageStandard(), BigDecimal.ZERO);
        // A missing stage percentage becomes zero. The external service percentage is set from the
        // material standard as well.
        quotationPosition.setMaterialPercentage(materialPercentageStandard);
        final BigDecimal wagePercentage = MoreObjects.firstNonNull(stage.getWagePercentageStandard(), BigDecimal.ZERO);
        quotationPosition.setWagePercentage(wagePercentage);
        quotationPosition.setExternalServicePercentage(materialPercentageStandard);

        // NOTE: nullsafe flat fee
        // NOTE: reset price calculation
        quotationPosition.setFlagFeePosition(false);
        // A structure level becomes COMMENT, a remark becomes REMARK, and everything else becomes
        // STANDARD. Structure level wins if both flags hold. The jumbo type is always reset to
        // UNKNOWN.
        final EPositionType positionType = structureLvl ? EPositionType.COMMENT : (remark ? EPositionType.REMARK : EPositionType.STANDARD);
        quotationPosition.setPositionType(positionType);
        quotationPosition.setJumboPositionType(EPositionType.UNKNOWN);
        return quotationPosition;
    }

    /**
     * cleaning method for possible "nasty characters"
     *
     * @param text text to clean
     * @return cleaned text
     */
    @Nonnull
    @VisibleForTesting
    static
    String clean(
            @Nonnull
            final String text
    ) {

        String result = StringUtils.trimToEmpty(text);

        // StringUtils.replace swaps every occurrence, not just the first.
        for (final Pair<String, String> tuple : TEXT_REPLACE) {
            result = StringUtils.replace(result, tuple.getLeft(), tuple.getRight());
        }

        return result;
    }

    /**
     * @param levelFormatsMap level formats map
     * @param level           level (1-based) whose format gives the length
     * @param pair            format 2 value pair of an item
     * @return fillup leading level formated string.
     */
    @Nonnull
    @VisibleForTesting
    static
    String groupingLvl(
            @NonNull
            final Map<Integer, ItemFormat> levelFormatsMap,
            final int level,
            @Nullable
            final Pair<String, String> pair
    ) {
        // Only the right value of the pair is used. A null pair or a null right value yields "".
        if (null != pair) {
            final String valueToPad = pair.getRight();
            if (null != valueToPad) {
                // The level is looked up in the map built from the extract's level formats. A
                // level without a format is padded to the DEFAULT_LEVEL_FORMAT length.
                final ItemFormat itemFormat = levelFormatsMap.get(level);
                // default length if no level format is found
                final int padding = null != itemFormat ? itemFormat.getLength() : ItemFormat.DEFAULT_LEVEL_FORMAT.getLength();
                // leftPad only lengthens, never cuts. Example: "3" with length 2 becomes "03",
                // while "123" with length 2 stays "123".
                return StringUtils.leftPad(valueToPad, padding, '0');
            }
        }
        return "";
    }

    /**
     * map single page of positions into position page dto
     *
     * @param page      jpa page of quotation positions
     * @param sortOption sort option
     * @return mapped page which contains all information from the jpa quotation position page
     */
    @Nonnull
    public StagePositionPageCommon mapToPageCommon(
            @NonNull
            final Page<QuotationPosition> page,
            @NonNull
            final EQuotationPositionSortOption sortOption
    ) {

        // As in the bucket mapping, the privilege is read once and applies to every position on
        // the page and its children.
        final boolean hasValuePrivilege = this.userService.hasPrivilege(EPrivilege.QUOTATION__ALL_ATTRIBUTES_VISIBLE);
        final Comparator<QuotationPosition> comparator = sortOption.getComparator();

        final long     totalElements = page.getTotalElements();
        final int      totalPages    = page.getTotalPages();
        final Pageable pageable      = page.getPageable();
        // For an unpaged request, the page size and number are both reported as 0.
        final int      pageSize      = pageable.isPaged() ? pageable.getPageSize() : 0;
        final int      pageNumber    = pageable.isPaged() ? pageable.getPageNumber() : 0;

        final List<QuotationPosition> content = page.getContent();
        // Sorting applies only to the content of this page, not to the whole result across pages.
        // Each item is mapped with FAKE_QUOTATION as its quotation.
        final List<StagePositionCommon> commons = content.stream()
                .sorted(comparator)
                .map((item) ->
                        this.mapPositionItemToCommon(item, StagePositionMapper.FAKE_QUOTATION, hasValuePrivilege, comparator)
                )
                .collect(ImmutableList.toImmutableList());

        // The counts come from the JPA page, so the total elements and total pages describe the
        // full result, not just this page.
        return new StagePositionPageCommon(
                pageNumber,
                pageSize,
                totalPages,
                totalElements,
                commons
        );
    }

    /**
     * @param quotation          quotation the positions are mapped for
     * @param quotationPositions quotation positions to map
     * @return mapped quotation positions
     */
    @Nonnull
    public Iterable<StagePositionCommon> mapCPPositions(
            @NonNull
            final Quotation quotation,
            @NonNull
            final Iterable<QuotationPosition> quotationPositions
    ) {
        // Top-level items and children are both ordered by ascending sequential number here.
        final Comparator<QuotationPosition> comparator = EQuotationPositionSortOption.SEQUENTIAL_NUMBER_ASC.getComparator();

        // The privilege flag is passed as true, so value fields are always mapped in this method,
        // whatever privileges the current user has.
        return ImmutableList.copyOf(
                IterableHelper
                        .stream(quotationPositions)
                        .sorted(comparator)
                        .map((item) ->
                                this.mapPositionItemToCommon(item, quotation, true, comparator)
                        )
                        .iterator()
        );
    }

}
