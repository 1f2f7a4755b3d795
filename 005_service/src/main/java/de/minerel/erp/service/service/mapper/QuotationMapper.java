/*
 * Turns quotation data into response objects: full quotations from a QuotationBucket, pages of
 * quotation entities, addendum discount summaries, and stage search hits. The private map does the
 * main work. It copies entity fields, passes the whole bucket to QuotationPositionMapper for
 * positions, and folds each addendum discount through the private overload. It shows aggregated
 * values only when the user has the privilege, and builds the hint and flag name lists. The paging
 * methods read page metadata and run each element through the single-item mappers. Search hits get
 * a field label from MessageService, highlights from HighlightMapper, and a display number that
 * carries an optional version suffix.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.IterableHelper;
import de.lanneria.common.response.PageCommon;
import de.minerel.erp.common.response.quotation.AddendumDiscountCommon;
import de.minerel.erp.common.response.quotation.QuotationCommon;
import de.minerel.erp.common.response.quotation.QuotationPageCommon;
import de.minerel.erp.common.response.search.HighlightCommon;
import de.minerel.erp.common.response.search.StageSearchItem;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.quotation.ECostUnitCEViewMode;
import de.minerel.erp.service.model.internal.quotation.EQuotationFlag;
import de.minerel.erp.service.model.internal.quotation.EQuotationPositionSortOption;
import de.minerel.erp.service.model.internal.quotation.QuotationBucket;
import de.minerel.erp.service.model.internal.search.Highlight;
import de.minerel.erp.service.model.internal.search.StageSearchItemBucket;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.search.IndexField;
import de.minerel.erp.service.model.search.StageIndexEntry;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Lombok builds a constructor over the six final fields, so Spring injects every collaborator
 * through it.
 */
@Service
@RequiredArgsConstructor
public class QuotationMapper {

    private static final Logger log = LogManager.getLogger(QuotationMapper.class);

    private final MessageService messageService;
    private final UserService userService;
    private final HighlightMapper highlightMapper;
    private final QuotationPositionMapper quotationPositionMapper;
    private final ConfigService configService;
    private final CompanyConfig companyConfig;

    @Nonnull
    public QuotationCommon mapToCommon(@NonNull final QuotationBucket bucket) {
        return map(bucket);
    }

