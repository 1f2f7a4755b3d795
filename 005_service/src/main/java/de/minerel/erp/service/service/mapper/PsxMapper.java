/*
 * Converts external PSX pages and items, plus legacy PSS release-order entities, into the common
 * response objects and back into the PsxReleaseOrder entity. mapToEntries is the main path: it
 * turns construction sites, PSX release orders and PSS release orders into one uniform entry list.
 * Each entry gets an origin, an entity type, trimmed numbers, effective number and state
 * fallbacks, and " - " joined display names. Its disabled flag comes from a caller-supplied
 * function or from the stored PSS flag. The other public methods map workspaces, order values,
 * single sites and orders, and save-all responses, and merge an external order into an entity. The
 * only shared state is the immutable MINUS_JOINER.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;

import de.minerel.erp.common.response.psx.PsxConstructionSiteCommon;
import de.minerel.erp.common.response.psx.PsxEntryCommon;
import de.minerel.erp.common.response.psx.PsxEntryListCommon;
import de.minerel.erp.common.response.psx.PsxOrderValueCommon;
import de.minerel.erp.common.response.psx.PsxOrderValueListCommon;
import de.minerel.erp.common.response.psx.PsxReleaseOrderCommon;
import de.minerel.erp.common.response.psx.PsxSaveAllResponse;
import de.minerel.erp.common.response.psx.PsxWorkSpaceCommon;
import de.minerel.erp.common.response.psx.PsxWorkSpaceListCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxConstructionSiteCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxConstructionSitePageCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxReleaseOrderCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxReleaseOrderPageCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxSaveAllUpdateResponse;
import de.minerel.erp.service.model.external.psx.ExtPsxWorkSpaceCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxWorkSpacePageCommon;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.PsxReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static com.google.common.collect.Streams.stream;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.left;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

@SuppressWarnings("java:S2208")
@Service
public class PsxMapper {

  /**
   * Map to Entries
   */
  @Nonnull
  public PsxEntryListCommon mapToEntries(
      @NonNull final ExtPsxConstructionSitePageCommon extPsxConstructionSitePageCommon,
      @NonNull final ExtPsxReleaseOrderPageCommon psxReleaseOrderPageCommon,
      @NonNull final Function<PsxEntryCommon, Boolean> fnDisabled,
      @NonNull final Iterable<PssReleaseOrder> pssReleaseOrders
  ) {

    final List<ExtPsxConstructionSiteCommon> csItems = extPsxConstructionSitePageCommon.getItems();
    final List<ExtPsxReleaseOrderCommon> roItems = psxReleaseOrderPageCommon.getItems();

    // Each construction site goes through the private map overload, which needs fnDisabled; the
    // results are collected into an immutable list in page order.
    final ImmutableList<PsxEntryCommon> psxEntryCSCommons =
        csItems.stream()
               .map(item -> this.map(item, fnDisabled))
               .collect(toImmutableList());

    final ImmutableList<PsxEntryCommon> psxEntryROCommons =
        roItems.stream()
               .map(item -> this.mapToEntry(item, fnDisabled))
               .collect(toImmutableList());

    // PSS orders come in as a plain Iterable, so Guava's Streams.stream adapts them. They use
    // their own stored disabled flag, not fnDisabled.
    final ImmutableList<PsxEntryCommon> pssEntryROCommons =
        stream(pssReleaseOrders)
            .map(this::mapToEntry)
            .collect(toImmutableList());

    // Order is fixed: construction sites first, then PSX release orders, then PSS orders. Nothing
    // is deduplicated, so the same id arriving from two sources yields two entries.
    final ImmutableList<PsxEntryCommon> allEntries =
        FluentIterable.from(psxEntryCSCommons)
                      .append(psxEntryROCommons)
                      .append(pssEntryROCommons)
                      .stream()
                      .collect(toImmutableList());

    // The count is the size of the merged list, e.g. 2 sites + 3 PSX orders + 1 PSS order gives 6.
    return new PsxEntryListCommon(allEntries.size(), allEntries);
  }

  /**
   * Nulls are skipped but empty strings are kept. A blank middle value therefore leaves doubled
   * separators, e.g. "P7", "", "Town" joins to "P7 -  - Town". Joiner instances are immutable, so
   * one static instance serves all calls.
   */
  private static final Joiner MINUS_JOINER = Joiner.on(" - ").skipNulls();

  @Nonnull
  private PsxEntryCommon map(@NonNull final ExtPsxConstructionSiteCommon item,
                             @NonNull final Function<PsxEntryCommon, Boolean> fnDisabled) {

    final PsxEntryCommon common = new PsxEntryCommon();

    // The explicit setters below run after BaseMapper.map, so they overwrite whatever it copied
    // into the same fields.
    BaseMapper.map(item, common);

    common.setId(item.getId());
    common.setOrigin("PSX");

    common.setPsxEntityId(item.getId());
    common.setPsxEntityType("CONSTRUCTION_SITE");

    final String constructionSiteReferenceId = Long.toString(item.getId());
    common.setPsxConstructionSiteReferenceId(constructionSiteReferenceId);

    final String psxReleaseOrderReferenceId = Long.toString(item.getReleaseOrderId());
    common.setPsxReleaseOrderReferenceId(psxReleaseOrderReferenceId);

    final String constructionSitePsxNumber = trimToEmpty(item.getPsxNumber());
    common.setPsxNumber(constructionSitePsxNumber);
    common.setPsxConstructionSitePsxNumber(constructionSitePsxNumber);

    final String releaseOrderPsxNumber = trimToEmpty(item.getReleaseOrderPsxNumber());
    common.setPsxReleaseOrderPsxNumber(releaseOrderPsxNumber);
    // The site's own number wins unless blank, e.g. site "" and release order "A-12" gives "A-12".
    final String effectivePsxNumber = isNotBlank(constructionSitePsxNumber) ? constructionSitePsxNumber : releaseOrderPsxNumber;
    common.setPsxEffectivePsxNumber(effectivePsxNumber);

    final String projectNumber = trimToEmpty(item.getProjectNumber());
    common.setPsxProjectNumber(projectNumber);
    common.setPsxConstructionSiteProjectNumber(projectNumber);
    // Site entries never carry a release-order project number; it is always set to an empty
    // string.
    common.setPsxReleaseOrderProjectNumber("");

    final String releaseOrderOrderNumber = trimToEmpty(item.getReleaseOrderOrderNumber());
    common.setPsxReleaseOrderOrderNumber(releaseOrderOrderNumber);

    final String releaseOrderStateName = trimToEmpty(item.getReleaseOrderStateName());
    common.setPsxReleaseOrderStateName(releaseOrderStateName);

    final String constructionSiteStateName = trimToEmpty(item.getConstructionSiteStateName());
    common.setPsxConstructionSiteStateName(constructionSiteStateName);

    common.setPsxConstructionSiteProjectNumber(trimToEmpty(item.getProjectNumber()));

    final String location = buildLocation(item);
    common.setPsxConstructionSiteLocation(location);

    // The description is cut to at most 50 characters and, unlike the other parts, is not trimmed.
    final String generalDescription = left(item.getGeneralDescription(), 50);

    // Same fallback as the number: the site state if not blank, otherwise the release-order state.
    final String effectiveStateName = isNotBlank(constructionSiteStateName) ? constructionSiteStateName : releaseOrderStateName;
    common.setPsxEffectiveStateName(effectiveStateName);

    final String psxNumber = trimToEmpty(item.getPsxNumber());
    final Iterable<String> valuesToJoin = ImmutableList.of(projectNumber, releaseOrderOrderNumber, location, generalDescription);
    // Preview prefixes the site number to the joined parts, e.g. "CS-1", "P7", "O3", "Main St 4,
    // 12345 Town", "Repair" gives "CS-1: P7 - O3 - Main St 4, 12345 Town - Repair"; nameSelect is
    // the same without "CS-1: ".
    final String namePreview = psxNumber + ": " + MINUS_JOINER.join(valuesToJoin);
    final String nameSelect = MINUS_JOINER.join(valuesToJoin);
    common.setNamePreview(namePreview);
    common.setNameSelect(nameSelect);

    // The callback runs after every field except stageId is filled, so it can inspect the finished
    // entry; stageId is still unset at this point.
    final Boolean disabled = fnDisabled.apply(common);
    common.setFlagDisabled(disabled);

    final String stageReferenceId = trimToEmpty(item.getStageReferenceId());
    // Longs.tryParse returns null for empty or non-numeric text instead of throwing, e.g. "42"
    // gives 42 and "" gives null.
    common.setStageId(Longs.tryParse(stageReferenceId));

    return common;
  }

  /**
   * Map from PSX Release order
   */
  @Nonnull
  private PsxEntryCommon mapToEntry(@NonNull final ExtPsxReleaseOrderCommon item,
                                    @NonNull final Function<PsxEntryCommon, Boolean> fnDisabled) {

    final PsxEntryCommon common = new PsxEntryCommon();

    BaseMapper.map(item, common);

    common.setId(item.getId());
    common.setOrigin("PSX");

    common.setPsxEntityId(item.getId());
    // Marks the entry as a release order so consumers can tell it from site entries that share the
    // same DTO.
    common.setPsxEntityType("RELEASE_ORDER");

    final String psxReleaseOrderReferenceId = Long.toString(item.getId());
    common.setPsxReleaseOrderReferenceId(psxReleaseOrderReferenceId);

    final String psxNumber = trimToEmpty(item.getPsxNumber());
    common.setPsxNumber(psxNumber);
    common.setPsxReleaseOrderPsxNumber(psxNumber);
    // A PSX release order has no site number to fall back from, so its own number is the effective
    // one.
    common.setPsxEffectivePsxNumber(psxNumber);

    common.setPsxProjectNumber("");
    common.setPsxReleaseOrderProjectNumber("");

    final String orderNumber = trimToEmpty(item.getOrderNumber());
    common.setPsxReleaseOrderOrderNumber(orderNumber);

    final String releaseOrderStateName = trimToEmpty(item.getReleaseOrderStateName());
    common.setPsxReleaseOrderStateName(releaseOrderStateName);

    common.setPsxEffectiveStateName(releaseOrderStateName);

    // All construction-site fields are set to empty strings, so consumers see blanks rather than
    // leftover values.
    common.setPsxConstructionSiteStateName("");
    common.setPsxConstructionSiteReferenceId("");
    common.setPsxConstructionSitePsxNumber("");
    common.setPsxConstructionSiteProjectNumber("");
    common.setPsxConstructionSiteLocation("");

    final Iterable<String> valuesToJoin = ImmutableList.of(psxNumber, orderNumber);
    final Joiner joiner = Joiner.on(" - ").skipNulls();
    // Example: psxNumber "R-5" and order "O9" give preview "Abruf: R-5 - O9" and select "R-5 -
    // O9". The local joiner is configured like MINUS_JOINER.
    final String namePreview = "Abruf: " + joiner.join(valuesToJoin);
    final String nameSelect = joiner.join(valuesToJoin);
    common.setNamePreview(namePreview);
    common.setNameSelect(nameSelect);

    // As with sites, the disabled callback sees the entry before stageId is set.
    final Boolean disabled = fnDisabled.apply(common);
    common.setFlagDisabled(disabled);

    final String stageReferenceId = trimToEmpty(item.getStageReferenceId());
    common.setStageId(Longs.tryParse(stageReferenceId));

    return common;
  }

  /**
   * Map from PSS Release Order
   */
  @Deprecated(forRemoval = true)
  @Nonnull
  private PsxEntryCommon mapToEntry(@NonNull final PssReleaseOrder item) {
    // PSS entries are typed CONSTRUCTION_SITE but tagged with origin "PSS". Their string fields
    // are copied untrimmed and are not defaulted to empty.
    final PsxEntryCommon common = new PsxEntryCommon();

    BaseMapper.map(item, common);

    common.setId(item.getId());
    common.setOrigin("PSS");

    common.setPsxEntityId(item.getId());
    common.setPsxEntityType("CONSTRUCTION_SITE");

    final Quotation stage = item.getStage();
    // The stage is optional; without one, stageId stays unset.
    if (null != stage) {
      common.setStageId(stage.getId());
    }

    // One synthetic id serves as both reference ids and the effective number, e.g. pssId 17 gives
    // "pss_17", while both PSX numbers become "PSS-17".
    final String pssReferenceId = "pss_" + item.getPssId();
    common.setPsxConstructionSiteReferenceId(pssReferenceId);

    common.setPsxReleaseOrderReferenceId(pssReferenceId);

    final String projectNumber = item.getProjectNumber();
    common.setPsxProjectNumber(projectNumber);
    common.setPsxReleaseOrderProjectNumber(projectNumber);
    common.setPsxConstructionSiteProjectNumber(projectNumber);

    final String releaseOrderNumber = item.getReleaseOrderNumber();
    common.setPsxReleaseOrderOrderNumber(releaseOrderNumber);

    final String place = item.getPlace();
    common.setPsxConstructionSiteLocation(place);

    final String pssState = item.getPssState();
    common.setPsxReleaseOrderStateName(pssState);
    common.setPsxConstructionSiteStateName(pssState);

    // Translates the PSS state through the lookup table; a state not in the table becomes
    // "UNKNOWN", e.g. "FERTIG" gives "FINISHED".
    final String statePSX = PsxPssStateMapping.PSS_TO_PSX_STATE_MAPPING.getOrDefault(pssState, "UNKNOWN");
    common.setPsxEffectiveStateName(statePSX);

    common.setPsxEffectivePsxNumber(pssReferenceId);

    // Names and the disabled flag are taken as stored on the entity rather than rebuilt here.
    common.setNamePreview(item.getReleaseOrderNamePreviewCurrent());
    common.setNameSelect(item.getReleaseOrderNameSelectCurrent());
    common.setPsxReleaseOrderPsxNumber("PSS-" + item.getPssId());
    common.setPsxConstructionSitePsxNumber("PSS-" + item.getPssId());
    common.setFlagDisabled(item.getFlagDisabled());
    return common;
  }

  /**
   * Map to order values for the select
   */
  @Nonnull
  public PsxOrderValueListCommon mapToOrderValues(
      @NonNull final ExtPsxReleaseOrderPageCommon psxReleaseOrdersPage) {

    // One order value per page item, in page order; the count equals the list size.
    final ImmutableList<PsxOrderValueCommon> commons =
        psxReleaseOrdersPage.getItems().stream()
                            .map(this::mapToOrderValue)
                            .collect(toImmutableList());

    return new PsxOrderValueListCommon(commons.size(), commons);
  }

  /**
   * Map to order value for the select
   */
  @Nonnull
  public PsxOrderValueCommon mapToOrderValue(@NonNull final ExtPsxReleaseOrderCommon item) {

    final PsxOrderValueCommon common = new PsxOrderValueCommon();

    BaseMapper.map(item, common);

    common.setId(item.getId());

    final String psxReleaseOrderReferenceId = Long.toString(item.getId());
    common.setReleaseOrderReferenceId(psxReleaseOrderReferenceId);

    final String psxNumber = trimToEmpty(item.getPsxNumber());
    common.setReleaseOrderPsxNumber(psxNumber);

    // The order value is passed through as given; only the string fields are trimmed.
    common.setReleaseOrderOrderValue(item.getOrderValue());

    // Project number is always blank for order values, matching the release-order entries.
    common.setReleaseOrderProjectNumber("");

    final String orderNumber = trimToEmpty(item.getOrderNumber());
    common.setReleaseOrderOrderNumber(orderNumber);

    final String releaseOrderStateName = trimToEmpty(item.getReleaseOrderStateName());
    common.setReleaseOrderStateName(releaseOrderStateName);

    return common;
  }

  /**
   * Merge
   */
  @Nonnull
  public PsxReleaseOrder merge(@NonNull final PsxReleaseOrder entity, @NonNull final ExtPsxReleaseOrderCommon extPsxReleaseOrderCommon) {

    final String releaseOrderStateName = extPsxReleaseOrderCommon.getReleaseOrderStateName();
    // Updates the given entity in place and returns the same instance. Values are copied
    // untrimmed, unlike in the mapping methods.
    entity.setStateName(releaseOrderStateName);

    // Every merge re-enables the entity by resetting the disabled flag to false.
    entity.setFlagDisabled(false);

    final String psxNumber = extPsxReleaseOrderCommon.getPsxNumber();
    entity.setPsxNumber(psxNumber);

    // Concatenation with "" turns the id into text, e.g. 81 gives "81".
    final String psxReleaseOrderReferenceId = "" + extPsxReleaseOrderCommon.getId();
    entity.setReferenceId(psxReleaseOrderReferenceId);

    entity.setProjectNumber("");

    final String orderNumber = extPsxReleaseOrderCommon.getOrderNumber();
    entity.setOrderNumber(orderNumber);

    entity.setPlace("TODO (Construction Site?)");

    // Plain concatenation, so a null part prints as "null". Example: "R-5", "O9", 81 gives select
    // "R-5 - O9" and preview "R-5 - O9 - 81".
    final String selectWithId = psxNumber + " - " + orderNumber + " - " + psxReleaseOrderReferenceId;
    final String selectWOId = psxNumber + " - " + orderNumber;

    entity.setReleaseOrderNameSelectCurrent(selectWOId);
    entity.setReleaseOrderNamePreviewCurrent(selectWithId);
    // Previous names are overwritten with the current ones, so after a merge both pairs are equal.
    entity.setReleaseOrderNameSelectPrevious(selectWOId);
    entity.setReleaseOrderNamePreviewPrevious(selectWithId);
    return entity;
  }

  /**
   * Map workspaces
   */
  @Nonnull
  public PsxWorkSpaceListCommon map(@NonNull final ExtPsxWorkSpacePageCommon workspaces) {

    // Sorted case-insensitively by name after mapping; StringUtils.compareIgnoreCase orders a null
    // name before any non-null one.
    final List<PsxWorkSpaceCommon> workSpaceCommons =
        workspaces.getItems().stream()
                  .map(this::map)
                  .sorted((a, b) -> StringUtils.compareIgnoreCase(a.getName(), b.getName()))
                  .collect(toImmutableList());

    return new PsxWorkSpaceListCommon(workSpaceCommons.size(), workSpaceCommons);
  }

  /**
   * Map from external workspaces to internal model
   */
  @Nonnull
  public PsxWorkSpaceCommon map(@NonNull final ExtPsxWorkSpaceCommon item) {

    final PsxWorkSpaceCommon common = new PsxWorkSpaceCommon();

    // BaseMapper.map runs first; id, name and primary space id are then set explicitly.
    BaseMapper.map(item, common);

    common.setId(item.getId());

    common.setName(item.getName());

    common.setPrimarySpaceId(item.getPrimarySpaceId());

    return common;
  }

  /**
   * Map external construction site to Common
   */
  @Nonnull
  public PsxConstructionSiteCommon map(@NonNull final ExtPsxConstructionSiteCommon item) {

    final PsxConstructionSiteCommon common = new PsxConstructionSiteCommon();

    // Unlike the entry mapping, this path skips BaseMapper and the description, and starts the
    // name with the site's own number.
    common.setReferenceId(item.getId());

    final String constructionSiteReferenceId = Long.toString(item.getId());
    common.setConstructionSiteReferenceId(constructionSiteReferenceId);

    final String psxReleaseOrderReferenceId = Long.toString(item.getReleaseOrderId());
    common.setReleaseOrderReferenceId(psxReleaseOrderReferenceId);

    final String constructionSitePsxNumber = trimToEmpty(item.getPsxNumber());
    common.setPsxNumber(constructionSitePsxNumber);
    common.setConstructionSitePsxNumber(constructionSitePsxNumber);

    final String releaseOrderPsxNumber = trimToEmpty(item.getReleaseOrderPsxNumber());
    common.setReleaseOrderPsxNumber(releaseOrderPsxNumber);

    final String projectNumber = trimToEmpty(item.getProjectNumber());
    common.setProjectNumber(projectNumber);
    common.setConstructionSiteProjectNumber(projectNumber);

    common.setReleaseOrderProjectNumber("");

    final String releaseOrderOrderNumber = trimToEmpty(item.getReleaseOrderOrderNumber());
    common.setReleaseOrderOrderNumber(releaseOrderOrderNumber);

    final String releaseOrderStateName = trimToEmpty(item.getReleaseOrderStateName());
    common.setReleaseOrderStateName(releaseOrderStateName);

    final String constructionSiteStateName = trimToEmpty(item.getConstructionSiteStateName());
    common.setConstructionSiteStateName(constructionSiteStateName);

    common.setConstructionSiteProjectNumber(trimToEmpty(item.getProjectNumber()));

    final String location = buildLocation(item);
    common.setLocation(location);

    // The site state is preferred unless blank, then the release-order state.
    final String effectiveStateName = isNotBlank(constructionSiteStateName) ? constructionSiteStateName : releaseOrderStateName;
    common.setEffectiveStateName(effectiveStateName);

    final Iterable<String> valuesToJoin = ImmutableList.of(constructionSitePsxNumber, projectNumber, releaseOrderOrderNumber, location);
    // Example: "CS-1", "P7", "O3", "Main St 4, 12345 Town" gives "CS-1 - P7 - O3 - Main St 4,
    // 12345 Town".
    final String nameSelect = MINUS_JOINER.join(valuesToJoin);
    common.setName(nameSelect);

    return common;
  }

  /**
   * Builds "street streetNo, zip city" with each part trimmed, e.g. "Main St", "4", "12345",
   * "Town" gives "Main St 4, 12345 Town". With every part empty, the result is still a comma
   * followed by two spaces, so it is never blank.
   */
  private static String buildLocation(final ExtPsxConstructionSiteCommon item) {
    return trimToEmpty(item.getStreet() + " " + item.getStreetNo()) + ", "
           + trimToEmpty(item.getZipCode())
           + " " +
           trimToEmpty(item.getCity());
  }

  /**
   * Map external Release order to common
   */
  @Nonnull
  public PsxReleaseOrderCommon map(@NonNull final ExtPsxReleaseOrderCommon item) {

    final PsxReleaseOrderCommon common = new PsxReleaseOrderCommon();

    // Keeps the numeric id as reference id and its string form as the release-order reference id.
    common.setReferenceId(item.getId());

    final String psxReleaseOrderReferenceId = Long.toString(item.getId());
    common.setReleaseOrderReferenceId(psxReleaseOrderReferenceId);

    final String psxNumber = trimToEmpty(item.getPsxNumber());
    common.setPsxNumber(psxNumber);
    common.setReleaseOrderPsxNumber(psxNumber);

    common.setProjectNumber("");
    common.setReleaseOrderProjectNumber("");

    final String orderNumber = trimToEmpty(item.getOrderNumber());
    common.setReleaseOrderOrderNumber(orderNumber);

    final String releaseOrderStateName = trimToEmpty(item.getReleaseOrderStateName());
    common.setReleaseOrderStateName(releaseOrderStateName);
    // A release order has no site state, so its own state is the effective one.
    common.setEffectiveStateName(releaseOrderStateName);

    final Iterable<String> valuesToJoin = ImmutableList.of(psxNumber, orderNumber);
    final Joiner joiner = Joiner.on(" - ").skipNulls();
    // Name is number and order joined, e.g. "R-5", "O9" gives "R-5 - O9", without the "Abruf: "
    // prefix used for entries.
    final String nameSelect = joiner.join(valuesToJoin);
    common.setName(nameSelect);
    return common;
  }

  /**
   * Map SaveAll response
   */
  @Nonnull
  public PsxSaveAllResponse map(final ExtPsxSaveAllUpdateResponse extPsxSaveAllResponse) {

    final ExtPsxReleaseOrderCommon releaseOrder = extPsxSaveAllResponse.getReleaseOrder();
    final ExtPsxConstructionSiteCommon constructionSite = extPsxSaveAllResponse.getConstructionSite();

    final PsxSaveAllResponse saveAllResponse = new PsxSaveAllResponse();

    // Each part is mapped only when present; an absent release order or site stays null in the
    // response.
    final PsxReleaseOrderCommon releaseOrderPsx = null != releaseOrder ? map(releaseOrder) : null;
    final PsxConstructionSiteCommon constructionSiteCommon = null != constructionSite ? map(constructionSite) : null;

    saveAllResponse.setConstructionSite(constructionSiteCommon);
    saveAllResponse.setReleaseOrder(releaseOrderPsx);

    return saveAllResponse;
  }

}
