/*
 * Turns quotation position entities into QuotationPositionCommon response objects, either for a
 * whole bucket (ordered by StagePositionHelper.automaticShuffle using the bucket's sort option) or
 * for a caller-supplied set of positions sorted ascending by sequential number. Both list methods
 * run each entity through the single-position overload. That overload always copies identifying,
 * text and grouping fields, and copies wage, material, price and external-service figures only
 * when its flag is true. For bucket mapping the flag is the current user's
 * QUOTATION__ALL_ATTRIBUTES_VISIBLE privilege from UserService, while mapCPPositions always passes
 * true.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.response.quotation.QuotationPositionCommon;
import de.minerel.erp.service.helper.StagePositionHelper;
import de.minerel.erp.service.model.internal.quotation.EQuotationPositionSortOption;
import de.minerel.erp.service.model.internal.quotation.QuotationBucket;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.security.UserService;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class QuotationPositionMapper {

    /**
     * Filled by the Lombok-generated constructor and used only for the privilege check in the
     * bucket mapping.
     */
    private final UserService userService;

    @Nonnull
    public List<QuotationPositionCommon> mapPositionItemToCommon(@lombok.NonNull final QuotationBucket bucket) {

        // Checked once before streaming, so every position in the bucket is mapped with the same
        // visibility and the service is not queried per item.
        final boolean hasValuePrivilege   = userService.hasPrivilege(EPrivilege.QUOTATION__ALL_ATTRIBUTES_VISIBLE);
        final EQuotationPositionSortOption quotationPositionSortOption = bucket.getQuotationPositionSortOption();
        final Quotation                   quotation                    = bucket.getQuotation();

        // Ordering is left entirely to the helper; the mapping below keeps whatever order this
        // Iterable yields.
        final Iterable<QuotationPosition> sortedPositions = StagePositionHelper.automaticShuffle(quotation, quotationPositionSortOption, bucket.getPositions());


        // ImmutableList.copyOf drains the iterator, so the lazy stream is fully evaluated here and
        // callers receive a list they cannot modify.
        return ImmutableList.copyOf(IterableHelper.stream(sortedPositions)
                .map(item -> mapPositionItemToCommon(item, quotation, hasValuePrivilege))
                .iterator());

    }

    /**
     * Includes every valued attribute whatever the caller's privileges, and orders by the
     * SEQUENTIAL_NUMBER_ASC comparator instead of any bucket sort option; the result is an
     * immutable list exposed as Iterable.
     */
    @Nonnull
    public Iterable<QuotationPositionCommon> mapCPPositions(@lombok.NonNull final Quotation quotation, @lombok.NonNull final Iterable<QuotationPosition> quotationPositions) {

        final Comparator<QuotationPosition> comparator = EQuotationPositionSortOption.SEQUENTIAL_NUMBER_ASC.getComparator();

        return ImmutableList.copyOf(IterableHelper.stream(quotationPositions)
                .sorted(comparator)
                .map(item -> mapPositionItemToCommon(item, quotation, true))
                .iterator());

    }

    /**
     * Builds one response object per entity. Any field not set here or by BaseMapper keeps the
     * default of QuotationPositionCommon, which is what hidden price fields end up as when
     * hasValuePrivilege is false.
     */
    @Nonnull
    public QuotationPositionCommon mapPositionItemToCommon(@lombok.NonNull final QuotationPosition entity, @lombok.NonNull final Quotation quotation, final boolean hasValuePrivilege) {

        // --- prepare target instance

        final QuotationPositionCommon common = new QuotationPositionCommon();

        // Runs before the explicit setters, so for any field that both touch, the setter below
        // wins because it writes later.
        BaseMapper.map(entity, common);
        common.setId(entity.getId());
        common.setReferenceId(entity.getReferenceId());
        // Quotation id and number come from the quotation argument rather than the entity, so the
        // caller must pass the quotation the position belongs to.
        common.setQuotationId(quotation.getId());
        common.setQuotationNumber(quotation.getQuotationNumber());
        common.setAddendumNumber(entity.getAddendumNumber());

        // --- map all the properties (if desired)

        common.setPositionNumber(entity.getPositionNumber());
        common.setSubPositionNumber(entity.getSubPositionNumber());

        common.setFlagAlternativePosition(entity.getFlagAlternativePosition());

        // A null type becomes NO so the name() call below cannot throw; for example, a position
        // with no alternative type is sent as "NO".
        final EAlternativePositionType flagAlternativePosition = MoreObjects.firstNonNull(
                entity.getAlternativePositionType(), EAlternativePositionType.NO);

        final String alternativePositionString = flagAlternativePosition.name();
        common.setAlternativePositionType(alternativePositionString);

        common.setSurrogatePositionNumber(entity.getSurrogatePositionNumber());
        common.setGroupingElementLevel1(entity.getGroupingElementLevel1());
        common.setGroupingElementLevel2(entity.getGroupingElementLevel2());
        common.setGroupingElementLevel3(entity.getGroupingElementLevel3());
        common.setGroupingElementLevel4(entity.getGroupingElementLevel4());
        // The response's sequential number is taken from the quotation-standard sequence number of
        // the entity.
        common.setSequentialNumber(entity.getSequenceNumberQuotationStandard());
        common.setShortText(entity.getShortText());
        common.setLongText(entity.getLongText());
        common.setOrderedAmount(entity.getOrderedAmount());
        common.setUnit(entity.getUnit());
        common.setUnitAmount(entity.getUnitAmount());
        common.setArticleCode(entity.getArticleCode());
        common.setArticleName(entity.getArticleName());
        common.setSupplierCode(entity.getSupplierCode());
        // Null is turned into false so this flag is never null in the response; the fee flag
        // further down is handled the same way.
        common.setHasBidderComplement(MoreObjects.firstNonNull(entity.getHasBidderComplement(), false));
        common.setBidderComplement(entity.getBidderComplement());
        common.setSquadWagePerUnit(entity.getSquadWagePerUnit());

        // When this is false, every cost, factor, percentage and price field in the block stays
        // unset, including the fee flag.
        if (hasValuePrivilege) {

            common.setCompanyWagePerItem(entity.getCompanyWagePerItem());
            common.setCompanyWageAggregated(entity.getCompanyWageAggregated());
            common.setWagePerUnit(entity.getWagePerUnit());

            common.setInternalWageAggregated(entity.getInternalWageAggregated());

            common.setMaterialWholesalePriceExcludingDiscountPerItem(entity.getMaterialWholesalePriceExcludingDiscountPerItem());
            common.setMaterialWholesalePriceIncludingDiscountPerItem(entity.getMaterialWholesalePriceIncludingDiscountPerItem());
            common.setMaterialWholesalePriceExcludingDiscountAggregated(entity.getMaterialWholesalePriceExcludingDiscountAggregated());
            common.setMaterialWholesalePriceIncludingDiscountAggregated(entity.getMaterialWholesalePriceIncludingDiscountAggregated());
            common.setMaterialWholesalePriceDiscount(entity.getMaterialWholesalePriceDiscount());

            common.setMaterialFactor(entity.getMaterialFactor());
            common.setWageFactor(entity.getWageFactor());

            common.setMaterialSellingPricePerUnit(entity.getMaterialSellingPricePerUnit());

            common.setFlagFlatRate(entity.getFlagFlatRate());

            common.setMaterialSellingPriceAggregated(entity.getMaterialSellingPriceAggregated());
            common.setPriceAggregated(entity.getPriceAggregated());

            common.setPricePerUnit(entity.getPricePerUnit());
            common.setOverallPricePerItem(entity.getPricePerUnit());

            common.setMaterialPercentage(entity.getMaterialPercentage());
            common.setWagePercentage(entity.getWagePercentage());
            common.setAggregatedPercentage(entity.getAggregatedPercentage());

            common.setExternalServicePurchasePriceAggregated(entity.getExternalServicePurchasePriceAggregated());
            common.setExternalServiceSellingPriceAggregated(entity.getExternalServiceSellingPriceAggregated());
            common.setExternalServicePurchasePricePerUnit(entity.getExternalServicePurchasePricePerUnit());
            common.setExternalServicePercentage(entity.getExternalServicePercentage());
            common.setExternalServiceSellingPricePerUnit(entity.getExternalServiceSellingPricePerUnit());

            common.setFlagFeePosition(MoreObjects.firstNonNull(entity.getFlagFeePosition(), false));

        }

        // --- add subclass specifics

        // for Jumbo Positions
        final EPositionType positionType = MoreObjects.firstNonNull(entity.getPositionType(), EPositionType.UNKNOWN);
        // Enum values travel as their names; a missing type is sent as "UNKNOWN" instead of null.
        common.setPositionType(positionType.name());

        final EPositionType jumboPositionType = MoreObjects.firstNonNull(entity.getJumboPositionType(), EPositionType.UNKNOWN);
        // Defaulted on its own, so a position can have a known positionType and still report
        // jumboPositionType "UNKNOWN".
        common.setJumboPositionType(jumboPositionType.name());

        // ---

        return common;

    }

}