    /**
     * Builds the full response for one quotation. Most fields come from the entity. Positions,
     * addendum discounts and hints come from the bucket, and the privilege check calls UserService
     * on every invocation.
     */
    @Nonnull
    private QuotationCommon map(@NonNull final QuotationBucket bucket) {
        final Quotation item = bucket.getQuotation();
        final QuotationCommon common = new QuotationCommon();
        // BaseMapper copies the shared base attributes first. The setters below then fill in the
        // fields specific to a quotation.
        BaseMapper.map(item, common);

        common.setId(item.getId());
        common.setReferenceId(item.getReferenceId());

        // The position mapper receives the whole bucket rather than just the entity, so it can see
        // every input the bucket carries.
        common.setQuotationPositions(this.quotationPositionMapper.mapPositionItemToCommon(bucket));

        final Iterable<AddendumDiscount> addendumDiscounts = bucket.getAddendumDiscounts();
        // Each addendum discount becomes an addendum number plus one summed discount. An empty
        // iterable gives an empty immutable list.
        final List<AddendumDiscountCommon> addendumDiscountsCommon = IterableHelper.stream(addendumDiscounts)
                .map(this::map)
                .collect(ImmutableList.toImmutableList());
        common.setAddendumDiscounts(addendumDiscountsCommon);

        common.setQuotationName(item.getQuotationName());
        common.setQuotationNumber(item.getQuotationNumber());
        common.setAddendumNumber(item.getAddendumNumber());
        // The contact person in the response comes from the getContactPersonOld column.
        common.setContactPerson(item.getContactPersonOld());
        common.setQuotationDate(item.getQuotationDate());
        common.setQuotationOpeningDate(item.getQuotationOpeningDate());
        common.setOrderDate(item.getOrderDate());
        // Only the primary order number is exposed as the response's order number.
        common.setOrderNumber(item.getPrimaryOrderNumber());
        common.setOrderDescription(item.getOrderDescription());
        common.setProjectExecutionStartDate(item.getProjectExecutionStartDate());
        common.setProjectExecutionEndDate(item.getProjectExecutionEndDate());
        common.setQuotationProjectExecutionStartDate(item.getQuotationProjectExecutionStartDate());
        common.setQuotationProjectExecutionEndDate(item.getQuotationProjectExecutionEndDate());

        common.setAccountingFlag(item.getAccountingFlag());
        common.setAccountingText(item.getAccountingText());
        common.setCostCenterInternal(item.getCostCenterInternal());
        common.setCostCenterExternal(item.getCostCenterExternal());
        common.setCustomerEmail(item.getCustomerEmail());

        // Each linked party (agent, invoice agent, customer, invoice customer) adds only its id,
        // and only when the link is present. Names and addresses are read from the quotation's own
        // columns, so they are filled in even when the link is null.
        final Customer agent = item.getAgent();
        if (null != agent) {
            common.setAgentId(agent.getId());
        }
        common.setAgentShortName(item.getAgentShortName());
        common.setAgentName1(item.getAgentName1());
        common.setAgentName2(item.getAgentName2());
        common.setAgentStreet(item.getAgentStreet());
        common.setAgentCity(item.getAgentCity());
        common.setAgentZipCode(item.getAgentZipCode());

        final Customer agentInvoice = item.getAgentInvoice();
        if (null != agentInvoice) {
            common.setAgentInvoiceId(agentInvoice.getId());
        }
        common.setAgentInvoiceShortName(item.getAgentInvoiceShortName());
        common.setAgentInvoiceName1(item.getAgentInvoiceName1());
        common.setAgentInvoiceName2(item.getAgentInvoiceName2());
        common.setAgentInvoiceStreet(item.getAgentInvoiceStreet());
        common.setAgentInvoiceCity(item.getAgentInvoiceCity());
        common.setAgentInvoiceZipCode(item.getAgentInvoiceZipCode());

        final Customer customer = item.getCustomer();
        if (null != customer) {
            common.setCustomerId(customer.getId());
        }
        common.setCustomerShortName(item.getCustomerShortName());
        common.setCustomerName1(item.getCustomerName1());
        common.setCustomerName2(item.getCustomerName2());
        common.setCustomerStreet(item.getCustomerStreet());
        common.setCustomerZipCode(item.getCustomerZipCode());
        common.setCustomerCity(item.getCustomerCity());

        final Customer customerInvoice = item.getCustomerInvoice();
        if (null != customerInvoice) {
            common.setCustomerInvoiceId(customerInvoice.getId());
        }
        common.setCustomerInvoiceShortName(item.getCustomerInvoiceShortName());
        common.setCustomerInvoiceName1(item.getCustomerInvoiceName1());
        common.setCustomerInvoiceName2(item.getCustomerInvoiceName2());
        common.setCustomerInvoiceStreet(item.getCustomerInvoiceStreet());
        common.setCustomerInvoiceZipCode(item.getCustomerInvoiceZipCode());
        common.setCustomerInvoiceCity(item.getCustomerInvoiceCity());

        common.setHeadlineG1(item.getHeadlineG1());
        common.setHeadlineG2(item.getHeadlineG2());
        common.setHeadlineG3(item.getHeadlineG3());
        common.setHeadlineG4(item.getHeadlineG4());
        common.setFlagConstantCompanyWage(item.getFlagConstantCompanyWage());
        common.setFlagOrderEnd(item.getFlagOrderEnd());
        common.setFlagOrderEqualsQuotation(item.getFlagOrderEqualsQuotation());
        common.setFlagSquadIsAllowedToCreateReleaseOrder(item.getFlagSquadIsAllowedToCreateReleaseOrder());
        common.setFlagMeasurementWithoutCommissionNumberAllowed(item.getFlagMeasurementWithoutCommissionNumberAllowed());
        common.setFlagReleaseOrderOrderNumberMandatory(item.getFlagReleaseOrderOrderNumberMandatory());
        common.setFlagAutomaticWageAssignmentAllowed(item.getFlagAutomaticWageAssignmentAllowed());
        common.setFinanceCompanyNumber(item.getFinanceCompanyNumber());
        common.setFinanceAccountingText(item.getFinanceAccountingText());
        common.setFinanceTimeForPayment(item.getFinanceTimeForPayment());
        common.setFinanceCashDiscountTime1(item.getFinanceCashDiscountTime1());
        common.setFinanceCashDiscount1(item.getFinanceCashDiscount1());
        common.setFinanceCashDiscountTime2(item.getFinanceCashDiscountTime2());
        common.setFinanceCashDiscount2(item.getFinanceCashDiscount2());
        common.setFinanceDebtorAccountNumber(item.getFinanceDebtorAccountNumber());
        common.setFinanceCostUnit(item.getFinanceCostUnit());
        common.setFinanceRoutingReferenceId(item.getFinanceRoutingReferenceId());
        // The tax key id is set only when a TaxKey entity is linked. The displayed key comes
        // separately from getFinanceTaxKeyValue.
        final TaxKey financeTaxKey = item.getFinanceTaxKey();
        if (null != financeTaxKey) {
            common.setFinanceTaxKeyId(financeTaxKey.getId());
        }
        common.setFinanceTaxKey(item.getFinanceTaxKeyValue());
        common.setFinanceAccount(item.getFinanceAccount());
        // The response's VAT field is filled from the entity's VAT percentage.
        common.setFinanceVAT(item.getVatPercent());
        common.setFinanceRoutingReferenceId(item.getFinanceRoutingReferenceId());
        common.setGeneralDiscount(item.getGeneralDiscount());
        common.setOtherDiscount(item.getOtherDiscount());

        // The aggregated values, estimates, material percentages and wage factors are set only for
        // users with QUOTATION__ALL_ATTRIBUTES_VISIBLE. Without it these setters are skipped.
        final boolean hasHeadValePrivilege = this.userService.hasPrivilege(EPrivilege.QUOTATION__ALL_ATTRIBUTES_VISIBLE);

        if (hasHeadValePrivilege) {
            common.setValueAggregated(item.getValueAggregated());
            common.setMaterialValueAggregated(item.getMaterialValueAggregated());
            common.setPriceAggregated(item.getPriceAggregated());
            common.setOrderValueEstimate(item.getOrderValueEstimate());
            common.setMaterialPercentageMin(item.getMaterialPercentageMin());
            common.setMaterialPercentageStandard(item.getMaterialPercentageStandard());
            common.setWageFactorMin(item.getWageFactorMin());
            common.setWageFactorMax(item.getWageFactorMax());
            common.setWageValueAggregated(item.getWageValueAggregated());
        }

        // Hints are turned into their enum constant names, in the order the bucket's iterable
        // yields them.
        final List<String> hintNames = ImmutableList.copyOf(IterableHelper.stream(bucket.getHints())
                .map(Enum::name)
                .iterator());
        common.setHints(hintNames);

        // A flag is added only when its getter returns Boolean.TRUE, so a false or null column
        // leaves the flag out.
        final Set<EQuotationFlag> allQuotationFlags = Sets.newHashSet();
        if (Boolean.TRUE == item.getFlagB2B()) {
            allQuotationFlags.add(EQuotationFlag.B2B);
        }
        if (Boolean.TRUE == item.getFlagOrderEnd()) {
            allQuotationFlags.add(EQuotationFlag.ORDER_END);
        }
        if (Boolean.TRUE == item.getFlagOrderEqualsQuotation()) {
            allQuotationFlags.add(EQuotationFlag.ORDER_EQUALS_QUOTATION);
        }
        if (Boolean.TRUE == item.getFlagMeasurementWithoutCommissionNumberAllowed()) {
            allQuotationFlags.add(EQuotationFlag.MEASUREMENT_WITHOUT_COMMISSION_ALLOWED);
        }
        // The flags sit in a HashSet, so the order of the names is not defined. For example, with
        // B2B and ORDER_END both true, the list holds those two names in either order.
        final List<String> flagNames = ImmutableList.copyOf(IterableHelper.stream(allQuotationFlags)
                .map(Enum::name)
                .iterator());
        common.setFlags(flagNames);

        return common;
    }

