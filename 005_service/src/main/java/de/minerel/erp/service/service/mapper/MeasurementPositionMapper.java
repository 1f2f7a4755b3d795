/*
 * Converts measurement position entities into MeasurementPositionCommon response objects, and
 * writes incoming values back onto those entities. For reading, the list form of map asks
 * UserService for two privileges once, passes the resulting flags to the per-item map, and sorts
 * the converted objects; the flags decide whether price, wage and discount data and the accounting
 * month are filled in. The writing methods change the given entity in place and return that same
 * instance. mergeMeasurementPositionUpdateItem applies user edits. mergeMeasurementPosition copies
 * one position onto another and then finishes with mergeQuotationPositionIntoMeasurementPosition,
 * which lays the quotation position's data over the result.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.response.measurement.MeasurementPositionCommon;
import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.model.internal.measurement.MeasurementPositionUpdateBucket;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.security.UserService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.helper.IMeasurementComparators.MEASUREMENT_POSITION_COMMON_COMPARATOR;
import static de.minerel.erp.service.helper.MapperHelper.safeInteger;
import static de.minerel.erp.service.service.mapper.BaseMapper.apply;

/**
 * Spring service bean whose only dependency, UserService, answers every privilege check made in
 * this class, both when reading and when applying updates.
 */
@Service
public class MeasurementPositionMapper
{

  private static final Logger log = LogManager.getLogger(MeasurementPositionMapper.class);

  private final UserService userService;

  @Nonnull
  public List<MeasurementPositionCommon> map(@NonNull final List<MeasurementPosition> measurementPositions)
  {
    // Privileges are read once per list rather than once per position, so all positions in one
    // call are mapped under the same visibility flags. MEASUREMENT__ALL_ATTRIBUTES_VISIBLE gates
    // the ordered amount and the whole commercial block of prices, wages other than squad wage,
    // discounts and percentages; the accounting-month privilege gates only that one field.
    final boolean allAttributesVisible   = this.userService.hasPrivilege(EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE);
    final boolean accountingMonthVisible = this.userService.hasPrivilege(EPrivilege.MEASUREMENT_POSITION__ACCOUNTING_MONTH__VISIBLE);

    // Mapping runs before sorting because the stream holds MeasurementPositionCommon objects by
    // the time the comparator is applied; the result is an immutable copy, and an empty input list
    // gives an empty list.
    return ImmutableList.copyOf(measurementPositions.stream()
        .map(item -> this.map(item, allAttributesVisible, accountingMonthVisible))
        .sorted(MEASUREMENT_POSITION_COMMON_COMPARATOR)
        .iterator());
  }

