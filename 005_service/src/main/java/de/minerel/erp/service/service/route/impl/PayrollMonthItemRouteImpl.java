/*
 * Serves the payroll month items of one accounting month in four forms: paged lists, two-level
 * group trees, single spreadsheet downloads and a zip of spreadsheets. Each public method first
 * turns its string inputs into filter enums and cost center filters. It then resolves the users of
 * the cost center through UserHandler and loads one page of items through PayrollMonthItemHandler.
 * The result goes to the mapper or to the sales revenue spreadsheet service. The list and
 * aggregated paths share allRelevantPayrollMonthItems and determineCostCenters, and they shape
 * items either as one group per recipient or as one group per item. Cost centers are looked up per
 * user on a reference date, mostly the first day of the month.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemGroupListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemListCommon;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.internal.payroll.EExportFileName;
import de.minerel.erp.service.model.internal.payroll.EPayrollItemClazzFilterOption;
import de.minerel.erp.service.model.internal.payroll.EPayrollItemFilterOption;
import de.minerel.erp.service.model.internal.payroll.EPayrollItemXlsTemplate;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthItemGroupCC;
import de.minerel.erp.service.model.internal.payroll.SalesRevenueGroup;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.PayrollMonthItemHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.PayrollMonthItemMapper;
import de.minerel.erp.service.service.route.PayrollMonthItemRoute;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;
import de.minerel.erp.service.service.service.xls.SalesRevenueXlsExportService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean that keeps no mutable state of its own; every field is a final collaborator
 * set once by the constructor.
 */