    /**
     * Copies page number and size from the Pageable and totals from the Page. Note that
     * QuotationPageCommon takes totalPages before totalElements.
     */
    @Nonnull
    public QuotationPageCommon mapPageToCommon(@NonNull final Page<Quotation> page) {
        final long totalElements = page.getTotalElements();
        final int totalPages = page.getTotalPages();
        final Pageable pageable = page.getPageable();
        final int pageSize = pageable.getPageSize();
        final int pageNumber = pageable.getPageNumber();

        final List<Quotation> content = page.getContent();
        // Each entity is wrapped in a bucket with COMMISSION__COST_UNIT_CE view mode, ascending
        // sequential-number sort, two empty strings and three empty lists. It then goes through
        // the full mapToCommon path, so the position mapping and the privilege check run once per
        // element.
        final List<QuotationCommon> itemsCommon = ImmutableList.copyOf(content.stream()
                .map(item -> mapToCommon(QuotationBucket.of(ECostUnitCEViewMode.COMMISSION__COST_UNIT_CE, EQuotationPositionSortOption.SEQUENTIAL_NUMBER_ASC, item, "", "", ImmutableList.of(), ImmutableList.of(), ImmutableList.of())))
                .iterator());

        return new QuotationPageCommon(pageNumber, pageSize, totalPages, totalElements, itemsCommon);
    }