  /**
   * Builds one response object from the flags the caller supplies, so this overload makes no
   * privilege lookup of its own; a caller passing true for both flags gets all gated fields set.
   */
  @Nonnull
  public MeasurementPositionCommon map(
      @NonNull final MeasurementPosition measurementPosition,
      final boolean allAttributesVisible,
      final boolean accountingMonthVisible)
  {
    final MeasurementPositionCommon measurementPositionCommon = new MeasurementPositionCommon();

    BaseMapper.map(measurementPosition, measurementPositionCommon);

    measurementPositionCommon.setId(measurementPosition.getId());
    apply(measurementPosition::getReferenceId, measurementPositionCommon::setReferenceId);

    // The addendum number is computed by MeasurementHelper from the whole position rather than
    // read from a single getter.
    measurementPositionCommon.setAddendumNumber(MeasurementHelper.addendumNumber(measurementPosition, false));

    final Measurement measurement = measurementPosition.getMeasurement();
    // A position without a measurement leaves measurementId unset instead of failing.
    if (null != measurement)
    {
      measurementPositionCommon.setMeasurementId(measurement.getId());
    }
    final QuotationPosition quotationPosition = measurementPosition.getQuotationPosition();
    // References to the quotation position are filled only when one is linked; an unlinked
    // position leaves positionId, quotationPositionReferenceId and orderedAmount unset.
    if (null != quotationPosition)
    {
      apply(quotationPosition::getId, measurementPositionCommon::setPositionId);
      apply(quotationPosition::getReferenceId, measurementPositionCommon::setQuotationPositionReferenceId);
      if (allAttributesVisible)
      {
        // The ordered amount is read from the quotation position, not from the measurement
        // position, and is left out without the all-attributes privilege.
        apply(quotationPosition::getOrderedAmount, measurementPositionCommon::setOrderedAmount);
      }
    }

    final EPositionType positionType     = measurementPosition.getPositionType();
    // A null position type is replaced by the name of EPositionType.UNKNOWN, so the value handed
    // to the setter is never null.
    final String        positionTypeName = positionType != null
                                           ? positionType.name()
                                           : EPositionType.UNKNOWN.name();
    apply(() -> positionTypeName, measurementPositionCommon::setPositionType);
    apply(measurementPosition::getAmount, measurementPositionCommon::setAmount);
    apply(measurementPosition::getFactor1, measurementPositionCommon::setFactor1);
    apply(measurementPosition::getFactor2, measurementPositionCommon::setFactor2);
    apply(measurementPosition::getFactor3, measurementPositionCommon::setFactor3);
    apply(measurementPosition::getRemarks, measurementPositionCommon::setRemarks);


    apply(measurementPosition::getProduct, measurementPositionCommon::setProduct);
    apply(measurementPosition::getSurrogatePositionNumber,
          measurementPositionCommon::setSurrogatePositionNumber);
    apply(measurementPosition::getSurrogatePositionNumberReduced,
          measurementPositionCommon::setSurrogatePositionNumberReduced);
    // The quotation position and sub-position numbers stored on the measurement position are
    // exposed as positionNumber and subPositionNumber;
    // mergeQuotationPositionIntoMeasurementPosition is what writes these copies.
    apply(measurementPosition::getQuotationPositionNumber, measurementPositionCommon::setPositionNumber);
    apply(measurementPosition::getPositionNumberExternal, measurementPositionCommon::setPositionNumberExternal);
    apply(measurementPosition::getQuotationSubPositionNumber, measurementPositionCommon::setSubPositionNumber);


    // A missing alternative position type falls back to NO, in the same way the position type
    // falls back to UNKNOWN above.
    final EAlternativePositionType alternativePositionType = MoreObjects.firstNonNull(
        measurementPosition.getAlternativePositionType(),
        EAlternativePositionType.NO);

    measurementPositionCommon.setAlternativePositionType(alternativePositionType.name());
    apply(measurementPosition::getShortText, measurementPositionCommon::setShortText);
    apply(measurementPosition::getLongText, measurementPositionCommon::setLongText);
    apply(measurementPosition::getGroupingElementLevel1, measurementPositionCommon::setGroupingElementLevel1);
    apply(measurementPosition::getGroupingElementLevel2, measurementPositionCommon::setGroupingElementLevel2);
    apply(measurementPosition::getGroupingElementLevel3, measurementPositionCommon::setGroupingElementLevel3);
    apply(measurementPosition::getGroupingElementLevel4, measurementPositionCommon::setGroupingElementLevel4);
    apply(measurementPosition::getFlagCancel, measurementPositionCommon::setFlagCancel);
    apply(measurementPosition::getUnit, measurementPositionCommon::setUnit);
    apply(measurementPosition::getUnitAmount, measurementPositionCommon::setUnitAmount);
    apply(measurementPosition::getArticleCode, measurementPositionCommon::setArticleCode);
    apply(measurementPosition::getArticleName, measurementPositionCommon::setArticleName);
    apply(measurementPosition::getSupplierCode, measurementPositionCommon::setSupplierCode);
    apply(measurementPosition::getSequenceNumberMeasurementStandard,
          measurementPositionCommon::setSequenceNumberMeasurementStandard);
    apply(measurementPosition::getSequenceNumberMeasurementTransposed,
          measurementPositionCommon::setSequenceNumberMeasurementTransposed);
    // The entity's transposed column index is exposed under the name transposedSortIndex; the
    // update merge writes the bucket's transposed sort index back into this same entity field.
    apply(measurementPosition::getColumnIndexTransposed, measurementPositionCommon::setTransposedSortIndex);
    apply(measurementPosition::getSequenceNumberInvoice, measurementPositionCommon::setSequenceNumberInvoice);
    // The squad wage values sit outside the privilege gate and are mapped for every caller; like
    // the other monetary fields, they pass BigDecimal.ZERO as the third argument to apply.
    apply(measurementPosition::getInternalSquadWagePerUnit,
          measurementPositionCommon::setSquadWagePerUnit,
          BigDecimal.ZERO);
    apply(measurementPosition::getInternalSquadWageAggregated,
          measurementPositionCommon::setSquadWageAggregated,
          BigDecimal.ZERO);

    // Everything in this block is left out of the response unless the all-attributes flag is set.
    if (allAttributesVisible)
    {
      apply(measurementPosition::getInternalWagePerUnit,
            measurementPositionCommon::setWagePerUnit,
            BigDecimal.ZERO);
      apply(measurementPosition::getInternalWageAggregated,
            measurementPositionCommon::setInternalWageAggregated,
            BigDecimal.ZERO);
      apply(measurementPosition::getCompanyWageAggregated,
            measurementPositionCommon::setCompanyWageAggregated,
            BigDecimal.ZERO);
      apply(measurementPosition::getCompanyWageAggregatedDiscount,
            measurementPositionCommon::setCompanyWageAggregatedDiscount,
            BigDecimal.ZERO);
      apply(measurementPosition::getCompanyWagePerUnit,
            measurementPositionCommon::setCompanyWagePerUnit,
            BigDecimal.ZERO);
      apply(measurementPosition::getDiscount, measurementPositionCommon::setDiscount);
      apply(measurementPosition::getOtherDiscount, measurementPositionCommon::setOtherDiscount);
      apply(measurementPosition::getMaterialPercentage, measurementPositionCommon::setMaterialPercentage);
      apply(measurementPosition::getWagePercentage, measurementPositionCommon::setWagePercentage);
      apply(measurementPosition::getExternalServicePercentage,
            measurementPositionCommon::setExternalServicePercentage);
      // The response's purchase prices are the entity's including-discount values; the
      // excluding-discount variants and the purchase price discount are not mapped at all.
      apply(measurementPosition::getMaterialPurchasePriceIncludingDiscountPerUnit,
            measurementPositionCommon::setMaterialPurchasePricePerUnit,
            BigDecimal.ZERO);
      apply(measurementPosition::getMaterialPurchasePriceIncludingDiscountAggregated,
            measurementPositionCommon::setMaterialPurchasePriceAggregated,
            BigDecimal.ZERO);
      apply(measurementPosition::getFlagFlatRate, measurementPositionCommon::setFlagFlatRate);
      apply(measurementPosition::getMaterialSellingPricePerUnit,
            measurementPositionCommon::setMaterialSellingPricePerUnit,
            BigDecimal.ZERO);
      apply(measurementPosition::getMaterialSellingPriceAggregated,
            measurementPositionCommon::setMaterialSellingPriceAggregated,
            BigDecimal.ZERO);
      apply(measurementPosition::getMaterialSellingPriceAggregatedDiscount,
            measurementPositionCommon::setMaterialSellingPriceAggregatedDiscount,
            BigDecimal.ZERO);
      apply(measurementPosition::getPricePerUnit,
            measurementPositionCommon::setPricePerUnit,
            BigDecimal.ZERO);
      // pricePerUnit and overallPricePerItem are both filled from the same getter,
      // getPricePerUnit.
      apply(measurementPosition::getPricePerUnit,
            measurementPositionCommon::setOverallPricePerItem,
            BigDecimal.ZERO);
      apply(measurementPosition::getPriceAggregated,
            measurementPositionCommon::setPriceAggregated,
            BigDecimal.ZERO);
      apply(measurementPosition::getPriceAggregatedDiscount,
            measurementPositionCommon::setPriceAggregatedDiscount,
            BigDecimal.ZERO);


      apply(measurementPosition::getExternalServicePurchasePricePerUnit,
            measurementPositionCommon::setExternalServicePurchasePricePerUnit,
            BigDecimal.ZERO);
      apply(measurementPosition::getExternalServicePurchasePriceAggregated,
            measurementPositionCommon::setExternalServicePurchasePriceAggregated,
            BigDecimal.ZERO);
      apply(measurementPosition::getExternalServiceSellingPricePerUnit,
            measurementPositionCommon::setExternalServiceSellingPricePerUnit,
            BigDecimal.ZERO);
      apply(measurementPosition::getExternalServiceSellingPriceAggregated,
            measurementPositionCommon::setExternalServiceSellingPriceAggregated,
            BigDecimal.ZERO);
    }
    // The fee-position and not-in-quotation flags are mapped regardless of privileges.
    apply(measurementPosition::getFlagFeePosition, measurementPositionCommon::setFlagFeePosition);
    apply(measurementPosition::getFlagNotInQuotation, measurementPositionCommon::setFlagNotInQuotation);
    // The accounting month has its own privilege, separate from the all-attributes flag, so either
    // can be granted without the other.
    if (accountingMonthVisible)
    {
      apply(measurementPosition::getAccountingMonth, measurementPositionCommon::setAccountingMonth);
    }
    return measurementPositionCommon;
  }