@Service
public class PayrollMonthItemRouteImpl
        implements PayrollMonthItemRoute
{

    private static final Logger log = LogManager.getLogger(PayrollMonthItemRouteImpl.class);

    /**
     * Turns the accounting month into a four-digit year, a dash and a two-digit month for the zip
     * and entry file names; DateTimeFormatter is immutable, so one shared instance is enough.
     */
    private static final DateTimeFormatter YEAR_MONTH_YYYY_MM_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM");


    /**
     * the maximal number of payroll items loaded for an export
     */
    public static final int MAX_PAYROLL_ITEMS_COUNT = 10000;

    /**
     * Loads pages of payroll month items, filtered by month, by sender and recipient user sets and
     * by the two filter enums.
     */
    @Nonnull
    private final PayrollMonthItemHandler handler;

    /**
     * Resolves the users that belong to a cost center filter on a given date.
     */
    @Nonnull
    private final UserHandler userHandler;

    /**
     * Turns items or item groups into the response objects returned by list and aggregatedList.
     */
    @Nonnull
    private final PayrollMonthItemMapper mapper;

    /**
     * Builds the streamed workbooks for the detail, grouped and zipped exports.
     */
    @Nonnull
    private final SalesRevenueXlsExportService salesRevenueXlsService;

    /**
     * Supplies sheet names and export file names; getDE gives the sheet names and single-file
     * names, and get gives the zip and zip entry names.
     */
    @Nonnull
    private final MessageService messageService;

    /**
     * Supplies the timestamp placed in the single-file export names.
     */
    @Nonnull
    private final DateTimeHelperService dateTimeHelperService;

    /**
     * Returns one page of items for the month of referenceDate and the users of the given cost
     * center. The page and size go straight to the handler, and items without a payroll month are
     * dropped afterwards, so the result may hold fewer than size entries. The whole method,
     * including the mapping of senders and recipients, runs inside one read-only transaction.
     */
    @Transactional(readOnly = true)
    @Override
    @Nonnull
    public PayrollMonthItemListCommon list(@NonNull final LocalDate referenceDate,
                                           @NonNull final String costCenterCandidate,
                                           @NonNull final String payrollItemFilterOptionCandidate,
                                           @NonNull final String payrollItemClazzOptionCandidate,
                                           final int page,
                                           final int size)
    {

        // Any day of a month selects the same accounting month, because the day is dropped here.
        final YearMonth accountingMonth = YearMonth.from(referenceDate);

        // All option strings are parsed before any data access, so a bad string stops the call
        // before a query runs.
        final EPayrollItemFilterOption payrollItemFilterOption =
                EPayrollItemFilterOption.lookupFailing(payrollItemFilterOptionCandidate);

        final EPayrollItemClazzFilterOption payrollItemClazzFilterOption =
                EPayrollItemClazzFilterOption.lookupFailing(payrollItemClazzOptionCandidate);

        // The code kept in this filter later serves as the root code for the child-unit predicate.
        final CostCenterFilter costCenter = CostCenterFilter.from(costCenterCandidate);

        final Iterable<PayrollMonthItem> payrollMonthItemsWithPM =
                allRelevantPayrollMonthItems(accountingMonth, costCenter, payrollItemFilterOption,
                        payrollItemClazzFilterOption, page, size);

        // Only this option gets a second pass in memory: the rule that sender and recipient sit in
        // different child units is checked here against each user's cost center.
        if (EPayrollItemFilterOption.SENDER_IN_CHILD_BUSINESS_UNIT_AND_RECIPIENT_IN_UNEQUAL_CHILD_BUSINESS_UNIT ==
                payrollItemFilterOption)
        {

            // Null senders and null recipients are skipped when collecting the users whose cost
            // centers are looked up.
            final Set<User> senders = Streams.stream(payrollMonthItemsWithPM)
                    .map(PayrollMonthItem::getSender)
                    .filter(Objects::nonNull)
                    .collect(ImmutableSet.toImmutableSet());
            final Set<User> recipients = Streams.stream(payrollMonthItemsWithPM)
                    .map(PayrollMonthItem::getRecipient)
                    .filter(Objects::nonNull)
                    .collect(ImmutableSet.toImmutableSet());

            // Sets.union is a view over both sets, so a user who is both sender and recipient
            // appears once.
            final Set<User> allUsers = Sets.union(recipients, senders);

            final Map<Long, User> allUsersById = MapsHelper.mapFirst(allUsers, User::getId);

            // Users with no cost center on the first of the month get no entry in this map, so the
            // predicate sees null for them.
            final Map<Long, String> costCentersByUserId =
                    determineCostCenters(accountingMonth, allUsersById);

            final Predicate<PayrollMonthItem> filter =
                    filterUnequalChildBusinessUnits(costCenter, costCentersByUserId);

            final ImmutableList<PayrollMonthItem> payrollMonthItemsWithFilterApplied =
                    Streams.stream(payrollMonthItemsWithPM)
                            .filter(filter)
                            .collect(ImmutableList.toImmutableList());

            // The accept-all predicate hands the filtering to the step above.
            return mapper.mapPayrollMonthItems(payrollMonthItemsWithFilterApplied, x -> true);
        }

        return mapper.mapPayrollMonthItems(payrollMonthItemsWithPM, x -> true);

    }

    /**
     * Takes the same inputs as list but returns two-level PayrollMonthItemGroupCC trees built by
     * the private aggregatedList overload, with the page and size passed through.
     */
    @Override
    @Nonnull
    public PayrollMonthItemGroupListCommon aggregatedList(@NonNull final LocalDate referenceDate,
                                                          @NonNull final String costCenterCandidate,
                                                          @NonNull final String payrollItemFilterOptionCandidate,
                                                          @NonNull final String payrollItemClazzOptionCandidate,
                                                          final int page,
                                                          final int size)
    {

        final YearMonth accountingMonth = YearMonth.from(referenceDate);

        final EPayrollItemFilterOption payrollItemFilterOption =
                EPayrollItemFilterOption.lookupFailing(payrollItemFilterOptionCandidate);

        final EPayrollItemClazzFilterOption payrollItemClazzFilterOption =
                EPayrollItemClazzFilterOption.lookupFailing(payrollItemClazzOptionCandidate);

        final CostCenterFilter costCenter = CostCenterFilter.from(costCenterCandidate);

        final Iterable<PayrollMonthItemGroupCC> payrollMonthItemGroups =
                aggregatedList(page, size, accountingMonth, payrollItemFilterOption,
                        payrollItemClazzFilterOption, costCenter);

        return mapper.mapPayrollMonthItemGroupsCC(payrollMonthItemGroups);
    }

    /**
     * Maps each user id to that user's cost center on the first day of the accounting month. Users
     * for whom currentCostCenterNotFailing returns an empty Optional get no entry, so callers must
     * treat a missing key as no cost center. The builder would reject duplicate keys, which cannot
     * arise because the input is already keyed by id.
     */
    @Nonnull
    private Map<Long, String> determineCostCenters(@NonNull final YearMonth accountingMonth,
                                                   @NonNull final Map<Long, User> allUsersById)
    {

        // Pinning the lookup to day one makes the result the same whichever day of the month the
        // caller passed.
        final LocalDate referenceDate = accountingMonth.atDay(1);

        final ImmutableMap.Builder<Long, String> costCenterBuilder = ImmutableMap.builder();
        for (final Map.Entry<Long, User> entry : allUsersById.entrySet())
        {

            final Long userId = entry.getKey();
            final User user = entry.getValue();

            EmployeeHelper.currentCostCenterNotFailing(user, referenceDate)
                    .ifPresent(item -> costCenterBuilder.put(userId, item));
        }

        final ImmutableMap<Long, String> costCenterByUserId = costCenterBuilder.build();
        return costCenterByUserId;
    }

    /**
     * Builds one top-level group per distinct recipient id, whose value is the sum of that
     * recipient's item values with null values skipped. The sender fields of the top group are
     * null and its quotation number and remarks are empty strings. Its children are the per-item
     * entries from ungrouped, which carry the senders. Example: items of 100 and 50 for recipient
     * 7 and 30 for recipient 9 give two groups, 150 with two children and 30 with one.
     */
    @Nonnull
    private Iterable<PayrollMonthItemGroupCC> groupByRecipient(
            @NonNull final Map<Long, String> costCenterByUserId,
            @NonNull final Iterable<PayrollMonthItem> allPayrollMonthItems)
    {

        final ImmutableList<User> allRecipients = Streams.stream(allPayrollMonthItems)
                .map(PayrollMonthItem::getRecipient)
                .collect(ImmutableList.toImmutableList());

        // One User instance per recipient id, used as the recipient of the top-level group.
        final Map<Long, User> recipientById = MapsHelper.mapFirst(allRecipients, User::getId);

        // Groups the items by recipient id so that each id's items can be summed and expanded
        // below; the order of groups follows this multimap's key set.
        final Multimap<Long, PayrollMonthItem> payrollMonthItemsByUserId =
                MapsHelper.map(allPayrollMonthItems, item -> item.getRecipient().getId(), item -> item);

        final Set<Long> recipientsUserIds = payrollMonthItemsByUserId.keySet();

        final ImmutableList.Builder<PayrollMonthItemGroupCC> payrollMonthItemGroupBuilder = ImmutableList.builder();

        for (final Long recipientUserId : recipientsUserIds)
        {

            final User recipient = recipientById.get(recipientUserId);

            final String recipientCostCenter = costCenterByUserId.getOrDefault(recipientUserId, null);

            final Iterable<PayrollMonthItem> payrollMonthItemsForUser =
                    payrollMonthItemsByUserId.get(recipientUserId);

            // The sum starts at BigDecimal.ZERO, so a recipient whose items all have null values
            // still gets a sum of zero.
            final BigDecimal sum = Streams.stream(payrollMonthItemsForUser)
                    .map(PayrollMonthItem::getValue)
                    .filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            final Iterable<PayrollMonthItemGroupCC> children =
                    ungrouped(costCenterByUserId, payrollMonthItemsForUser);

            // The class is fixed to INCENTIVE_PAYMENT here; the items' own class is not read.
            final PayrollMonthItemGroupCC payrollMonthItemGroupCC =
                    PayrollMonthItemGroupCC.of(null, null, recipient, recipientCostCenter,
                            EPayrollItemClazz.INCENTIVE_PAYMENT, sum, "", "", children);

            payrollMonthItemGroupBuilder.add(payrollMonthItemGroupCC);
        }

        return payrollMonthItemGroupBuilder.build();
    }

    /**
     * Produces one group per item in input order, each holding an equal copy of itself as its only
     * child, which gives the same two levels as groupByRecipient's output. Quotation number and
     * remarks are trimmed, and null becomes an empty string. Sender and recipient cost centers
     * come from the map and are null for users missing from it.
     */
    @Nonnull
    private Iterable<PayrollMonthItemGroupCC> ungrouped(@NonNull final Map<Long, String> costCenterByUserId,
                                                        @NonNull final Iterable<PayrollMonthItem> payrollMonthItemsWithPM)
    {

        final ImmutableList.Builder<PayrollMonthItemGroupCC> payrollMonthItemGroupBuilder = ImmutableList.builder();
        for (final PayrollMonthItem payrollMonthItem : payrollMonthItemsWithPM)
        {

            final User recipient = payrollMonthItem.getRecipient();
            final User sender = payrollMonthItem.getSender();

            final BigDecimal value = payrollMonthItem.getValue();

            final String quotationNumber = StringUtils.trimToEmpty(payrollMonthItem.getQuotationNumber());
            final String remarks = StringUtils.trimToEmpty(payrollMonthItem.getRemarks());

            // Sender and recipient are dereferenced without a null check here, so every item
            // passed in must have both.
            final String recipientCostCenter = costCenterByUserId.getOrDefault(recipient.getId(), null);
            final String senderCostCenter = costCenterByUserId.getOrDefault(sender.getId(), null);

            final PayrollMonthItemGroupCC child =
                    PayrollMonthItemGroupCC.of(sender, senderCostCenter, recipient, recipientCostCenter,
                            EPayrollItemClazz.INCENTIVE_PAYMENT, value,
                            quotationNumber,
                            remarks,
                            ImmutableList.of());

            // The parent repeats the child's fields; group in the spreadsheet path reads only the
            // children, so each item must appear as a child to be counted there.
            final PayrollMonthItemGroupCC parent =
                    PayrollMonthItemGroupCC.of(sender, senderCostCenter, recipient, recipientCostCenter,
                            EPayrollItemClazz.INCENTIVE_PAYMENT, value,
                            quotationNumber,
                            remarks, ImmutableList.of(child));

            payrollMonthItemGroupBuilder.add(parent);
        }
        return payrollMonthItemGroupBuilder.build();
    }

    /**
     * Exports the items of one month sent from users of one cost center to users of another as a
     * single workbook. The filter option is fixed to SENDER_IN_AND_RECIPIENT_IN_BUSINESS_UNIT with
     * separate sender and recipient user sets, and at most MAX_PAYROLL_ITEMS_COUNT items are
     * loaded from page zero. Only the two SALES_REVENUE_CORRECTION templates write a workbook; any
     * other template returns the file name with an empty byte array.
     */
    @Nonnull
    @Override
    public Pair<String, byte[]> detailXLS(@NonNull final LocalDate referenceDate,
                                          @NonNull final String senderCostCenterCandidate,
                                          @NonNull final String recipientCostCenterCandidate,
                                          @NonNull final String payrollItemClazzOptionCandidate,
                                          @NonNull final String templateCandidate) throws IOException
    {

        final YearMonth accountingMonth = YearMonth.from(referenceDate);

        final EPayrollItemXlsTemplate template = EPayrollItemXlsTemplate.lookupFailing(templateCandidate);

        final EPayrollItemClazzFilterOption payrollItemClazzFilterOption =
                EPayrollItemClazzFilterOption.lookupFailing(payrollItemClazzOptionCandidate);

        // The German label of the template becomes the sheet name.
        final String sheetName = messageService.getDE(template);

        // The trimmed codes serve both as filters and as the labels passed to the workbook.
        final String senderCC = StringUtils.trimToEmpty(senderCostCenterCandidate);
        final String recipientCC = StringUtils.trimToEmpty(recipientCostCenterCandidate);

        final CostCenterFilter senderCostCenter = CostCenterFilter.from(senderCC);
        final CostCenterFilter recipientCostCenter = CostCenterFilter.from(recipientCC);

        // Users are resolved on referenceDate as passed, not on the first of the month.
        final Iterable<User> senderBuUsers = userHandler.usersInCostCenter(senderCostCenter, referenceDate);
        final Iterable<User> recipientBuUsers = userHandler.usersInCostCenter(recipientCostCenter, referenceDate);

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // The query runs before the template is switched on, so it also runs for templates that
        // write nothing.
        final Page<PayrollMonthItem> payrollMonthItems =
                handler.payrollMonthItemPage(0,
                        MAX_PAYROLL_ITEMS_COUNT,
                        accountingMonth, senderBuUsers,
                        recipientBuUsers,
                        EPayrollItemFilterOption.SENDER_IN_AND_RECIPIENT_IN_BUSINESS_UNIT, payrollItemClazzFilterOption);
        switch (template)
        {

            case SALES_REVENUE_CORRECTION:
            case SALES_REVENUE_CORRECTION_DETAIL:

                final SXSSFWorkbook detailXls = salesRevenueXlsService.detailXLS(accountingMonth,
                        payrollMonthItems, senderCC, recipientCC, sheetName);
                // dispose in finally removes the temporary files that SXSSF keeps for streamed
                // rows, even when write throws.
                try
                {
                    detailXls.write(byteArrayOutputStream);
                }
                finally
                {
                    detailXls.dispose();
                }

                break;

            default:
                //nothing
        }
        // Empty when the template matched no case.
        final byte[] bytes = byteArrayOutputStream.toByteArray();

        // The file name always uses the detail export name and a file timestamp, whichever of the
        // two templates was chosen.
        final String fileName =
                messageService.getDE(EExportFileName.SALES_REVENUE_CORRECTION_DETAIL,
                        dateTimeHelperService.timeStampForFile());

        return Pair.of(fileName, bytes);
    }

    /**
     * Exports a grouped summary. It builds the same groups as aggregatedList from page zero with
     * MAX_PAYROLL_ITEMS_COUNT items, then sums their children by sender, recipient and quotation
     * number. Only SALES_REVENUE_CORRECTION_GROUPED produces a workbook; other templates give an
     * empty byte array under the grouped file name.
     */
    @Nonnull
    @Override
    public Pair<String, byte[]> aggregatedXLS(@NonNull final LocalDate referenceDate,
                                              @NonNull final String costCenterCandidate,
                                              @NonNull final String payrollItemFilterOptionCandidate,
                                              @NonNull final String payrollItemClazzOptionCandidate,
                                              @NonNull final String templateCandidate) throws IOException
    {

        final YearMonth accountingMonth = YearMonth.from(referenceDate);

        final EPayrollItemFilterOption payrollItemFilterOption =
                EPayrollItemFilterOption.lookupFailing(payrollItemFilterOptionCandidate);

        final EPayrollItemClazzFilterOption payrollItemClazzFilterOption =
                EPayrollItemClazzFilterOption.lookupFailing(payrollItemClazzOptionCandidate);

        final CostCenterFilter costCenter = CostCenterFilter.from(costCenterCandidate);


        final Iterable<PayrollMonthItemGroupCC> payrollMonthItemGroups =
                aggregatedList(0, MAX_PAYROLL_ITEMS_COUNT,
                        accountingMonth, payrollItemFilterOption,
                        payrollItemClazzFilterOption, costCenter);

        // The template is parsed only after the groups are built, so the item query has already
        // run by then.
        final EPayrollItemXlsTemplate template = EPayrollItemXlsTemplate.lookupFailing(templateCandidate);

        final String sheetName = messageService.getDE(template);

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        switch (template)
        {

            case SALES_REVENUE_CORRECTION_GROUPED:

                // group receives referenceDate itself, so the cost centers it finds may differ
                // from the first-of-month ones held in the groups.
                final Map<SalesRevenueGroup, BigDecimal> groupedPayrollMonthItems =
                        group(payrollMonthItemGroups, referenceDate);

                final SXSSFWorkbook groupedXls = salesRevenueXlsService.groupedXLS(accountingMonth,
                        groupedPayrollMonthItems, sheetName);
                try
                {
                    groupedXls.write(byteArrayOutputStream);
                }
                finally
                {
                    groupedXls.dispose();
                }

                break;

            default:
                //do nothing
        }

        final byte[] bytes = byteArrayOutputStream.toByteArray();

        final String fileName =
                messageService.getDE(EExportFileName.SALES_REVENUE_CORRECTION_GROUPED,
                        dateTimeHelperService.timeStampForFile());

        return Pair.of(fileName, bytes);
    }

    /**
     * Sums child values per SalesRevenueGroup key, built from the sender and recipient cost
     * centers, their trimmed full names and the quotation number. Cost centers are looked up again
     * on referenceDate with currentCostCenterFailing, which returns the code itself rather than an
     * Optional. Example: two children with equal key fields and values 40 and 60 collapse into one
     * entry of 100. The result is an immutable copy of a HashMap, so its order is unspecified.
     */
    @Nonnull
    static Map<SalesRevenueGroup, BigDecimal> group(
            @NonNull final Iterable<PayrollMonthItemGroupCC> payrollMonthItemGroupCCs,
            @NonNull final LocalDate referenceDate)
    {

        final Map<SalesRevenueGroup, BigDecimal> grouped = Maps.newHashMap();

        // Groups over each parent's children, which carry the sender (parents built by
        // groupByRecipient have none).
        for (final PayrollMonthItemGroupCC payrollMonthItem : Iterables.concat(Iterables.transform(payrollMonthItemGroupCCs, PayrollMonthItemGroupCC::getChildren)))
        {

            final String quotationNumber = payrollMonthItem.getQuotationNumber();
            final User sender = payrollMonthItem.getSender();
            final User recipient = payrollMonthItem.getRecipient();
            final BigDecimal value = payrollMonthItem.getValue();

            final String senderName = StringUtils.trimToEmpty(sender.getFullName());
            final String recipientName = StringUtils.trimToEmpty(recipient.getFullName());

            final String senderCC = EmployeeHelper.currentCostCenterFailing(sender, referenceDate);
            final String recipientCC = EmployeeHelper.currentCostCenterFailing(recipient, referenceDate);

            final SalesRevenueGroup salesRevenueGroup =
                    SalesRevenueGroup.of(senderCC, senderName,
                            recipientCC, recipientName,
                            quotationNumber);

            // The first value for a key is added to zero and later ones to the running total; keys
            // match by SalesRevenueGroup equality.
            final BigDecimal groupedValue = grouped.getOrDefault(salesRevenueGroup, BigDecimal.ZERO);

            grouped.put(salesRevenueGroup, groupedValue.add(value));
        }

        return ImmutableMap.copyOf(grouped);
    }

    /**
     * Builds one detail workbook per pair of differing sender and recipient cost centers and packs
     * them all into one zip. Items come from the first page of up to 1000 entries for the two user
     * sets and the chosen filter option. Items within a single cost center, and items whose sender
     * or recipient has no cost center on the first of the month, are left out.
     */
    @Nonnull
    @Override
    public Pair<String, byte[]> xlsAsZip(@NonNull final LocalDate referenceDate,
                                         @NonNull final String senderCostCenterCandidate,
                                         @NonNull final String recipientCostCenterCandidate,
                                         @NonNull final String payrollItemClazzOptionCandidate,
                                         @NonNull final String payrollItemFilterOptionCandidate,
                                         @NonNull final String templateCandidate) throws IOException
    {

        final YearMonth accountingMonth = YearMonth.from(referenceDate);

        final LocalDate accountingMonth1st = accountingMonth.atDay(1);

        final EPayrollItemXlsTemplate template = EPayrollItemXlsTemplate.lookupFailing(templateCandidate);

        final EPayrollItemClazzFilterOption payrollItemClazzFilterOption =
                EPayrollItemClazzFilterOption.lookupFailing(payrollItemClazzOptionCandidate);

        final EPayrollItemFilterOption payrollItemFilterOption =
                EPayrollItemFilterOption.lookupFailing(payrollItemFilterOptionCandidate);

        final String sheetName = messageService.getDE(template);

        final CostCenterFilter senderCostCenter = CostCenterFilter.from(senderCostCenterCandidate);
        final CostCenterFilter recipientCostCenter = CostCenterFilter.from(recipientCostCenterCandidate);

        final Iterable<User> senderBuUsers = userHandler.usersInCostCenter(senderCostCenter, referenceDate);
        final Iterable<User> recipientBuUsers = userHandler.usersInCostCenter(recipientCostCenter, referenceDate);

        final Page<PayrollMonthItem> payrollMonthItems =
                handler.payrollMonthItemPage(0,
                        1000,
                        accountingMonth, senderBuUsers,
                        recipientBuUsers,
                        payrollItemFilterOption, payrollItemClazzFilterOption);

        // Within a pair the items keep their load order; the order of the pairs, and so of the zip
        // entries, is unspecified because the keys sit in a hash map.
        final Multimap<Pair<String, String>, PayrollMonthItem> payrollMonthItemsByFromTo =
                ArrayListMultimap.create();
        for (final PayrollMonthItem payrollMonthItem : payrollMonthItems)
        {

            final User sender = payrollMonthItem.getSender();
            final User recipient = payrollMonthItem.getRecipient();

            final Optional<String> senderCCCandidate =
                    EmployeeHelper.currentCostCenterNotFailing(sender, accountingMonth1st);

            final Optional<String> recipientCCCandidate =
                    EmployeeHelper.currentCostCenterNotFailing(recipient, accountingMonth1st);

            // Example: a sender in 1100 and a recipient in 1200 are filed under (1100, 1200); both
            // in 1100, or either one without a cost center, are skipped.
            if (senderCCCandidate.isPresent() && recipientCCCandidate.isPresent())
            {

                final String senderCC = senderCCCandidate.get();
                final String recipientCC = recipientCCCandidate.get();

                if (!Objects.equals(senderCC, recipientCC))
                {
                    payrollMonthItemsByFromTo.put(Pair.of(senderCC, recipientCC), payrollMonthItem);
                }

            }
        }

        // The whole archive is built in memory.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final ZipOutputStream zipOut = new ZipOutputStream(bos);

        // Entry and zip names share this year-month prefix of the accounting month.
        final String fileTimeStamp = YEAR_MONTH_YYYY_MM_FORMAT.format(accountingMonth);

        for (final Map.Entry<Pair<String, String>, Collection<PayrollMonthItem>> entry :
                payrollMonthItemsByFromTo.asMap().entrySet())
        {

            final Pair<String, String> ccPair = entry.getKey();
            final Collection<PayrollMonthItem> value = entry.getValue();

            final String senderCC = ccPair.getLeft();
            final String recipientCC = ccPair.getRight();

            final SXSSFWorkbook xls = salesRevenueXlsService.detailXLS(accountingMonth,
                    value, senderCC, recipientCC, sheetName);

            final String fileName = messageService.get(EExportFileName.SALES_REVENUE_CORRECTION_XLS,
                    fileTimeStamp, sheetName, senderCC, recipientCC);

            // Each workbook is written to its own buffer so that it can be disposed before its
            // bytes go into the zip.
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try
            {
                xls.write(byteArrayOutputStream);
            }
            finally
            {
                xls.dispose();
            }

            final byte[] bytes = byteArrayOutputStream.toByteArray();

            final ZipEntry zipEntry = new ZipEntry(fileName);
            // putNextEntry closes the previous entry, so no explicit closeEntry is needed between
            // workbooks.
            zipOut.putNextEntry(zipEntry);
            zipOut.write(bytes);
        }

        // Closing writes the zip's central directory; bos holds the complete archive only after
        // this, so close must come before toByteArray.
        zipOut.close();

        final byte[] zipBuffer = bos.toByteArray();

        final String fileNameZIP = messageService.get(EExportFileName.SALES_REVENUE_CORRECTION_ZIP,
                fileTimeStamp,
                sheetName);

        return Pair.of(fileNameZIP, zipBuffer);
    }

    /**
     * Loads one page of items for the month and keeps only those with a payroll month set. The
     * users of the cost center are passed as both the sender and the recipient candidates, and the
     * filter option decides how the handler combines them. When the cost center has no users, the
     * handler is not called and an empty list is returned.
     */
    @Nonnull
    private Iterable<PayrollMonthItem> allRelevantPayrollMonthItems(@NonNull final YearMonth accountingMonth,
                                                                    @NonNull final CostCenterFilter costCenterFilter,
                                                                    @NonNull final EPayrollItemFilterOption payrollItemFilterOption,
                                                                    @NonNull final EPayrollItemClazzFilterOption payrollItemClazzFilterOption,
                                                                    final int page,
                                                                    final int size)
    {

        // Users are resolved on the first of the month.
        final LocalDate referenceDate = accountingMonth.atDay(1);

        final Iterable<User> employeesInBusinessUnit =
                userHandler.usersInCostCenter(costCenterFilter, referenceDate);

        if (!Iterables.isEmpty(employeesInBusinessUnit))
        {

            final Page<PayrollMonthItem> payrollMonthItemPage =
                    handler.payrollMonthItemPage(page,
                            size,
                            accountingMonth, employeesInBusinessUnit,
                            employeesInBusinessUnit,
                            payrollItemFilterOption, payrollItemClazzFilterOption);

            // Filtering after paging means a page may return fewer than size items.
            return payrollMonthItemPage.stream()
                    .filter(item -> null != item.getPayrollMonth())
                    .collect(ImmutableList.toImmutableList());
        }

        return ImmutableList.of();
    }

    /**
     * Returns a predicate that reads the root code from the filter once and looks up both users'
     * codes in costCenterByUserId on each test. Sender and recipient are dereferenced without a
     * null check, so the tested items must have both.
     */
    @Nonnull
    private Predicate<PayrollMonthItem> filterUnequalChildBusinessUnits(
            @NonNull final CostCenterFilter costCenterFilter,
            @NonNull final Map<Long, String> costCenterByUserId)
    {

        final String costCenter = costCenterFilter.getCostCenter();

        // include an item if the sender is not in the root cost center itself (but in a child)
        // AND sender and recipient are in different cost centers

        return payrollMonthItem -> {

            final User sender = payrollMonthItem.getSender();
            final Long senderUserId = sender.getId();
            // A sender without an entry yields null; StringUtils.length gives 0 for null, so the
            // root is not padded and compares as different from null.
            final String senderCostCenter = costCenterByUserId.get(senderUserId);

            final User recipient = payrollMonthItem.getRecipient();
            final Long recipientUserId = recipient.getId();
            final String recipientCostCenter = costCenterByUserId.get(recipientUserId);

            // Example: root 12 with sender 1200 pads to 1200, which equals the sender's code, so
            // the item counts as sent from the root; sender 1210 gives 1210 against 1200 and
            // passes.
            final String paddedCostCenter = StringUtils.rightPad(costCenter, StringUtils.length(senderCostCenter), '0');

            final boolean isDifferentFromRoot = !StringUtils.equalsIgnoreCase(paddedCostCenter, senderCostCenter);

            // Two missing codes compare equal as null, so such an item is dropped; sender 1210
            // with recipient 1220 is kept, and 1210 with 1210 is dropped.
            final boolean isDifferentSenderAndRecipientBusinessUnit =
                    !StringUtils.equalsIgnoreCase(senderCostCenter, recipientCostCenter);

            return isDifferentFromRoot && isDifferentSenderAndRecipientBusinessUnit;
        };
    }

    /**
     * Loads the relevant items and resolves the cost centers of all non-null senders and
     * recipients on the first of the month. It then picks the shape by filter option: one group
     * per recipient for the first four options, one group per item for the sender-not-in option,
     * and one group per filtered item for the child-unit option. Any other option yields an empty
     * list after the query has run.
     */
    @Nonnull
    private Iterable<PayrollMonthItemGroupCC> aggregatedList(final int page,
                                                             final int size,
                                                             final YearMonth accountingMonth,
                                                             final EPayrollItemFilterOption payrollItemFilterOption,
                                                             final EPayrollItemClazzFilterOption payrollItemClazzFilterOption,
                                                             final CostCenterFilter costCenter)
    {
        final Iterable<PayrollMonthItem> payrollMonthItemsWithPM =
                allRelevantPayrollMonthItems(accountingMonth, costCenter, payrollItemFilterOption,
                        payrollItemClazzFilterOption, page, size);

        final Set<User> senders = Streams.stream(payrollMonthItemsWithPM)
                .map(PayrollMonthItem::getSender)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());
        final Set<User> recipients = Streams.stream(payrollMonthItemsWithPM)
                .map(PayrollMonthItem::getRecipient)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        final Set<User> allUsers = Sets.union(recipients, senders);
        final Map<Long, User> allUsersById = MapsHelper.mapFirst(allUsers, User::getId);

        final Map<Long, String> costCentersByUserId = determineCostCenters(accountingMonth, allUsersById);

        final Iterable<PayrollMonthItemGroupCC> payrollMonthItemGroups;

        switch (payrollItemFilterOption)
        {

            case SENDER_IN_BUSINESS_UNIT:
            case SENDER_IN_OR_RECIPIENT_IN_BUSINESS_UNIT:

            case SENDER_IN_AND_RECIPIENT_IN_BUSINESS_UNIT:
            case SENDER_IN_AND_RECIPIENT_NOT_IN_BUSINESS_UNIT:
                // we are only interested in the total summarized payroll items for a specific recipient (an employee)

                payrollMonthItemGroups = groupByRecipient(costCentersByUserId, payrollMonthItemsWithPM);

                break;

            case SENDER_NOT_IN_AND_RECIPIENT_IN_BUSINESS_UNIT:


                payrollMonthItemGroups = ungrouped(costCentersByUserId, payrollMonthItemsWithPM);

                break;

            // Applies the same in-memory rule as list before each remaining item becomes its own
            // group.
            case SENDER_IN_CHILD_BUSINESS_UNIT_AND_RECIPIENT_IN_UNEQUAL_CHILD_BUSINESS_UNIT:

                final Predicate<PayrollMonthItem> filter =
                        filterUnequalChildBusinessUnits(costCenter, costCentersByUserId);

                final ImmutableList<PayrollMonthItem> payrollMonthItemsWithFilterApplied =
                        Streams.stream(payrollMonthItemsWithPM)
                                .filter(filter)
                                .collect(ImmutableList.toImmutableList());

                payrollMonthItemGroups = ungrouped(costCentersByUserId, payrollMonthItemsWithFilterApplied);

                break;

            default:
                // Reached for any option not named above.
                payrollMonthItemGroups = ImmutableList.of();

        }
        return payrollMonthItemGroups;
    }

    /**
     * Spring injects the six collaborators through this single constructor, and the arguments are
     * stored as given.
     */
    public PayrollMonthItemRouteImpl(final PayrollMonthItemHandler handler,
                                     final UserHandler userHandler,
                                     final PayrollMonthItemMapper mapper,
                                     final SalesRevenueXlsExportService salesRevenueXlsService,
                                     final MessageService messageService,
                                     final DateTimeHelperService dateTimeHelperService)
    {
        this.handler = handler;
        this.userHandler = userHandler;
        this.mapper = mapper;
        this.salesRevenueXlsService = salesRevenueXlsService;
        this.messageService = messageService;
        this.dateTimeHelperService = dateTimeHelperService;
    }
}
