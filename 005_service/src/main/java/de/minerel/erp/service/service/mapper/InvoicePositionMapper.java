/*
 * Converts invoice positions into response objects. The single-position overload first fills the
 * identity fields, then picks the source of quantities, texts and prices by position type.
 * Measurement positions take them from their linked measurement position, and custom positions
 * take them from the invoice position itself. The iterable overload maps each position through
 * that method and wraps the list together with its size.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.common.response.invoice.InvoicePositionCommon;
import de.minerel.erp.common.response.invoice.InvoicePositionsCommon;
import de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class InvoicePositionMapper {

	@NonNull
	@Nonnull
	public InvoicePositionCommon map(@NonNull @Nonnull final InvoicePosition invoicePosition) {

		final InvoicePositionCommon invoicePositionCommon = new InvoicePositionCommon();

		invoicePositionCommon.setId(invoicePosition.getId());

		invoicePositionCommon.setSequenceNumber(MoreObjects.firstNonNull(invoicePosition.getSequenceNumber(), 0));

		final Invoice invoice = invoicePosition.getInvoice();

		invoicePositionCommon.setInvoiceId(invoice.getId());

		// A missing type is reported as UNKNOWN. For that or any type other than the two handled
		// below, only id, sequence number, invoice id and type name are filled.
		final EInvoicePositionType invoicePositionType = MoreObjects.firstNonNull(invoicePosition.getInvoicePositionType(),
																				  EInvoicePositionType.UNKNOWN);

		// The enum constant name is sent, not a display value.
		invoicePositionCommon.setInvoicePositionType(invoicePositionType.name());

		if (invoicePositionType == EInvoicePositionType.MEASUREMENT_POSITION) {

			final MeasurementPosition measurementPosition = invoicePosition.getMeasurementPosition();

			// Without a linked measurement position only the identity fields are set, so addendum
			// and discount stay empty too.
			if (null != measurementPosition) {
				final Measurement measurement = measurementPosition.getMeasurement();

				// A measurement position without a measurement still gets all its values; only the
				// measurement id and number stay unset.
				if(null != measurement) {
					invoicePositionCommon.setMeasurementId(measurement.getId());
					invoicePositionCommon.setMeasurementNumber(measurement.getMeasurementNumber());
				}

				invoicePositionCommon.setMeasurementPositionId(measurementPosition.getId());
				invoicePositionCommon.setAmount(measurementPosition.getAmount());
				invoicePositionCommon.setFactor1(measurementPosition.getFactor1());
				invoicePositionCommon.setFactor2(measurementPosition.getFactor2());
				invoicePositionCommon.setFactor3(measurementPosition.getFactor3());
				invoicePositionCommon.setRemarks(measurementPosition.getRemarks());
				invoicePositionCommon.setSurrogatePositionNumber(measurementPosition.getSurrogatePositionNumber());
				invoicePositionCommon.setUnit(measurementPosition.getUnit());
				invoicePositionCommon.setShortText(measurementPosition.getShortText());
				invoicePositionCommon.setFlagFeePosition(measurementPosition.getFlagFeePosition());
				// Purchase prices use the measurement position's discount-inclusive figures, and
				// its material percentage fills the material factor.
				invoicePositionCommon.setMaterialPurchasePricePerUnit(measurementPosition.getMaterialPurchasePriceIncludingDiscountPerUnit());
				invoicePositionCommon.setMaterialPurchasePriceAgg(measurementPosition.getMaterialPurchasePriceIncludingDiscountAggregated());
				invoicePositionCommon.setMaterialSellingPricePerUnit(measurementPosition.getMaterialSellingPricePerUnit());
				invoicePositionCommon.setMaterialSellingPriceAggregated(measurementPosition.getMaterialSellingPriceAggregated());
				invoicePositionCommon.setMaterialFactor(measurementPosition.getMaterialPercentage());
				invoicePositionCommon.setPricePerUnit(measurementPosition.getPricePerUnit());
				invoicePositionCommon.setPriceAggregated(measurementPosition.getPriceAggregated());

				// In both branches the addendum number and discount values come from the invoice
				// position, not the measurement position.
				invoicePositionCommon.setAddendumNumber(invoicePosition.getAddendumNumber());

				invoicePositionCommon.setDiscount(invoicePosition.getDiscount());
				invoicePositionCommon.setDiscountValueAggregated(invoicePosition.getDiscountValueAggregated());
				invoicePositionCommon.setPriceAggregatedWithDiscount(invoicePosition.getPriceAggregatedWithDiscount());
			}
		} else if (invoicePositionType == EInvoicePositionType.CUSTOM) {

			// Custom positions have no measurement position, so their own position number fills
			// the surrogate field; product is set only in this branch.
			invoicePositionCommon.setSurrogatePositionNumber(invoicePosition.getPositionNumber());
			invoicePositionCommon.setAmount(invoicePosition.getAmount());
			invoicePositionCommon.setFactor1(invoicePosition.getFactor1());
			invoicePositionCommon.setFactor2(invoicePosition.getFactor2());
			invoicePositionCommon.setFactor3(invoicePosition.getFactor3());
			invoicePositionCommon.setProduct(invoicePosition.getProduct());
			invoicePositionCommon.setRemarks(invoicePosition.getRemarks());
			invoicePositionCommon.setUnit(invoicePosition.getUnit());
			invoicePositionCommon.setShortText(invoicePosition.getShortText());
			invoicePositionCommon.setFlagFeePosition(invoicePosition.getFlagFeePosition());
			invoicePositionCommon.setMaterialPurchasePricePerUnit(invoicePosition.getMaterialPurchasePricePerUnit());
			invoicePositionCommon.setMaterialPurchasePriceAgg(invoicePosition.getMaterialPurchasePriceAgg());
			invoicePositionCommon.setMaterialSellingPricePerUnit(invoicePosition.getMaterialSellingPricePerUnit());
			invoicePositionCommon.setMaterialSellingPriceAggregated(invoicePosition.getMaterialSellingPriceAggregated());
			invoicePositionCommon.setMaterialFactor(invoicePosition.getMaterialFactor());
			invoicePositionCommon.setPricePerUnit(invoicePosition.getPricePerUnit());
			invoicePositionCommon.setPriceAggregated(invoicePosition.getPriceAggregated());

			invoicePositionCommon.setAddendumNumber(invoicePosition.getAddendumNumber());

			invoicePositionCommon.setDiscount(invoicePosition.getDiscount());
			invoicePositionCommon.setDiscountValueAggregated(invoicePosition.getDiscountValueAggregated());
			invoicePositionCommon.setPriceAggregatedWithDiscount(invoicePosition.getPriceAggregatedWithDiscount());
		}

		return invoicePositionCommon;
	}

	@NonNull
	@Nonnull
	public InvoicePositionsCommon map(@NonNull @Nonnull final Iterable<InvoicePosition> invoicePositions) {

		final ImmutableList<InvoicePositionCommon> commons;

		// Output order follows the iterable. A null element fails in the single-position overload,
		// whose Lombok null check throws NullPointerException.
		commons = Streams.stream(invoicePositions)
						 .map(this::map)
						 .collect(ImmutableList.toImmutableList());

		// The count is the number of mapped positions, so an empty input gives count 0 and an
		// empty list.
		return new InvoicePositionsCommon(commons.size(),
										  commons);
	}

}
