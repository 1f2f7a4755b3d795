/*
 * Serves PSX-related reads and one create for the ERP side by pairing PSX client-service calls
 * with local lookups through StageHandler, PssHandler and MeasurementHandler, then turning every
 * external model into a common response through PsxMapper. entries gathers local PSS release
 * orders and PSX construction sites for an optional stage and filter text. It marks an entry as
 * disabled when its release-order reference id has a relevant measurement state. The
 * by-reference-id, order-value and workspace methods each make one client call and map the result.
 * createAllByStageId resolves the stage's PSX group and sends a release order and a blank
 * construction site in one save-all request.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.common.response.psx.PsxConstructionSiteCommon;
import de.minerel.erp.common.response.psx.PsxEntryCommon;
import de.minerel.erp.common.response.psx.PsxEntryListCommon;
import de.minerel.erp.common.response.psx.PsxOrderValueListCommon;
import de.minerel.erp.common.response.psx.PsxReleaseOrderCommon;
import de.minerel.erp.common.response.psx.PsxSaveAllResponse;
import de.minerel.erp.common.response.psx.PsxWorkSpaceListCommon;
import de.minerel.erp.service.model.external.psx.ExtGroupCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxConstructionSiteCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxConstructionSitePageCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxConstructionSiteUpdateRequest;
import de.minerel.erp.service.model.external.psx.ExtPsxReleaseOrderCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxReleaseOrderPageCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxReleaseOrderUpdateRequest;
import de.minerel.erp.service.model.external.psx.ExtPsxSaveAllUpdateRequest;
import de.minerel.erp.service.model.external.psx.ExtPsxSaveAllUpdateResponse;
import de.minerel.erp.service.model.external.psx.ExtPsxWorkSpacePageCommon;
import de.minerel.erp.service.model.internal.measurement.PsxRelevantMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.PssHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.PsxMapper;
import de.minerel.erp.service.service.psx.PsxConstructionSiteClientService;
import de.minerel.erp.service.service.psx.PsxGroupClientService;
import de.minerel.erp.service.service.psx.PsxReleaseOrderClientService;
import de.minerel.erp.service.service.psx.PsxSaveAllClientService;
import de.minerel.erp.service.service.psx.PsxWorkSpaceClientService;
import de.minerel.erp.service.service.route.PsxRoute;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PsxRouteImpl implements PsxRoute {
  private final MeasurementHandler measurementHandler;

  private final PsxMapper mapper;
  private final PsxSaveAllClientService psxSaveAllClientService;
  private final PsxConstructionSiteClientService psxConstructionSiteClientService;
  private final PsxGroupClientService psxGroupClientService;
  private final PsxReleaseOrderClientService psxReleaseOrderClientService;
  private final PsxWorkSpaceClientService psxWorkSpaceClientService;

  private final StageHandler stageHandler;

  private final PssHandler pssHandler;

  @Nonnull
  @Override
  public PsxEntryListCommon entries(@Nullable Long stageId, @NonNull String filterText) {
    // A stage reference id is the stage's numeric id as text, so stage 42 gives {"42"}; with no
    // stage the construction-site query gets an empty set.
    Iterable<String> stageReferenceIds = stageId == null ? ImmutableSet.of() : ImmutableSet.of(stageId.toString());

    // A stage is only loaded when an id is given; otherwise null is handed to pssReleaseOrders,
    // which gets the same filter text and the fixed arguments 0 and 100.
    Quotation stage = null != stageId ? this.stageHandler.byIdFailing(stageId) : null;

    Page<PssReleaseOrder> pssReleaseOrders = this.pssHandler.pssReleaseOrders(stage, filterText, 0, 100);

    // The third argument is always an empty set here.
    ExtPsxConstructionSitePageCommon psxConstructionSitePage = psxConstructionSiteClientService.constructionSites(
      filterText,
      stageReferenceIds,
      ImmutableSet.of());
    // A page with zero counters and no items is built locally and passed on to the mapper next to
    // the construction-site page.
    ExtPsxReleaseOrderPageCommon psxReleaseOrdersPage =
      new ExtPsxReleaseOrderPageCommon(0, 0, 0, 0L, ImmutableList.of());

    // Construction sites without a release order are dropped, and the set removes repeats, so
    // sites carrying release orders 7, 7 and null give {7}.
    ImmutableSet<Long> releaseOrderIdsFromCS = psxConstructionSitePage
      .getItems()
      .stream()
      .map(ExtPsxConstructionSiteCommon::getReleaseOrderId)
      .filter(Objects::nonNull)
      .collect(ImmutableSet.toImmutableSet());

    ImmutableSet<Long> releaseOrderIdsFromRO = psxReleaseOrdersPage
      .getItems()
      .stream()
      .map(EntityBaseCommon::getId)
      .filter(Objects::nonNull)
      .collect(ImmutableSet.toImmutableSet());

    // Numeric ids become text because measurement states and PSX entries carry release-order
    // reference ids as strings, so 7 becomes "7".
    ImmutableSet<String> releaseOrderReferenceIdsFromCS = releaseOrderIdsFromCS
      .stream()
      .map(String::valueOf)
      .collect(ImmutableSet.toImmutableSet());

    ImmutableSet<String> releaseOrderReferenceIdsFromRO = releaseOrderIdsFromRO
      .stream()
      .map(String::valueOf)
      .collect(ImmutableSet.toImmutableSet());

    // Iterables.concat is a joined view that does not remove duplicates; an id found in both sets
    // appears twice in the lookup.
    Iterable<String> releaseOrderReferenceIds = Iterables.concat(releaseOrderReferenceIdsFromCS, releaseOrderReferenceIdsFromRO);

    // The first argument is an empty set, so only release-order reference ids are used to select
    // measurement states.
    Iterable<PsxRelevantMeasurementState> psxRelevantMeasurementStates = this.measurementHandler.psxRelevantMeasurementStates(
      ImmutableSet.of(),
      releaseOrderReferenceIds);

    // Collects the reference ids of release orders that have a relevant measurement state; entries
    // pointing at one of these are reported as disabled.
    Iterable<String> disabledReferenceIds = Streams
      .stream(psxRelevantMeasurementStates)
      .map(PsxRelevantMeasurementState::getReleaseOrderReferenceId)
      .collect(ImmutableSet.toImmutableSet());

    // Returns true when the entry's release-order reference id is in the disabled set; an entry
    // with a null reference id is never disabled, because ImmutableSet.contains(null) is false.
    Function<PsxEntryCommon, Boolean> disabledPsxEntryFunction = psxEntry -> {
      String releaseOrderReferenceId = psxEntry.getPsxReleaseOrderReferenceId();

      return Iterables.contains(disabledReferenceIds, releaseOrderReferenceId);
    };

    // The mapper receives both PSX pages, the disabled check and the local PSS release-order page,
    // and builds the combined entry list from them.
    return mapper.mapToEntries(psxConstructionSitePage, psxReleaseOrdersPage, disabledPsxEntryFunction, pssReleaseOrders);
  }

  @Nonnull
  @Override
  public PsxConstructionSiteCommon constructionSiteByReferenceId(@NonNull String constructionSiteReferenceId) {
    // Fetches one construction site by its PSX reference id and maps it without any local lookups.
    ExtPsxConstructionSiteCommon extPsxConstructionSiteCommon =
      this.psxConstructionSiteClientService.constructionSite(constructionSiteReferenceId);
    return this.mapper.map(extPsxConstructionSiteCommon);
  }

  @Nonnull
  @Override
  public PsxReleaseOrderCommon releaseOrderByReferenceId(@NonNull String releaseOrderReferenceId) {
    ExtPsxReleaseOrderCommon extPsxReleaseOrderCommon =
      this.psxReleaseOrderClientService.releaseOrder(releaseOrderReferenceId);
    return this.mapper.map(extPsxReleaseOrderCommon);
  }

  @Nonnull
  @Override
  public PsxOrderValueListCommon orderValues(@NonNull Long stageId) {
    String stageReferenceId = stageId.toString();

    // An empty filter text and an empty third set leave the stage reference id as the only
    // criterion for the release orders whose values are mapped.
    ExtPsxReleaseOrderPageCommon psxReleaseOrdersPage =
      this.psxReleaseOrderClientService.releaseOrders("", ImmutableSet.of(stageReferenceId), ImmutableSet.of());

    return this.mapper.mapToOrderValues(psxReleaseOrdersPage);
  }

  @Nonnull
  @Override
  public PsxWorkSpaceListCommon psxWorkSpaces() {
    ExtPsxWorkSpacePageCommon workspaces = this.psxWorkSpaceClientService.workspaces();
    return this.mapper.map(workspaces);
  }

  @Nonnull
  @Override
  public PsxSaveAllResponse createAllByStageId(Long stageId) {

    // fetch group by stage reference id
    ExtGroupCommon extGroupCommon = this.psxGroupClientService.groupByStageReferenceId(Long.toString(stageId));
    // The group id is the only value taken from the stage; it ties the new release order to the
    // stage's group.
    Long stageGroupId = extGroupCommon.getId();

    // The release order starts as a placeholder: state NEW, type STANDARD, empty texts, zero order
    // value, receive time set to now, no end time and no linked users, appointments or
    // construction sites.
    ExtPsxReleaseOrderUpdateRequest releaseOrderUpdateRequest = new ExtPsxReleaseOrderUpdateRequest();
    releaseOrderUpdateRequest.setReferenceId("");
    releaseOrderUpdateRequest.setReleaseOrderStateName("NEW");
    releaseOrderUpdateRequest.setReleaseOrderType("STANDARD");
    releaseOrderUpdateRequest.setOrderNumber("");
    releaseOrderUpdateRequest.setProjectNumber("");
    releaseOrderUpdateRequest.setOrderValue(BigDecimal.ZERO);
    releaseOrderUpdateRequest.setRemarks("");
    releaseOrderUpdateRequest.setReceiveDateTime(DateTimeHelper.now());
    releaseOrderUpdateRequest.setEndDateTime(null);
    releaseOrderUpdateRequest.setContactPersonOnSite("");
    releaseOrderUpdateRequest.setStageGroupId(stageGroupId);
    releaseOrderUpdateRequest.setResponsibleUserIds(ImmutableList.of());
    releaseOrderUpdateRequest.setAppointmentIds(ImmutableList.of());
    releaseOrderUpdateRequest.setConstructionSiteIds(ImmutableList.of());

    // The construction site is blank apart from state NEW and district NONE; it has no dates,
    // executing company or release order id of its own.
    ExtPsxConstructionSiteUpdateRequest constructionSiteUpdateRequest = new ExtPsxConstructionSiteUpdateRequest();

    constructionSiteUpdateRequest.setReferenceId("");
    constructionSiteUpdateRequest.setProjectNumber("");
    constructionSiteUpdateRequest.setGeneralDescription("");
    constructionSiteUpdateRequest.setProcedureDescription("");
    constructionSiteUpdateRequest.setStreet("");
    constructionSiteUpdateRequest.setStreetNo("");
    constructionSiteUpdateRequest.setZipCode("");
    constructionSiteUpdateRequest.setCity("");
    constructionSiteUpdateRequest.setBerlinDistrict("NONE");
    constructionSiteUpdateRequest.setStartOfWorkPlannedDateTime(null);
    constructionSiteUpdateRequest.setEndOfWorkPlannedDateTime(null);
    constructionSiteUpdateRequest.setStartOfWorkAsIsDateTime(null);
    constructionSiteUpdateRequest.setEndOfWorkAsIsDateTime(null);
    constructionSiteUpdateRequest.setCustomDateTime1(null);
    constructionSiteUpdateRequest.setCustomDateTime2(null);
    constructionSiteUpdateRequest.setContactPersonOnSite("");
    constructionSiteUpdateRequest.setContactPersonOnSitePhone("");
    constructionSiteUpdateRequest.setContactPersonOnSiteMail("");
    constructionSiteUpdateRequest.setConstructionSiteStateName("NEW");
    constructionSiteUpdateRequest.setExecutingCompanyId(null);
    constructionSiteUpdateRequest.setReleaseOrderId(null);
    constructionSiteUpdateRequest.setContactPersonIds(ImmutableList.of());
    constructionSiteUpdateRequest.setUserAssignedIds(ImmutableList.of());
    constructionSiteUpdateRequest.setUserInvolvedIds(ImmutableList.of());



    // Both requests go into one save-all request, so a single client call creates the pair.
    ExtPsxSaveAllUpdateRequest saveAllUpdateRequest = new ExtPsxSaveAllUpdateRequest();
    saveAllUpdateRequest.setReleaseOrder(releaseOrderUpdateRequest);
    saveAllUpdateRequest.setConstructionSite(constructionSiteUpdateRequest);

    // The save-all response from PSX is mapped directly into the common response returned to the
    // caller.
    ExtPsxSaveAllUpdateResponse saveAllResponse = this.psxSaveAllClientService.save(saveAllUpdateRequest);

    return this.mapper.map(saveAllResponse);
  }
}