    /**
     * Collapses one addendum discount into a single number. Null discounts count as zero and a
     * null addendum number becomes 0. For example, general 2.5 and other null give a discount of
     * 2.5.
     */
    @Nonnull
    private AddendumDiscountCommon map(@NonNull final AddendumDiscount entity) {
        final AddendumDiscountCommon common = new AddendumDiscountCommon();
        final BigDecimal generalDiscount = MoreObjects.firstNonNull(entity.getGeneralDiscount(), BigDecimal.ZERO);
        final BigDecimal otherDiscount = MoreObjects.firstNonNull(entity.getOtherDiscount(), BigDecimal.ZERO);
        final BigDecimal discount = generalDiscount.add(otherDiscount);
        common.setAddendumNumber(MoreObjects.firstNonNull(entity.getAddendumNumber(), 0L));
        common.setDiscount(discount);
        return common;
    }

    /**
     * Delegates paging to BaseMapper with the single-hit mapper below. The lambda receives
     * totalElements before totalPages and swaps them into PageCommon's constructor order.
     */
    @Nonnull
    public PageCommon<StageSearchItem> mapToSearchItem(final Page<StageSearchItemBucket> bucketPage) {
        return BaseMapper.map(bucketPage,
                this::mapToSearchItem,
                (pageNumber, pageSize, totalElements, totalPages, items) -> new PageCommon<>(pageNumber, pageSize,
                        totalPages, totalElements, items));
    }

    /**
     * Builds one search result from a stage index entry and its root and detail highlights.
     */
    @Nonnull
    public StageSearchItem mapToSearchItem(@NonNull final StageSearchItemBucket bucket) {
        final StageIndexEntry stage = bucket.getStageIndexEntry();
        // A missing stage type falls back to UNKNOWN, so calling name() on it at the end never
        // meets null.
        final EQStageType stageType = MoreObjects.firstNonNull(stage.getStageType(), EQStageType.UNKNOWN);

        final String details = bucket.getDetails();

        final Highlight rootHighlight = bucket.getRootHighlight();
        final Highlight detailHighlight = bucket.getDetailHighlight();

        final String companyName = this.companyConfig.getCompanyName();
        final String stageOrEntityNumberPrefix = this.configService.getStageOrEntityNumberPrefix();

        // The detail highlight must be present, since its field is read here. That field supplies
        // both the raw name and the key for the label.
        final IndexField field = detailHighlight.getField();
        // The user-facing field label comes from MessageService, which gets the company name and
        // the stage number prefix along with the field.
        final String fieldName = this.messageService.get(field, companyName, stageOrEntityNumberPrefix);

        final Iterable<HighlightCommon> rootHighlightCommon = this.highlightMapper.map(rootHighlight);
        final Iterable<HighlightCommon> detailHighlightCommon = this.highlightMapper.map(detailHighlight);

        final String stageNumber = stage.getStageNumber();
        final Integer stageVersion = stage.getVersion();

        // A version adds a suffix: version 3 gives " V3", and a null version gives nothing.
        final String stageVersionText = null != stageVersion ? String.format(" V%s", stageVersion) : "";

        final String effectiveStageNumber;
        // A non-blank stage number is preferred, so "Q-100" with version 2 shows as "Q-100 V2".
        // Otherwise the trimmed alias is used, and a null alias becomes empty, which leaves just "
        // V2" or an empty string.
        if (StringUtils.isNotBlank(stageNumber)) {
            effectiveStageNumber = stageNumber + stageVersionText;
        } else {
            effectiveStageNumber = StringUtils.trimToEmpty(stage.getStageAlias()) + stageVersionText;
        }

        // The arguments go in this order: id, display number, root highlights, details, raw field
        // name, translated label, detail highlights, entity id and stage type name.
        return StageSearchItem.of(
                stage.getId(),
                effectiveStageNumber,
                rootHighlightCommon,
                details,
                field.fieldName(),
                fieldName,
                detailHighlightCommon,
                stage.getEntityId(),
                stageType.name());
    }

}
