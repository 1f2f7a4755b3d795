/*
 * Converts tax keys between entity, response and update request. When reading, a missing invoice
 * type becomes UNKNOWN and missing flags become false. When writing, text fields are trimmed to
 * empty, and the invoice type comes from the caller rather than from the request, so the caller
 * must resolve it first.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;

import de.minerel.erp.common.request.taxkey.TaxKeyUpdateRequest;
import de.minerel.erp.common.response.taxkey.TaxKeyCommon;
import de.minerel.erp.common.response.taxkey.TaxKeyPageCommon;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class TaxKeyMapper
{
	@Nonnull
	public TaxKeyCommon map(@NonNull final TaxKey entity)
	{
		final TaxKeyCommon common = new TaxKeyCommon();
		BaseMapper.map(entity, common);

		common.setId(entity.getId());
		common.setName(entity.getName());

		// A null invoice type is reported as the name of EInvoiceType.UNKNOWN, so name() is never
		// called on null.
		final EInvoiceType invoiceType = MoreObjects.firstNonNull(entity.getInvoiceType(), EInvoiceType.UNKNOWN);
		common.setInvoiceType(invoiceType.name());

		common.setTaxKey(entity.getTaxKey());
		common.setVat(entity.getVat());
		common.setAccount(entity.getAccount());
		common.setCounterAccount(entity.getCounterAccount());
		common.setWarrantySecurityRetentionAccount(entity.getWarrantySecurityRetentionAccount());
		common.setFulfillmentSecurityRetentionAccount(entity.getFulfillmentSecurityRetentionAccount());

		// Null flags are read as false, so the response never carries a null flag.
		common.setFlagSubContractorAsExternalServiceAccounting(MoreObjects.firstNonNull(entity.getFlagSubContractorAsExternalServiceAccounting(), false));
		common.setFlagCompanyGroup(MoreObjects.firstNonNull(entity.getFlagCompanyGroup(), false));

		return common;
	}

	@Nonnull
	public TaxKeyPageCommon map(@NonNull final Page<TaxKey> page)
	{
		final long totalElements = page.getTotalElements();
		final int totalPages = page.getTotalPages();
		final Pageable pageable = page.getPageable();
		final int pageSize = pageable.getPageSize();
		final int pageNumber = pageable.getPageNumber();

		final List<TaxKey> content = page.getContent();
		// Items are sorted by id ascending within this page only, so ids 7, 3, 5 become 3, 5, 7.
		// The order across pages still follows the query.
		final List<TaxKeyCommon> itemsCommon = content.stream()
		                                              .map(this::map)
		                                              .sorted((l, r) -> Longs.compare(l.getId(), r.getId()))
		                                              .collect(ImmutableList.toImmutableList());

		return new TaxKeyPageCommon(pageNumber, pageSize, totalPages, totalElements, itemsCommon);
	}

	@Nonnull
	public TaxKey merge(
			@NonNull
			final TaxKeyUpdateRequest updateRequest,
			@NonNull
			final EInvoiceType invoiceType,
			@NonNull
			final TaxKey taxKey)
	{
		taxKey.setName(StringUtils.trimToEmpty(updateRequest.getName()));
		taxKey.setTaxKey(StringUtils.trimToEmpty(updateRequest.getTaxKey()));
		// VAT is copied unchanged, including null, unlike the trimmed text fields around it.
		taxKey.setVat(updateRequest.getVat());
		taxKey.setAccount(StringUtils.trimToEmpty(updateRequest.getAccount()));
		taxKey.setCounterAccount(StringUtils.trimToEmpty(updateRequest.getCounterAccount()));
		taxKey.setWarrantySecurityRetentionAccount(StringUtils.trimToEmpty(updateRequest.getWarrantySecurityRetentionAccount()));
		taxKey.setFulfillmentSecurityRetentionAccount(StringUtils.trimToEmpty(updateRequest.getFulfillmentSecurityRetentionAccount()));
		// Null request flags are stored as false, the same default used when reading.
		taxKey.setFlagSubContractorAsExternalServiceAccounting(MoreObjects.firstNonNull(updateRequest.getFlagSubContractorAsExternalServiceAccounting(), false));
		taxKey.setFlagCompanyGroup(MoreObjects.firstNonNull(updateRequest.getFlagCompanyGroup(), false));
		taxKey.setInvoiceType(invoiceType);

		// The entity passed in is changed in place and returned, and nothing is saved here.
		return taxKey;
	}
}