  /**
   * Public entry point for applying an update bucket; it only delegates to the private merge.
   */
  @Nonnull
  public MeasurementPosition mergeMeasurementPositionUpdateItem(
      @NonNull final MeasurementPositionUpdateBucket measurementPositionUpdateBucket)
  {
    return this.mergeMeasurementPositionIntern(measurementPositionUpdateBucket);
  }

  /**
   * Writes the editable values held in the bucket onto the bucket's own entity and returns that
   * entity, so the caller gets back the same instance it passed in inside the bucket. The bucket's
   * values go to the setters without checks, so nulls are passed on as they are.
   */
  @Nonnull
  private MeasurementPosition mergeMeasurementPositionIntern(
      @NonNull final MeasurementPositionUpdateBucket measurementPositionUpdateBucket)
  {
    final MeasurementPosition measurementPosition = measurementPositionUpdateBucket.getMeasurementPosition();
    final User                assignedUser        = measurementPositionUpdateBucket.getAssignedUser();

    measurementPosition.setSurrogatePositionNumber(measurementPositionUpdateBucket.getSurrogatePositionNumber());
    measurementPosition.setAmount(measurementPositionUpdateBucket.getAmount());
    measurementPosition.setFactor1(measurementPositionUpdateBucket.getFactor1());
    measurementPosition.setFactor2(measurementPositionUpdateBucket.getFactor2());
    measurementPosition.setFactor3(measurementPositionUpdateBucket.getFactor3());
    measurementPosition.setRemarks(measurementPositionUpdateBucket.getRemarks());
    {
      // The privilege is looked up on each call. Without it the entity keeps its current
      // accounting month, so a user who cannot see the month through map cannot change it through
      // an update either.
      final boolean hasValuePrivilege = this.userService.hasPrivilege(EPrivilege.MEASUREMENT_POSITION__ACCOUNTING_MONTH__VISIBLE);
      if (hasValuePrivilege)
      {
        measurementPosition.setAccountingMonth(measurementPositionUpdateBucket.getAccountingMonth());
      }
    }
    measurementPosition.setSequenceNumberMeasurementStandard(measurementPositionUpdateBucket.getSequenceNumberMeasurementStandard());
    measurementPosition.setSequenceNumberMeasurementTransposed(measurementPositionUpdateBucket.getSequenceNumberMeasurementTransposed());
    // The bucket's transposed sort index is stored in columnIndexTransposed, the reverse of the
    // mapping done in map.
    measurementPosition.setColumnIndexTransposed(measurementPositionUpdateBucket.getTransposedSortIndex());
    // The assigned user is replaced by whatever the bucket holds, null included.
    measurementPosition.setAssignedUser(assignedUser);
    return measurementPosition;
  }

