/*
 * Converts locally stored PSS release orders into response objects, either singly or as a page
 * with its paging figures. It also copies the fields of an external release order record onto the
 * matching local entity. Single-item mapping is shared by the page mapping, and the id copied in
 * merge is the one later exposed as the response's PSS release order id.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.response.pss.PssReleaseOrderCommon;
import de.minerel.erp.common.response.pss.PssReleaseOrdersCommon;
import de.minerel.erp.service.model.internal.pss.PssReleaseOrderUpdateBucket;
import de.minerel.erp.service.model.jpa.measurement.ExtPssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import static org.apache.commons.lang3.StringUtils.trimToEmpty;

@Service
@SuppressWarnings({"MethodMayBeStatic"})
public class PssMapper {

    @Nonnull
    public PssReleaseOrdersCommon map(@NonNull final Page<PssReleaseOrder> pssReleaseOrdersPage) {

        final long totalCount = pssReleaseOrdersPage.getTotalElements();
        final int totalPages = pssReleaseOrdersPage.getTotalPages();

        final Pageable pageable = pssReleaseOrdersPage.getPageable();

        // When the pageable is the unpaged instance, the page size is reported as
        // Integer.MAX_VALUE and the page number as 1. Otherwise the Pageable's own size and page
        // number are used, and Spring Data page numbers start at zero.
        final int pageSize = pageable == Pageable.unpaged() ? Integer.MAX_VALUE : pageable.getPageSize();
        final int pageNumber = pageable == Pageable.unpaged() ? 1 : pageable.getPageNumber();

        final List<PssReleaseOrder> content =
                pssReleaseOrdersPage.getContent();

        // Each entity goes through the single-item map below; the result list is immutable and
        // keeps the page's order.
        final List<PssReleaseOrderCommon> pssReleaseOrderCommons =
                content.stream()
                        .map(this::map)
                        .collect(ImmutableList.toImmutableList());

        return new PssReleaseOrdersCommon(pageNumber, pageSize, totalPages, totalCount, pssReleaseOrderCommons);
    }

    // BaseMapper copies the shared base fields first. Project number, release order number and
    // place are trimmed, with null becoming an empty string, while the other values, including
    // state, the current preview and select names and the disabled flag, pass through unchanged.
    @Nonnull
    public PssReleaseOrderCommon map(@NonNull final PssReleaseOrder item) {

        final PssReleaseOrderCommon common = new PssReleaseOrderCommon();
        BaseMapper.map(item, common);

        common.setId(item.getId());
        common.setReferenceId(item.getReferenceId());
        common.setQuotationNumber(item.getQuotationNumber());
        common.setPssReleaseOrderId(item.getPssId());

        final String projectNumber = trimToEmpty(item.getProjectNumber());
        common.setProjectNumber(projectNumber);

        final String releaseOrderNumber = trimToEmpty(item.getReleaseOrderNumber());
        common.setReleaseOrderNumber(releaseOrderNumber);

        final String place = trimToEmpty(item.getPlace());
        common.setPlace(place);

        common.setState(item.getPssState());
        common.setNamePreview(item.getReleaseOrderNamePreviewCurrent());
        common.setNameSelect(item.getReleaseOrderNameSelectCurrent());
        common.setFlagDisabled(item.getFlagDisabled());

        return common;
    }

    // Takes the local entity and the external record from the bucket, trims the external string
    // fields, and writes them onto the local entity. The external PSS id is copied as is, without
    // trimming. The same entity instance is returned, changed in place.
    @Nonnull
    public PssReleaseOrder merge(@NonNull final PssReleaseOrderUpdateBucket pssReleaseOrderUpdateBucket) {

        final PssReleaseOrder pssReleaseOrder =
                pssReleaseOrderUpdateBucket.getPssReleaseOrder();

        final ExtPssReleaseOrder extPssReleaseOrder =
                pssReleaseOrderUpdateBucket.getExtPssReleaseOrder();

        final String referenceId = trimToEmpty(extPssReleaseOrder.getReferenceId());
        final String quotationNumber = trimToEmpty(extPssReleaseOrder.getQuotationNumber());
        final String projectNumber = trimToEmpty(extPssReleaseOrder.getProjectNumber());
        final String releaseOrderNumber = trimToEmpty(extPssReleaseOrder.getReleaseOrderNumber());
        final Long externalPssReleaseOrderId = extPssReleaseOrder.getPssId();
        final String pssReleaseOrderState = trimToEmpty(extPssReleaseOrder.getPssState());
        // The external record's place ends up in the entity's place field.
        final String pssReleaseOrderDescription = trimToEmpty(extPssReleaseOrder.getPlace());

        pssReleaseOrder.setReferenceId(referenceId);
        pssReleaseOrder.setQuotationNumber(quotationNumber);
        pssReleaseOrder.setProjectNumber(projectNumber);
        pssReleaseOrder.setReleaseOrderNumber(releaseOrderNumber);
        pssReleaseOrder.setPssId(externalPssReleaseOrderId);
        pssReleaseOrder.setPssState(pssReleaseOrderState);
        pssReleaseOrder.setPlace(pssReleaseOrderDescription);

        return pssReleaseOrder;
    }

}
