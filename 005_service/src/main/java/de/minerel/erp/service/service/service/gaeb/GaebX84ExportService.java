/*
 * Turns a Quotation into a GAEB X84 object tree and serializes it to UTF-8 XML bytes with the
 * injected XStream. generateX84 builds the award, the GAEB info and the project info. The award
 * combines currency info from the quotation, a contractor address read from the default company
 * configuration, and a bill of quantities. The bill's body is built by mutual recursion: category
 * builds one BoQCtgy per position group and calls itemBody, which turns the group's positions into
 * items and remarks and calls category again for each child group. Breakdown entries give the
 * width and digit-only flag of each grouping column and of the position numbers.
 */
package de.minerel.erp.service.service.service.gaeb;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.thoughtworks.xstream.XStream;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.helper.BidderComplementHelper;
import de.minerel.erp.service.helper.QuotationHelper;
import de.minerel.erp.service.model.external.gaeb.generic.ComplBody;
import de.minerel.erp.service.model.external.gaeb.generic.Span;
import de.minerel.erp.service.model.external.gaeb.generic.TextComplement;
import de.minerel.erp.service.model.external.gaeb.x84.Address;
import de.minerel.erp.service.model.external.gaeb.x84.Award;
import de.minerel.erp.service.model.external.gaeb.x84.AwardInfo;
import de.minerel.erp.service.model.external.gaeb.x84.BoQ;
import de.minerel.erp.service.model.external.gaeb.x84.BoQBkdn;
import de.minerel.erp.service.model.external.gaeb.x84.BoQBody;
import de.minerel.erp.service.model.external.gaeb.x84.BoQCtgy;
import de.minerel.erp.service.model.external.gaeb.x84.BoQInfo;
import de.minerel.erp.service.model.external.gaeb.x84.CompleteText;
import de.minerel.erp.service.model.external.gaeb.x84.Contractor;
import de.minerel.erp.service.model.external.gaeb.x84.Description;
import de.minerel.erp.service.model.external.gaeb.x84.DetailTxt;
import de.minerel.erp.service.model.external.gaeb.x84.GAEB;
import de.minerel.erp.service.model.external.gaeb.x84.GAEBInfo;
import de.minerel.erp.service.model.external.gaeb.x84.Item;
import de.minerel.erp.service.model.external.gaeb.x84.ProjectInfo;
import de.minerel.erp.service.model.external.gaeb.x84.Remark;
import de.minerel.erp.service.model.external.gaeb.x84.Total;
import de.minerel.erp.service.model.external.gaeb.x84.Totals;
import de.minerel.erp.service.model.external.gaeb.x84.WrappedItem;
import de.minerel.erp.service.model.internal.gaeb.GaebX84ExportResult;
import de.minerel.erp.service.model.internal.quotation.BidderComplement;
import de.minerel.erp.service.model.internal.quotation.StagePositionGroup;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.handler.ConfigurationCompanyHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class GaebX84ExportService {

    private static final Logger log = LogManager.getLogger(GaebX84ExportService.class);
    private final ConfigurationCompanyHandler configurationCompanyHandler;
    /**
     * Serializer injected under the qualifier xStreamX84; generateX84 uses it to turn the finished
     * GAEB tree into XML.
     */
    private final XStream xStream;
    /**
     * A CharMactcher that matches ASCII digits, i,e. '0' to '9'
     */
    private static final CharMatcher DIGIT = CharMatcher.inRange('0', '9')
                                                        .precomputed();

    /**
     * Splits text into lines, omitting empty lines
     */
    private static final Splitter NEW_LINE_SPLITTER = Splitter.on('\n')
                                                              .omitEmptyStrings();
    /**
     * Special characters to remove: Non-Breaking-Space
     */
    private static final CharMatcher CLEAN_MATCHER = CharMatcher.anyOf("\u00A0");

    @Autowired
    public GaebX84ExportService(
            final ConfigurationCompanyHandler configurationCompanyHandler,
            @Qualifier("xStreamX84") final XStream xStream
    )
    {
        this.configurationCompanyHandler = configurationCompanyHandler;
        this.xStream = xStream;
    }

    /**
     * Fills the three top-level parts, then serializes, and returns the tree together with the XML
     * encoded as UTF-8. Both fields are final and set only in the constructor, so nothing carries
     * over from one export to the next.
     */
    @NonNull
    public GaebX84ExportResult generateX84(@NonNull final Quotation stage)
    {
        final GAEB gaeb = new GAEB();

        // Construct Award Object
        final Award award = this.award(stage);
        gaeb.setAward(award);

        // Construct Info Object
        final GAEBInfo gaebInfo = this.gaebInfo(stage);
        gaeb.setGaebInfo(gaebInfo);

        // construct project info
        final ProjectInfo projectInfo = this.projectInfo(stage);
        gaeb.setProjectInfo(projectInfo);

        // Serialization runs only after all three parts are set, so the XML holds the whole tree.
        final String xml = this.xStream.toXML(gaeb);

        return GaebX84ExportResult.of(gaeb, xml.getBytes(StandardCharsets.UTF_8));
    }

    @Nonnull
    private ProjectInfo projectInfo(@NonNull final Quotation stage)
    {
        final ProjectInfo projectInfo = new ProjectInfo();

        projectInfo.setName(stage.getX83ProjectName());
        projectInfo.setLabel(stage.getX83ProjectLabel());
        projectInfo.setCurrency(stage.getX83ProjectCurrency());
        projectInfo.setCurrencyLabel(stage.getX83ProjectCurrencyLabel());

        return projectInfo;
    }

    @Nonnull
    private GAEBInfo gaebInfo(@NonNull final Quotation stage)
    {
        final GAEBInfo gaebInfo = new GAEBInfo();

        // Time and date are taken from the clock at export time; truncating to seconds drops the
        // fractional part, so 10:15:30.789 becomes 10:15:30.
        gaebInfo.setTime(LocalTime.now()
                                  .truncatedTo(ChronoUnit.SECONDS));
        gaebInfo.setDate(DateTimeHelper.today());
        // Program name and format version are fixed values and do not depend on the quotation.
        gaebInfo.setProgName("AppQ");
        gaebInfo.setProgSystem("AppQ");
        gaebInfo.setVersion("3.2");
        gaebInfo.setVersionDate("2013-10");

        return gaebInfo;
    }

    @Nonnull
    private Award award(@NonNull final Quotation stage)
    {
        final Award award = new Award();

        // Extract Award-Info
        final AwardInfo awardInfo = this.awardInfo(stage);
        award.setAwardInfo(awardInfo);

        // Static
        award.setDp("84");

        // Build Contractor with Address
        final Contractor contractor = this.contractor(stage);
        award.setContractor(contractor);

        // Build BoQ
        final BoQ boQ = this.boq(stage);
        award.setBoQ(boQ);

        return award;
    }

    @Nonnull
    private Contractor contractor(@NonNull final Quotation stage)
    {
        final Contractor contractor = new Contractor();

        // The contractor comes from the default company configuration, not from the quotation, so
        // every export shows the same contractor address.
        final ConfigurationCompany configurationCompany =
                this.configurationCompanyHandler.getDefaultFailing();

        // A null part is written as empty text, so the word "null" does not appear.
        // trimToEmpty only removes outer spaces, such as the one left when the second part is
        // empty.
        final String companyName = StringUtils.trimToEmpty(
                String.format("%s %s",
                              StringUtils.defaultString(configurationCompany.getCompanyName1()),
                              StringUtils.defaultString(configurationCompany.getCompanyName2())
                ));
        // Same joining rule as the company name: street "Main St" with a null number gives "Main
        // St " before trimming and "Main St" after; both null give "".
        final String street = StringUtils.trimToEmpty(
                String.format("%s %s",
                              StringUtils.defaultString(configurationCompany.getCompanyStreet()),
                              StringUtils.defaultString(configurationCompany.getCompanyStreetNo())
                ));

        final Address address = new Address();
        address.setName1(companyName);
        address.setStreet(street);
        // Zip code and city are passed on unchanged and may be null.
        address.setZipCode(configurationCompany.getCompanyZipCode());
        address.setCity(configurationCompany.getCompanyCity());

        contractor.setAddress(address);

        return contractor;
    }

    @Nonnull
    private BoQ boq(@NonNull final Quotation stage)
    {
        final BoQInfo boQInfo = this.boQInfo(stage);

        final BoQBody rootBody = this.rootBody(stage);

        final BoQ boQ = new BoQ();

        // Config Info
        boQ.setId("ID" + stage.getId());
        boQ.setBoQInfo(boQInfo);
        boQ.setBoQBody(rootBody);

        return boQ;
    }

    @Nonnull
    private BoQInfo boQInfo(@NonNull final Quotation stage)
    {
        final BoQInfo boQInfo = new BoQInfo();

        // Entries are added in output order: grouping levels 1 to 4, then the item level, then the
        // index level. A level for which bkdn finds no values is skipped, so the later entries
        // move up.
        final List<BoQBkdn> groupingLevels = Lists.newArrayList();

        this.bkdn("BoQLevel", stage, true, Quotation::getHeadlineG1,
                  QuotationPosition::getGroupingElementLevel1
        ).ifPresent(groupingLevels::add);

        this.bkdn("BoQLevel", stage, true, Quotation::getHeadlineG2,
                  QuotationPosition::getGroupingElementLevel2
        ).ifPresent(groupingLevels::add);

        this.bkdn("BoQLevel", stage, true, Quotation::getHeadlineG3,
                  QuotationPosition::getGroupingElementLevel3
        ).ifPresent(groupingLevels::add);

        this.bkdn("BoQLevel", stage, true, Quotation::getHeadlineG4,
                  QuotationPosition::getGroupingElementLevel4
        ).ifPresent(groupingLevels::add);

        // At most the first 20 characters of the customer order description are kept; a null
        // description stays null.
        boQInfo.setName(StringUtils.left(stage.getOrderDescriptionCustomer(), 20));

        // The item level has no headline: the empty string becomes null in bkdn through
        // trimToNull, so no label is set. Its width and digit flag come from the position numbers.
        this.bkdn("Item", stage, false, q -> "",
                  QuotationPosition::getPositionNumber
        ).ifPresent(groupingLevels::add);

        // Index breakdown level
        final BoQBkdn indexLevel = new BoQBkdn();
        indexLevel.setType("Index");
        indexLevel.setNum("No");
        indexLevel.setLength(1);
        groupingLevels.add(indexLevel);

        boQInfo.setBkdn(groupingLevels);

        final Totals totals = this.totals(stage);
        boQInfo.setTotals(totals);

        return boQInfo;
    }

    @Nonnull
    private Totals totals(@NonNull final Quotation stage)
    {
        final Totals totals = new Totals();

        // A missing sum counts as zero; each value is rounded half-up to two places, so 1234.565
        // becomes 1234.57. The VAT value is the percentage from the quotation, not an amount.
        final BigDecimal valueAggregated = MoreObjects.firstNonNull(stage.getPriceWithDiscountSum(),
                                                                  BigDecimal.ZERO
        ).setScale(2, RoundingMode.HALF_UP);
        totals.setTotal(valueAggregated);

        final BigDecimal financeVAT = MoreObjects.firstNonNull(stage.getVatPercent(), BigDecimal.ZERO)
                                                 .setScale(2, RoundingMode.HALF_UP);
        totals.setVat(financeVAT);

        final BigDecimal priceAggregated = MoreObjects.firstNonNull(
                stage.getPriceGrossWithDiscountSum(), BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
        totals.setTotalGross(priceAggregated);

        return totals;
    }

    /**
     * Builds one breakdown entry for a grouping column or for the position numbers. Its length is
     * the longest distinct value; Num is "Yes" only when every value consists of ASCII digits.
     * Values "01", "02" and "10" give length 2 and "Yes"; "1" and "A3" give length 2 and "No". The
     * headline becomes the label, or null when blank.
     */
    @Nonnull
    private Optional<BoQBkdn> bkdn(
            @NonNull final String levelType,
            @NonNull final Quotation stage,
            final boolean groupingLevelIndicator,
            @NonNull final Function<Quotation, String> headlineFN,
            @NonNull final Function<QuotationPosition, String> groupFN
    )
    {
        // Get headline value from stage
        final String headLine = StringUtils.trimToNull(headlineFN.apply(stage));
        // A null position set is treated as empty, which leads to the empty result below.
        final Set<QuotationPosition> quotationPositions =
                MoreObjects.firstNonNull(stage.getQuotationPositions(), ImmutableSet.of());

        // Keeps only positions whose column value is not blank; the result decides whether the
        // level is emitted at all.
        final ImmutableSet<QuotationPosition> allGColValues =
                quotationPositions.stream()
                                  .filter(item -> StringUtils.isNotBlank(
                                          groupFN.apply(item)))
                                  .collect(ImmutableSet.toImmutableSet());

        // No position has a value in this column, so no entry is built for the level.
        if (allGColValues.isEmpty()) {
            // No Values, don't emit BoQBKdn value
            return Optional.empty();
        }

        // Calculate to-length from values in G-Column
        final Iterable<String> groupedValues = allGColValues.stream()
                                                            .filter(item -> Iterables.contains(
                                                                    EPositionType.WAGE_AND_VALUE_TYPES,
                                                                    item.getPositionType()))
                                                            .map(groupFN)
                                                            .filter(StringUtils::isNotBlank)
                                                            .collect(ImmutableSet.toImmutableSet());

        final boolean isEmpty = Iterables.isEmpty(groupedValues);
        // Values exist only on positions of other types; these alone do not produce an entry.
        if (isEmpty) {
            return Optional.empty();
        }

        // Reduction starts from true and ANDs each result, so one value with a non-digit character
        // gives false. Blank values were filtered out above, so an empty string cannot count as
        // all digits.
        final boolean allDigit =
                Streams.stream(groupedValues)
                       .map(DIGIT::matchesAllOf)
                       .reduce(true, (l, r) -> l && r);

        // Length is counted in Java chars, so "0012" counts 4.
        final int maxLength =
                Streams.stream(groupedValues)
                       .map(String::length)
                       .max(Integer::compareTo)
                       .orElse(0);

        // Bkdn is not empty, add an entry
        final BoQBkdn bkdn = new BoQBkdn();
        bkdn.setType(levelType);
        bkdn.setLblBoQBkdn(headLine);
        bkdn.setLength(maxLength);
        bkdn.setNum(allDigit ? "Yes" : "No");

        return Optional.of(bkdn);
    }


    /**
     * Builds exactly one category for a group and returns it in a one-element immutable list;
     * callers copy it into their own lists with addAll or newArrayList.
     */
    @Nonnull
    private List<BoQCtgy> category(@NonNull final StagePositionGroup positionGroup)
    {
        final BoQCtgy self = new BoQCtgy();

        final Long id = positionGroup.getId();
        final String key = positionGroup.getKey();
        positionGroup.getLevel();
        positionGroup.getShortText();

        // The id must not be null, because comparing it with 0 unboxes it. Negative ids are
        // written as 0, so -5 gives "ID0".
        final long safeId = id < 0 ? 0 : id;

        final boolean isChildKey = StringUtils.contains(key, '.');

        // Only the last segment of a dotted key is the row number part: "01.02.03" gives "03", and
        // a key without a dot such as "01" is used whole. '#' characters are then removed, so
        // "0#3" gives "03".
        final String rowNumberPartString = isChildKey ? StringUtils.substringAfterLast(key, ".") : key;
        final String rowNumberPartSafe = StringUtils.remove(rowNumberPartString, "#");

        self.setId("ID" + safeId);
        self.setRowNumberPart(rowNumberPartSafe);

        // itemBody calls category again for each child group, so the whole subtree under this
        // group is built here.
        final BoQBody itemBody = this.itemBody(positionGroup);
        // The group total is sumCascade with flag true over each position's aggregated price,
        // rounded half-up to two places.
        final BigDecimal totalValue =
                positionGroup.sumCascade(true, QuotationPosition::getPriceAggregated)
                             .setScale(2, RoundingMode.HALF_UP);

        final Totals totals = new Totals();
        totals.setTotal(totalValue);
        self.setTotals(totals);
        self.setBodies(Lists.newArrayList(itemBody));

        return ImmutableList.<BoQCtgy>builder()
                            .add(self)
                            .build();
    }

    /**
     * Each group returned by QuotationHelper.positionGroups becomes one category, in the order the
     * helper yields them.
     */
    @Nonnull
    private BoQBody rootBody(@NonNull final Quotation stage)
    {
        // Build Positions Hierarchy
        final Iterable<StagePositionGroup> positionGroups =
                QuotationHelper.positionGroups(stage, false, false);

        final List<BoQCtgy> allCategories = Lists.newArrayList();

        for (final StagePositionGroup positionGroup : positionGroups) {
            final List<BoQCtgy> categories = this.category(positionGroup);
            allCategories.addAll(categories);
        }

        final BoQBody boQBody = new BoQBody();
        boQBody.setCategories(allCategories);
        // XStream skips null fields by default, so the root body carries categories and no item
        // list.
        boQBody.setItemlist(null);

        return boQBody;
    }

    /**
     * Wraps the category for a group in a new body without an item list.
     */
    @Nonnull
    private BoQBody childBody(@NonNull final StagePositionGroup positionGroup)
    {
        // Build Child-Body
        final BoQBody boQBody = new BoQBody();

        final List<BoQCtgy> categories = Lists.newArrayList(this.category(positionGroup));

        boQBody.setCategories(categories);

        // Calculate Total
        final BigDecimal valueAggregated =
                positionGroup.sumCascade(true, QuotationPosition::getPriceAggregated);

        final Total total = new Total();
        total.setTotal(valueAggregated);

        boQBody.setItemlist(null);

        return boQBody;
    }

    /**
     * Builds the body of one group. Standard positions and jumbo parents become items; remarks
     * become remarks; every other position type is left out. objects keeps items and remarks in
     * position order, while items holds only the items and decides which list the body gets. Child
     * groups become categories in key order.
     */
    @Nonnull
    private BoQBody itemBody(@NonNull final StagePositionGroup positionGroup)
    {
        // Build Item-Body
        final BoQBody boQBody = new BoQBody();

        // Collect and add all Position
        final List<Item> items = Lists.newArrayList();
        final List<WrappedItem> objects = Lists.newArrayList();
        final List<QuotationPosition> positions = positionGroup.getPositions();

        for (final QuotationPosition quotationPosition : positions) {
            final EPositionType positionType = quotationPosition.getPositionType();
            final EPositionType jumboPositionType = quotationPosition.getJumboPositionType();

            // A jumbo position counts as a parent only when its jumbo type is UNKNOWN; jumbo
            // positions with any other jumbo type are skipped.
            final boolean isJumboParentPosition =
                    EPositionType.JUMBO == positionType &&
                    EPositionType.UNKNOWN == jumboPositionType;

            final boolean isStandardPosition = EPositionType.STANDARD == positionType;

            if (!isStandardPosition && !isJumboParentPosition) {
                // Handle Remark
                if (positionType == EPositionType.REMARK) {
                    final Remark item = remark(quotationPosition);
                    objects.add(item);
                }
                continue;
            }

            final Item item = item(quotationPosition);
            items.add(item);
            objects.add(item);
        }
        // Categories
        final Map<String, StagePositionGroup> children = positionGroup.getChildren();

        // Order Children by entry-key. A TreeSet Contains strings ordered by there ordering
        final Set<String> strings = Sets.newTreeSet(children.keySet());

        final List<BoQCtgy> categories = Lists.newArrayList();

        for (final String string : strings) {
            final StagePositionGroup childPositionGroup = children.get(string);
            final List<BoQCtgy> childCategories = this.category(childPositionGroup);
            categories.addAll(childCategories);
        }

        boQBody.setCategories(categories);

        // Aggregate Total
        final BigDecimal valueAggregated =
                positionGroup.sumCascade(true,
                                         QuotationPosition::getPriceAggregated
                );

        final Total total = new Total();
        total.setTotal(valueAggregated);

        // Build Item-List
        if (!objects.isEmpty() && items.isEmpty()) {
            boQBody.setRemarksOnly(objects);
        }
        else if (!objects.isEmpty()) {
            final List<WrappedItem> itemlist = new ArrayList<>(objects);

            boQBody.setItemlist(itemlist);
        }

        return boQBody;
    }

    /**
     * Builds a GAEB item from a quotation position, including the bidder complement texts if present.
     */
    @Nonnull
    @VisibleForTesting
    static Item item(@NonNull final QuotationPosition quotationPosition)
    {
        final Item item = new Item();
        // The amount is rounded half-up to three places and prices to two; missing values become
        // zero, so an amount of 1.2345 becomes 1.235.
        final BigDecimal orderedAmount =
                MoreObjects.firstNonNull(quotationPosition.getOrderedAmount(), BigDecimal.ZERO)
                           .setScale(3, RoundingMode.HALF_UP);
        final BigDecimal pricePerUnit =
                MoreObjects.firstNonNull(quotationPosition.getPricePerUnit(), BigDecimal.ZERO)
                           .setScale(2, RoundingMode.HALF_UP);
        final BigDecimal priceAggregated =
                MoreObjects.firstNonNull(quotationPosition.getPriceAggregated(), BigDecimal.ZERO)
                           .setScale(2, RoundingMode.HALF_UP);

        // '#' characters are removed from the position number, so "01#2" gives "012"; a null
        // number stays null.
        final String positionNumber = StringUtils.remove(quotationPosition.getPositionNumber(), "#");

        // Formats the id with the "ID" prefix; String.format writes a null id as "IDnull".
        item.setId(String.format("ID%s", quotationPosition.getId()));
        item.setRNoPart(positionNumber);
        item.setAmount(orderedAmount);
        item.setPricePerUnit(pricePerUnit);
        item.setPriceOverall(priceAggregated);

        // Add bidder complement texts if present
        final Boolean hasBidderComplement = quotationPosition.getHasBidderComplement();

        // Descriptions are added only when the flag is true; null or false leaves the item without
        // any description.
        if (Boolean.TRUE == hasBidderComplement) {
            final String bidderComplementText = quotationPosition.getBidderComplement();
            final Iterable<BidderComplement> allBidderComplements =
                    BidderComplementHelper.bidderComplements(bidderComplementText);

            final Description description = new Description();
            final CompleteText completeText = new CompleteText();
            final DetailTxt detailTxt = new DetailTxt();
            final List<TextComplement> textComplements = Lists.newArrayList();

            // Only complements of type BIDDER produce a text complement; each is labeled with its
            // id and gets one body holding the spans of its lines.
            for (final BidderComplement bidderComplement : allBidderComplements) {
                final BidderComplement.EBidderComplementType complementType = bidderComplement.getType();
                final String complementId = bidderComplement.getId();

                if (BidderComplement.EBidderComplementType.BIDDER == complementType) {
                    final ComplBody complBody = new ComplBody();
                    final List<Span> spans = bidderSpans(bidderComplement);
                    complBody.setSpans(spans);

                    final TextComplement textComplement = new TextComplement();
                    textComplement.setKind("Bidder");
                    textComplement.setMarkLabel(complementId);
                    textComplement.setBodies(List.of(complBody));
                    textComplements.add(textComplement);
                }
            }
            // If no complement is of type BIDDER, the description is still added with an empty
            // complement list.
            detailTxt.setTextComplements(textComplements);
            completeText.setDetailTxts(Lists.newArrayList(detailTxt));
            description.setCompleteTexts(Lists.newArrayList(completeText));
            item.setDescriptions(Lists.newArrayList(description));
        }

        return item;
    }

    /**
     * A remark carries only its id, in the same "ID" format as items; its text and number are not
     * written.
     */
    @Nonnull
    private static Remark remark(@NonNull final QuotationPosition quotationPosition)
    {
        final Remark remark = new Remark();

        quotationPosition.getPositionNumber();

        remark.setId(String.format("ID%s", quotationPosition.getId()));

        return remark;
    }

    @Nonnull
    static String clean(@NonNull final String input)
    {
        return StringUtils.trimToEmpty(CLEAN_MATCHER.removeFrom(input));
    }

    /**
     * Turns a complement text into one span per line with a fixed Arial 10pt style. The text is
     * cleaned first, then split on '\n' with empty lines dropped, and each line is wrapped as "
     * 'line' ". "a\n\nb" gives two spans, " 'a' " and " 'b' "; a line of only spaces is not empty
     * and is kept.
     */
    @VisibleForTesting
    static List<Span> bidderSpans(@NonNull final BidderComplement bidderComplement)
    {
        final List<Span> spans = Lists.newArrayList();

        final String bidderComplementText = clean(bidderComplement.getComplement());

        // Each line has own span := line = level
        final List<String> strings = NEW_LINE_SPLITTER.splitToList(bidderComplementText);

        strings.forEach(item -> {
            final Span span = new Span();
            span.setContent(" '" + item + "' ");
            span.setStyle("font-family:'Arial';font-size:10pt;");
            spans.add(span);
        });

        return spans;
    }

    /**
     * Copies the award currency and its label from the quotation's X83 fields without checking
     * them.
     */
    @Nonnull
    private AwardInfo awardInfo(final Quotation stage)
    {
        final AwardInfo awardInfo = new AwardInfo();

        awardInfo.setCurrency(stage.getX83BoqAwardCurrency());
        awardInfo.setCurrencyLabel(stage.getX83BoqAwardCurrencyLabel());

        return awardInfo;
    }
}