  /**
   * Links the measurement position to the quotation position and copies that position's
   * descriptive and pricing data onto it, changing and returning the given entity. The quotation
   * position must belong to a quotation, because its addendum number is read without a null check.
   */
  @Nonnull
  public MeasurementPosition mergeQuotationPositionIntoMeasurementPosition(
      @NonNull final MeasurementPosition measurementPosition,
      @NonNull final QuotationPosition quotationPosition,
      @Nullable final QuotationPosition jumboQuotationPosition)
  {
    final Quotation quotation = quotationPosition.getQuotation();

    measurementPosition.setAddendumNumber(quotation.getAddendumNumber());
    measurementPosition.setQuotation(quotation);
    measurementPosition.setQuotationPosition(quotationPosition);

    // Jumbo position can be set only once.
    final QuotationPosition oldJumbo = measurementPosition.getJumboQuotationPosition();

    // Only the first jumbo position that is set is kept. If a jumbo is already linked, the passed
    // jumbo and its copied fields are ignored. For example, a first call with jumbo A links A; a
    // later call with jumbo B leaves A and A's unit, price and short text in place. A call with a
    // null jumbo while none is set leaves the copied jumbo fields untouched.
    if (null == oldJumbo)
    {
      measurementPosition.setJumboQuotationPosition(jumboQuotationPosition);

      if (null != jumboQuotationPosition)
      {
        // The jumbo's unit, surrogate numbers, price per unit and short text are copied at link
        // time, and this method never refreshes them afterwards.
        measurementPosition.setJumboPositionUnit(jumboQuotationPosition.getUnit());
        measurementPosition.setJumboPositionSurrogatePositionNumber(jumboQuotationPosition.getSurrogatePositionNumber());
        measurementPosition.setJumboPositionSurrogatePositionNumberReduced(jumboQuotationPosition.getSurrogatePositionNumberReduced());
        measurementPosition.setJumboPositionPricePerUnit(jumboQuotationPosition.getPricePerUnit());
        measurementPosition.setJumboPositionShortText(jumboQuotationPosition.getShortText());
      }
    }
    // Once a position is linked to a quotation position, the not-in-quotation flag is cleared, and
    // this happens on every merge.
    measurementPosition.setFlagNotInQuotation(false);

    measurementPosition.setQuotationPositionNumber(quotationPosition.getPositionNumber());
    measurementPosition.setQuotationSubPositionNumber(quotationPosition.getSubPositionNumber());
    measurementPosition.setPositionNumberExternal(quotationPosition.getPositionNumberExternal());

    measurementPosition.setGroupingElementLevel1(quotationPosition.getGroupingElementLevel1());
    measurementPosition.setGroupingElementLevel2(quotationPosition.getGroupingElementLevel2());
    measurementPosition.setGroupingElementLevel3(quotationPosition.getGroupingElementLevel3());
    measurementPosition.setGroupingElementLevel4(quotationPosition.getGroupingElementLevel4());
    measurementPosition.setUnit(quotationPosition.getUnit());
    measurementPosition.setShortText(quotationPosition.getShortText());
    measurementPosition.setLongText(quotationPosition.getLongText());
    measurementPosition.setPricePerUnit(quotationPosition.getPricePerUnit());
    // Several names differ between the two models: per-item quotation values go into per-unit
    // fields, and the quotation's material wholesale prices become the position's material
    // purchase prices.
    measurementPosition.setCompanyWagePerUnit(quotationPosition.getCompanyWagePerItem());
    measurementPosition.setCompanyWageAggregated(quotationPosition.getCompanyWageAggregated());
    measurementPosition.setMaterialPurchasePriceDiscount(quotationPosition.getMaterialWholesalePriceDiscount());
    measurementPosition.setMaterialPurchasePriceIncludingDiscountPerUnit(quotationPosition.getMaterialWholesalePriceIncludingDiscountPerItem());
    measurementPosition.setMaterialPurchasePriceExcludingDiscountPerUnit(quotationPosition.getMaterialWholesalePriceExcludingDiscountPerItem());
    measurementPosition.setMaterialPurchasePriceIncludingDiscountAggregated(quotationPosition.getMaterialWholesalePriceIncludingDiscountAggregated());
    measurementPosition.setMaterialPurchasePriceExcludingDiscountAggregated(quotationPosition.getMaterialWholesalePriceExcludingDiscountAggregated());
    measurementPosition.setMaterialSellingPricePerUnit(quotationPosition.getMaterialSellingPricePerUnit());
    measurementPosition.setInternalWagePerUnit(quotationPosition.getWagePerUnit());
    measurementPosition.setInternalSquadWagePerUnit(quotationPosition.getSquadWagePerUnit());
    measurementPosition.setWagePercentage(quotationPosition.getWagePercentage());
    measurementPosition.setExternalServicePercentage(quotationPosition.getExternalServicePercentage());
    measurementPosition.setMaterialPercentage(quotationPosition.getMaterialPercentage());
    measurementPosition.setAggregatedPercentage(quotationPosition.getAggregatedPercentage());
    measurementPosition.setExternalServicePurchasePricePerUnit(quotationPosition.getExternalServicePurchasePricePerUnit());
    measurementPosition.setExternalServiceSellingPricePerUnit(quotationPosition.getExternalServiceSellingPricePerUnit());
    measurementPosition.setFlagFeePosition(quotationPosition.getFlagFeePosition());
    measurementPosition.setAlternativePositionType(quotationPosition.getAlternativePositionType());
    measurementPosition.setFlagFlatRate(quotationPosition.getFlagFlatRate());

    // The position type is copied without a fallback; map later substitutes UNKNOWN when it is
    // null.
    measurementPosition.setPositionType(quotationPosition.getPositionType());
    return measurementPosition;
  }

