/*
 * Turns release-order entities into two response shapes and writes update data back into an
 * entity. The paged mapV1 copies the paging numbers and maps each row through the single-entity
 * mapV1. mapV2 also fills PSX fields, which it takes either from a linked PSS release order or
 * from the entity's own PSX columns, depending on the origin. The public merge unpacks an update
 * bucket and hands the values to the private merge. That method overwrites the given release order
 * in place and returns the same instance, so later mapV2 calls read the PSX columns it wrote.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.response.measurement.ReleaseOrderCommonV1;
import de.minerel.erp.common.response.measurement.ReleaseOrderCommonV2;
import de.minerel.erp.common.response.measurement.ReleaseOrdersCommonV1;
import de.minerel.erp.service.model.internal.ReleaseOrderUpdateBucket;
import de.minerel.erp.service.model.internal.psx.PsxBucket;
import de.minerel.erp.service.model.jpa.measurement.EReleaseOrderOrigin;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ReleaseOrderMapper {

    /**
     * Takes the totals from the page and the size and number from its Pageable, so the page must
     * carry real paging info: Spring Data's unpaged Pageable throws UnsupportedOperationException
     * from getPageSize and getPageNumber. Rows go through the single-entity mapV1 and keep the
     * page's order in an immutable list.
     */
    @Nonnull
    public ReleaseOrdersCommonV1 mapV1(@NonNull final Page<ReleaseOrder> releaseOrdersPage) {
        final long totalElements = releaseOrdersPage.getTotalElements();
        final int totalPages = releaseOrdersPage.getTotalPages();
        final Pageable pageable = releaseOrdersPage.getPageable();
        final int pageSize = pageable.getPageSize();
        final int pageNumber = pageable.getPageNumber();

        final List<ReleaseOrderCommonV1> content =
                releaseOrdersPage.getContent()
                        .stream()
                        .map(this::mapV1)
                        .collect(ImmutableList.toImmutableList());

        return new ReleaseOrdersCommonV1(pageNumber,
                                         pageSize,
                                         totalPages,
                                         totalElements,
                                         content);
    }

    /**
     * BaseMapper.map runs first, so the explicit setters below are applied after whatever it
     * copies. Each related object is checked for null, and a missing one leaves its response
     * fields untouched rather than failing.
     */
    @Nonnull
    public ReleaseOrderCommonV1 mapV1(@NonNull final ReleaseOrder releaseOrder) {
        final ReleaseOrderCommonV1 releaseOrderCommonV1 = new ReleaseOrderCommonV1();

        BaseMapper.map(releaseOrder, releaseOrderCommonV1);

        releaseOrderCommonV1.setId(releaseOrder.getId());
        releaseOrderCommonV1.setReferenceId(releaseOrder.getReferenceId());
        releaseOrderCommonV1.setName(releaseOrder.getName());

        final Measurement measurement = releaseOrder.getMeasurement();

        // The assigned user is read only when a measurement exists. A measurement without a user
        // still fills the measurement id and number.
        if (null != measurement) {
            releaseOrderCommonV1.setMeasurementId(measurement.getId());
            releaseOrderCommonV1.setMeasurementNumber(measurement.getMeasurementNumber());
            final User assignedUser = measurement.getAssignedUser();
            if (null != assignedUser) {
                releaseOrderCommonV1.setMeasurementAssignedUserId(assignedUser.getId());
                releaseOrderCommonV1.setMeasurementAssignedUserFirstName(assignedUser.getFirstName());
                releaseOrderCommonV1.setMeasurementAssignedUserLastName(assignedUser.getLastName());
                releaseOrderCommonV1.setMeasurementAssignedUserPersonalNumber(assignedUser.getPersonalNumber());
            }
        }

        // The stage is a Quotation, and in this shape its id and number go to the quotation
        // fields, not to stage fields as in mapV2.
        final Quotation stage = releaseOrder.getStage();

        if (null != stage) {
            releaseOrderCommonV1.setQuotationId(stage.getId());
            releaseOrderCommonV1.setQuotationNumber(stage.getQuotationNumber());
        }

        final PssReleaseOrder pssReleaseOrder = releaseOrder.getPssReleaseOrder();

        // State comes only from the linked PSS release order. Without one, state and both PSS ids
        // stay unset.
        if (null != pssReleaseOrder) {
            releaseOrderCommonV1.setState(pssReleaseOrder.getPssState());
            releaseOrderCommonV1.setPssReleaseOrderId(pssReleaseOrder.getId());
            releaseOrderCommonV1.setExternalPssReleaseOrderId(pssReleaseOrder.getPssId());
        }

        // Unlike the guarded fields above, the order number is copied whatever the related objects
        // are.
        releaseOrderCommonV1.setOrderNumber(releaseOrder.getOrderNumber());

        return releaseOrderCommonV1;
    }

    @Nonnull
    public ReleaseOrder merge(@NonNull final ReleaseOrderUpdateBucket bucket) {

        final String referenceId = bucket.getReferenceId();

        final Measurement measurement = bucket.getMeasurement();

        final Quotation stage = bucket.getStage();

        final ReleaseOrder releaseOrder = bucket.getReleaseOrder();

        final String name = StringUtils.trimToEmpty(bucket.getName());

        final String orderNumber = StringUtils.trimToEmpty(bucket.getOrderNumber());

        final EReleaseOrderOrigin origin = bucket.getOrigin();

        final PssReleaseOrder pssReleaseOrder = bucket.getPssReleaseOrder();

        final PsxBucket psxBucket = bucket.getPsxBucket();

        return this.merge(referenceId,
                          measurement,
                          stage,
                          releaseOrder,
                          name,
                          orderNumber,
                          origin,
                          pssReleaseOrder,
                          psxBucket);
    }

    /**
     * Mutates the release order taken from the bucket and returns that same object. The related
     * entities are linked but not saved here.
     */
    @Nonnull
    private ReleaseOrder merge(@NonNull final String referenceId,
                               @NonNull final Measurement measurement,
                               @NonNull final Quotation stage,
                               @NonNull final ReleaseOrder releaseOrder,
                               @NonNull final String name,
                               @NonNull final String orderNumber,
                               @NonNull final EReleaseOrderOrigin origin,
                               @Nullable final PssReleaseOrder pssReleaseOrder,
                               @NonNull final PsxBucket psxBucket) {

        releaseOrder.setReferenceId(referenceId);

        // Both ends of the measurement link are set so that the two in-memory objects point at
        // each other. Setting only one side would leave the measurement and the release order
        // disagreeing until reloaded.
        measurement.setReleaseOrder(releaseOrder);
        releaseOrder.setMeasurement(measurement);

        releaseOrder.setStage(stage);

        releaseOrder.setName(name);
        releaseOrder.setOrderNumber(orderNumber);
        releaseOrder.setOrigin(origin);
        // Written even when null, which clears any PSS release order linked before.
        releaseOrder.setPssReleaseOrder(pssReleaseOrder);

        // psx
        releaseOrder.setPsxEntityId(psxBucket.getPsxEntityId());
        releaseOrder.setPsxEntityType(psxBucket.getPsxEntityType());
        releaseOrder.setPsxNumber(psxBucket.getPsxNumber());
        releaseOrder.setPsxConstructionSitePsxNumber(psxBucket.getPsxConstructionSitePsxNumber());
        releaseOrder.setPsxReleaseOrderPsxNumber(psxBucket.getPsxReleaseOrderPsxNumber());
        releaseOrder.setPsxConstructionSiteReferenceId(psxBucket.getPsxConstructionSiteReferenceId());
        releaseOrder.setPsxReleaseOrderReferenceId(psxBucket.getPsxReleaseOrderReferenceId());
        releaseOrder.setPsxProjectNumber(psxBucket.getPsxProjectNumber());
        releaseOrder.setPsxConstructionSiteProjectNumber(psxBucket.getPsxConstructionSiteProjectNumber());
        // The release-order project number is always written as an empty string, not taken from
        // the bucket. mapV2's PSX branch later returns this stored value as is.
        releaseOrder.setPsxReleaseOrderProjectNumber("");
        releaseOrder.setPsxReleaseOrderOrderNumber(psxBucket.getPsxReleaseOrderOrderNumber());
        releaseOrder.setPsxConstructionSiteLocation(psxBucket.getPsxConstructionSiteLocation());
        releaseOrder.setPsxConstructionSiteStateName(psxBucket.getPsxConstructionSiteStateName());
        releaseOrder.setPsxReleaseOrderStateName(psxBucket.getPsxReleaseOrderStateName());

        return releaseOrder;
    }

    /**
     * Copies the base fields, id, name, and measurement and user data as mapV1 does. The stage
     * goes to stage id and Q number. PSX fields and the effective order number are filled only for
     * PSS or PSX origins.
     */
    @Nonnull
    public ReleaseOrderCommonV2 mapV2(@NonNull final ReleaseOrder releaseOrder) {
        final ReleaseOrderCommonV2 releaseOrderCommon = new ReleaseOrderCommonV2();

        BaseMapper.map(releaseOrder, releaseOrderCommon);

        releaseOrderCommon.setId(releaseOrder.getId());
        releaseOrderCommon.setName(releaseOrder.getName());

        final Measurement measurement = releaseOrder.getMeasurement();
        if (null != measurement) {
            releaseOrderCommon.setMeasurementId(measurement.getId());
            releaseOrderCommon.setMeasurementNumber(measurement.getMeasurementNumber());
            final User assignedUser = measurement.getAssignedUser();
            if (null != assignedUser) {
                releaseOrderCommon.setMeasurementAssignedUserId(assignedUser.getId());
                releaseOrderCommon.setMeasurementAssignedUserFirstName(assignedUser.getFirstName());
                releaseOrderCommon.setMeasurementAssignedUserLastName(assignedUser.getLastName());
                releaseOrderCommon.setMeasurementAssignedUserPersonalNumber(assignedUser.getPersonalNumber());
            }
        }

        // Starts as "" so that, with no stage, the effective-order-number fallbacks in both
        // branches below yield "" instead of an unset value.
        String stageOrderNumber = "";
        final Quotation stage = releaseOrder.getStage();
        if (null != stage) {
            stageOrderNumber = stage.getPrimaryOrderNumber();
            releaseOrderCommon.setStageId(stage.getId());
            releaseOrderCommon.setStageNumber(stage.getQNumber());
        }

        // A null origin is treated as UNKNOWN, and the response then gets "UNKNOWN". Neither
        // branch below matches that value, so every PSX field and the effective order number stay
        // unset.
        final EReleaseOrderOrigin origin = MoreObjects.firstNonNull(releaseOrder.getOrigin(), EReleaseOrderOrigin.UNKNOWN);
        releaseOrderCommon.setOrigin(origin.name());

        // For PSS origin, every PSX field is derived from the linked PSS release order, and the
        // entity's own PSX columns are ignored. If no PSS release order is linked, only the origin
        // is filled.
        if (origin == EReleaseOrderOrigin.PSS) {
            final PssReleaseOrder pssReleaseOrder = releaseOrder.getPssReleaseOrder();

            if (null != pssReleaseOrder) {
                releaseOrderCommon.setPsxEntityId(pssReleaseOrder.getPssId());
                releaseOrderCommon.setPsxEntityType("RELEASE_ORDER");

                // With a PSS id of 42, all four number fields get "PSS-42" and both reference ids
                // get "pss_42". Construction site and release order therefore share the same
                // values here.
                final String pssNumber = "PSS-" + pssReleaseOrder.getPssId();
                releaseOrderCommon.setPsxNumber(pssNumber);
                releaseOrderCommon.setPsxConstructionSitePsxNumber(pssNumber);
                releaseOrderCommon.setPsxReleaseOrderPsxNumber(pssNumber);
                releaseOrderCommon.setPsxEffectivePsxNumber(pssNumber);

                final String referenceId = "pss_" + pssReleaseOrder.getPssId();
                releaseOrderCommon.setPsxConstructionSiteReferenceId(referenceId);
                releaseOrderCommon.setPsxReleaseOrderReferenceId(referenceId);

                releaseOrderCommon.setPsxProjectNumber(pssReleaseOrder.getProjectNumber());
                releaseOrderCommon.setPsxConstructionSiteProjectNumber(pssReleaseOrder.getProjectNumber());
                releaseOrderCommon.setPsxReleaseOrderProjectNumber(pssReleaseOrder.getProjectNumber());

                final String pssReleaseOrderNumber = pssReleaseOrder.getReleaseOrderNumber();

                releaseOrderCommon.setPsxReleaseOrderOrderNumber(pssReleaseOrderNumber);
                // Prefers the PSS release order number and falls back to the stage's primary order
                // number when it is null, empty or whitespace. For example " " with stage number
                // "Q-9" gives "Q-9".
                final String effectiveOrderNumber = StringUtils.isNotBlank(pssReleaseOrderNumber) ?
                                                                    pssReleaseOrderNumber : stageOrderNumber;
                releaseOrderCommon.setEffectiveOrderNumber(effectiveOrderNumber);

                releaseOrderCommon.setPsxConstructionSiteLocation(pssReleaseOrder.getPlace());

                final String pssState = pssReleaseOrder.getPssState();

                // PSS states missing from the mapping become "UNKNOWN". The resulting name is used
                // for the construction-site, release-order and effective state alike.
                final String pssStateName = PsxPssStateMapping.PSS_TO_PSX_STATE_MAPPING.getOrDefault(pssState, "UNKNOWN");

                releaseOrderCommon.setPsxConstructionSiteStateName(pssStateName);
                releaseOrderCommon.setPsxReleaseOrderStateName(pssStateName);
                releaseOrderCommon.setPsxEffectiveStateName(pssStateName);

                // A null flag reads as false, so the response never carries null here.
                releaseOrderCommon.setPsxFlagDisabled(MoreObjects.firstNonNull(pssReleaseOrder.getFlagDisabled(), false));
            }
        } else if (origin == EReleaseOrderOrigin.PSX) {
            // For PSX origin, the stored PSX columns that merge wrote are copied one to one, and
            // three effective values are derived from them.
            releaseOrderCommon.setPsxEntityId(releaseOrder.getPsxEntityId());
            releaseOrderCommon.setPsxEntityType(releaseOrder.getPsxEntityType());
            releaseOrderCommon.setPsxNumber(releaseOrder.getPsxNumber());

            final String psxConstructionSitePsxNumber = releaseOrder.getPsxConstructionSitePsxNumber();
            releaseOrderCommon.setPsxConstructionSitePsxNumber(psxConstructionSitePsxNumber);

            final String psxReleaseOrderPsxNumber = releaseOrder.getPsxReleaseOrderPsxNumber();
            releaseOrderCommon.setPsxReleaseOrderPsxNumber(psxReleaseOrderPsxNumber);

            // The construction-site number wins when non-blank. For example "" and "R-7" give
            // "R-7", while "C-3" and "R-7" give "C-3".
            final String effectivePsxNumber = StringUtils.isNotBlank(psxConstructionSitePsxNumber) ?
                                              psxConstructionSitePsxNumber : psxReleaseOrderPsxNumber;

            releaseOrderCommon.setPsxEffectivePsxNumber(effectivePsxNumber);

            releaseOrderCommon.setPsxConstructionSiteReferenceId(releaseOrder.getPsxConstructionSiteReferenceId());
            releaseOrderCommon.setPsxReleaseOrderReferenceId(releaseOrder.getPsxReleaseOrderReferenceId());

            releaseOrderCommon.setPsxProjectNumber(releaseOrder.getPsxProjectNumber());
            releaseOrderCommon.setPsxConstructionSiteProjectNumber(releaseOrder.getPsxConstructionSiteProjectNumber());
            releaseOrderCommon.setPsxReleaseOrderProjectNumber(releaseOrder.getPsxReleaseOrderProjectNumber());

            final String psxReleaseOrderOrderNumber = releaseOrder.getPsxReleaseOrderOrderNumber();
            releaseOrderCommon.setPsxReleaseOrderOrderNumber(psxReleaseOrderOrderNumber);

            // Same fallback rule as the PSS branch: a blank PSX order number yields the stage's
            // primary order number, or "" when there is no stage.
            final String effectiveOrderNumber = StringUtils.isNotBlank(psxReleaseOrderOrderNumber) ?
                                                psxReleaseOrderOrderNumber : stageOrderNumber;
            releaseOrderCommon.setEffectiveOrderNumber(effectiveOrderNumber);

            releaseOrderCommon.setPsxConstructionSiteLocation(releaseOrder.getPsxConstructionSiteLocation());

            final String psxConstructionSiteStateName = releaseOrder.getPsxConstructionSiteStateName();
            releaseOrderCommon.setPsxConstructionSiteStateName(psxConstructionSiteStateName);

            final String psxReleaseOrderStateName = releaseOrder.getPsxReleaseOrderStateName();
            releaseOrderCommon.setPsxReleaseOrderStateName(psxReleaseOrderStateName);

            // The state name uses the same preference as the number: the construction-site value
            // if non-blank, else the release-order value.
            final String effectivePsxStateName = StringUtils.isNotBlank(psxConstructionSiteStateName) ?
                                                 psxConstructionSiteStateName : psxReleaseOrderStateName;

            releaseOrderCommon.setPsxEffectiveStateName(effectivePsxStateName);

            // A null stored flag maps to false.
            releaseOrderCommon.setPsxFlagDisabled(MoreObjects.firstNonNull(releaseOrder.getPsxFlagDisabled(), false));
        }

        return releaseOrderCommon;
    }
}