  /**
   * Copies one measurement position onto another and re-links the destination to the given
   * quotation position; only the destination is changed and returned, while the source is only
   * read.
   */
  @Nonnull
  public MeasurementPosition mergeMeasurementPosition(
      @NonNull final MeasurementPosition source,
      @NonNull final MeasurementPosition destination,
      @NonNull final QuotationPosition quotationPosition,
      @Nullable final QuotationPosition jumboPosition,
      @NonNull final LocalDate headerAccountingMonth,
      final boolean optionCopyAmounts,
      final boolean flagMeasurementTransposed)
  {
    // The destination starts without an invoice or invoice sequence number, so the copy is not
    // tied to the source's invoice.
    destination.setSequenceNumberInvoice(null);
    destination.setInvoice(null);

    // The ordering values and the assigned user are taken from the source whichever branch
    // follows.
    destination.setSequenceNumberMeasurementStandard(safeInteger(source.getSequenceNumberMeasurementStandard()));
    destination.setSequenceNumberMeasurementTransposed(safeInteger(source.getSequenceNumberMeasurementTransposed()));
    destination.setColumnIndexTransposed(safeInteger(source.getColumnIndexTransposed()));
    destination.setAssignedUser(source.getAssignedUser());

    // Three cases decide which user-entered data carries over. With optionCopyAmounts, the amount,
    // factors, remarks and the source's accounting month are copied. Without it, the amount and
    // factors keep the destination's values and the accounting month is taken from
    // headerAccountingMonth. In that case remarks are copied only for a transposed measurement and
    // are otherwise set to an empty string.
    if (optionCopyAmounts)
    {
      destination.setAmount(source.getAmount());
      destination.setFactor1(source.getFactor1());
      destination.setFactor2(source.getFactor2());
      destination.setFactor3(source.getFactor3());
      destination.setRemarks(source.getRemarks());
      destination.setAccountingMonth(source.getAccountingMonth());
    }
    else
    {
      if (flagMeasurementTransposed)
      {
        destination.setRemarks(source.getRemarks());
        destination.setAccountingMonth(headerAccountingMonth);
      }
      else
      {
        destination.setRemarks("");
        destination.setAccountingMonth(headerAccountingMonth);
      }
    }

    // Quotation data is applied last, so the returned position carries the quotation position's
    // prices and texts and has flagNotInQuotation cleared.
    return mergeQuotationPositionIntoMeasurementPosition(destination, quotationPosition, jumboPosition);
  }

  /**
   * The user service is injected through the constructor and is used only for privilege checks.
   */
  public MeasurementPositionMapper(final UserService userService)
  {
    this.userService = userService;
  }
}
