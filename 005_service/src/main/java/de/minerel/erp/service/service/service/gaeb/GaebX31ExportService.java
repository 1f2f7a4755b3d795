/*
 * Builds a GAEB XML quantity-determination document for a measurement and serializes it with the
 * injected XStream into UTF-8 bytes. generateD11 combines header metadata with a
 * QuantityDetermination whose bill of quantities has a breakdown list (named grouping levels, then
 * item and index levels) and a body built recursively from the measurement's position groups. Each
 * item carries a single takeoff row made by GaebD11Helper.dataRow without position columns. Two
 * counters, created fresh per export, are passed down the recursion, so category ids and row
 * indexes run on across the whole tree in depth-first order.
 */
package de.minerel.erp.service.service.service.gaeb;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.XStream;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.model.external.gaeb.x31.BoQ;
import de.minerel.erp.service.model.external.gaeb.x31.BoQBkdn;
import de.minerel.erp.service.model.external.gaeb.x31.BoQBody;
import de.minerel.erp.service.model.external.gaeb.x31.BoQCtgy;
import de.minerel.erp.service.model.external.gaeb.x31.Creator;
import de.minerel.erp.service.model.external.gaeb.x31.GAEB;
import de.minerel.erp.service.model.external.gaeb.x31.GAEBInfo;
import de.minerel.erp.service.model.external.gaeb.x31.Item;
import de.minerel.erp.service.model.external.gaeb.x31.Itemlist;
import de.minerel.erp.service.model.external.gaeb.x31.Profiler;
import de.minerel.erp.service.model.external.gaeb.x31.ProjectInfo;
import de.minerel.erp.service.model.external.gaeb.x31.QuantityDetermination;
import de.minerel.erp.service.model.external.gaeb.x31.QuantityDeterminationInfo;
import de.minerel.erp.service.model.external.gaeb.x31.QuantityDeterminationItem;
import de.minerel.erp.service.model.external.gaeb.x31.QuantityTakeoff;
import de.minerel.erp.service.model.internal.gaeb.GaebX31ExportResult;
import de.minerel.erp.service.model.internal.measurement.MeasurementPositionGroup;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class GaebX31ExportService {

    private static final Logger               log                     = LogManager.getLogger(GaebX31ExportService.class);

    /**
     * False blanks columns 1–11 in each takeoff row; grouping and position are expressed by the
     * category and item structure instead. The same flag is also passed to
     * MeasurementHelper.positionGroups.
     */
    public static final boolean               RENDER_POS_NUMBER_DEFAULT = false;

    private final XStream xStream;

    /**
     * The qualifier selects the XStream bean named xStreamX31, and the shape of the produced XML
     * depends on how that bean is configured.
     */
    @Autowired
    public GaebX31ExportService(@Qualifier("xStreamX31") final XStream xStream) {
        this.xStream = xStream;
    }

    public @NonNull
    GaebX31ExportResult generateD11(@NonNull final Measurement measurement) {
        final GAEB gaeb = new GAEB();

        final GAEBInfo gaebInfo = gaebInfo();
        gaeb.setGaebInfo(gaebInfo);

        final QuantityDetermination quantityDetermination = quantityDetermination(measurement);
        gaeb.setQuantityDetermination(quantityDetermination);

        final String xml = xStream.toXML(gaeb);
        // The result keeps both the object graph and its serialized UTF-8 bytes.
        return GaebX31ExportResult.of(gaeb, xml.getBytes(StandardCharsets.UTF_8));
    }

    private QuantityDetermination quantityDetermination(@NonNull final Measurement measurement) {
        final QuantityDetermination quantityDetermination = new QuantityDetermination();

        quantityDetermination.setDp("31");

        final ProjectInfo projectInfo = projectInfo(measurement);
        quantityDetermination.setProjectInfo(projectInfo);

        final QuantityDeterminationInfo quantityDeterminationInfo = quantityDeterminationInfo(measurement);
        quantityDetermination.setQuantityDeterminationInfo(quantityDeterminationInfo);

        final BoQ boq = boq(measurement);
        quantityDetermination.setBoQ(boq);

        return quantityDetermination;
    }

    private BoQ boq(@NonNull final Measurement measurement) {
        // Body and breakdown are built independently; the counters live only inside rootBody.
        final BoQBody       boQBody    = rootBody(measurement);
        final List<BoQBkdn> boQBkdns   = boQInfo(measurement);

        final BoQ boQ = new BoQ();
        boQ.setBkdn(boQBkdns);
        boQ.setBoQBody(boQBody);

        return boQ;
    }

    private @Nonnull BoQBody rootBody(@NonNull final Measurement measurement) {
        // This is passed to lombok @NonNull parameters, so a null sheet number fails with
        // NullPointerException as soon as any group is processed.
        final Long sheetNumberValue = measurement.getSheetNumberValue();

        final AtomicInteger categoryIndex = new AtomicInteger(0);
        final AtomicInteger rowIndex = new AtomicInteger(0);

        final Iterable<MeasurementPositionGroup>    positionGroups      = MeasurementHelper.positionGroups(measurement, RENDER_POS_NUMBER_DEFAULT);

        final List<BoQCtgy> allCategories = Lists.newArrayList();

        for (final MeasurementPositionGroup positionGroup : positionGroups) {
            // category always returns a single-element list, so each top-level group adds exactly
            // one category.
            final List<BoQCtgy> categories = category(positionGroup, sheetNumberValue, categoryIndex, rowIndex);
            allCategories.addAll(categories);
        }

        final BoQBody boQBody = new BoQBody();
        boQBody.setCategories(allCategories);

        return boQBody;
    }

    private @Nonnull List<BoQCtgy> category(@NonNull final MeasurementPositionGroup positionGroup,
                                          @NonNull final Long sheetNo, @NonNull final AtomicInteger categoryIndex,
                                          @NonNull final AtomicInteger rowIndex) {

        final BoQCtgy self = new BoQCtgy();
        // The id is taken before recursing into items and children, so parents get lower ids than
        // their descendants: root "1" gets 0, its child gets 1, and the next root gets 2.
        self.setId(Integer.toString(categoryIndex.getAndIncrement()));

        final String key = positionGroup.getKey();

        final boolean isChildKey = StringUtils.contains(key, '.');

        // Only the last dotted segment is kept, so key "01.03" gives "03" and "01" stays "01"; a
        // null key is treated as having no dot.
        final String rowNumberPartString = isChildKey ? StringUtils.substringAfterLast(key, ".") : key;

        self.setRowNumberPart(rowNumberPartString);

        // Items of this group consume row indexes before its children do, so a group's own rows
        // come before its subgroups' rows.
        final BoQBody itemBody = itemBody(positionGroup, sheetNo, categoryIndex, rowIndex);

        self.setBodies(Lists.newArrayList(itemBody));

        return ImmutableList.<BoQCtgy>builder()
                            .add(self)
                            .build();
    }

    private @Nonnull
    BoQBody itemBody(
            @NonNull final MeasurementPositionGroup positionGroup,
            @NonNull final Long sheetNo,
            @NonNull final AtomicInteger categoryIndex,
            @NonNull final AtomicInteger rowIndex) {

        final BoQBody boQBody = new BoQBody();

        final List<Item> items = Lists.newArrayList();
        final List<MeasurementPosition> measurementPositions = positionGroup.getPositions();

        for (final MeasurementPosition measurementPosition : measurementPositions) {
            final Item item = item(measurementPosition, RENDER_POS_NUMBER_DEFAULT, sheetNo, rowIndex);
            items.add(item);
        }

        final Map<String, MeasurementPositionGroup> children = positionGroup.getChildren();

        // A TreeSet orders child keys as strings ("10" before "9"), which makes the output
        // independent of the map's iteration order.
        final Set<String> strings = Sets.newTreeSet(children.keySet());

        final List<BoQCtgy> categories = Lists.newArrayList();

        for (final String string : strings) {
            final MeasurementPositionGroup childPositionGroup = children.get(string);

            final List<BoQCtgy> childCategories = category(childPositionGroup, sheetNo, categoryIndex, rowIndex);
            categories.addAll(childCategories);
        }

        // Categories are set even when empty, while the item list is attached only when there is
        // at least one item.
        boQBody.setCategories(categories);

        final Itemlist itemlist = new Itemlist();

        if (!items.isEmpty()) {
            itemlist.setItems(items);
            boQBody.setItemlist(itemlist);
        }

        return boQBody;
    }

    private static @Nonnull
    Item item(@NonNull final MeasurementPosition measurementPosition, final boolean renderPosNr, @NonNull final Long sheetNo,
                     @NonNull final AtomicInteger rowIndex) {

        final Item item = new Item();

        item.setId(Long.toString(measurementPosition.getId()));
        item.setRNoPart(measurementPosition.getQuotationPositionNumber());

        // The row index is shared by the whole document; past 259 items GaebD11Helper.rowIndex
        // throws.
        final String row = GaebD11Helper.dataRow(measurementPosition, renderPosNr, sheetNo, rowIndex.getAndIncrement());

        // Each item gets its own QuantityDetermination wrapping one takeoff row.
        final QuantityDetermination quantityDetermination = new QuantityDetermination();

        final QuantityDeterminationItem quantityDeterminationItem = new QuantityDeterminationItem();
        final QuantityTakeoff quantityTakeoff = new QuantityTakeoff();
        quantityTakeoff.setRow(row);

        quantityDeterminationItem.setQuantityTakeoff(quantityTakeoff);

        quantityDetermination.setQuantityDeterminationItem(quantityDeterminationItem);

        item.setQuantityDetermination(quantityDetermination);

        return item;
    }

    private @Nonnull List<BoQBkdn> boQInfo(@NonNull final Measurement measurement) {
        final List<BoQBkdn> groupingLevels = Lists.newArrayList();

        // The quotation must be present; a null quotation throws NullPointerException at the first
        // headline read.
        final Quotation stage = measurement.getQuotation();

        // defaultIfEmpty replaces only null or empty headlines, so a level is dropped by bkdn only
        // when its headline is whitespace-only.
        final String headlineG1_defaultG1 = StringUtils.defaultIfEmpty(stage.getHeadlineG1(), "G1");
        bkdn(headlineG1_defaultG1).ifPresent(groupingLevels::add);

        final String headlineG2_defaultG2 = StringUtils.defaultIfEmpty(stage.getHeadlineG2(), "G2");
        bkdn(headlineG2_defaultG2).ifPresent(groupingLevels::add);

        final String headlineG3_defaultG3 = StringUtils.defaultIfEmpty(stage.getHeadlineG3(), "G3");
        bkdn(headlineG3_defaultG3).ifPresent(groupingLevels::add);

        final String headlineG4_defaultG4 = StringUtils.defaultIfEmpty(stage.getHeadlineG4(), "G4");
        bkdn(headlineG4_defaultG4).ifPresent(groupingLevels::add);

        // The item and index levels are always appended after the grouping levels, so the list has
        // between two and six entries.
        final BoQBkdn posLevel = new BoQBkdn();
        posLevel.setType("Item");
        posLevel.setLblBoQBkdn("Pos-Nr.");
        posLevel.setNum("No");
        posLevel.setLength(20);
        posLevel.setAlignment("right");
        groupingLevels.add(posLevel);

        final BoQBkdn indexLevel = new BoQBkdn();
        indexLevel.setType("Index");
        indexLevel.setLblBoQBkdn(null);
        indexLevel.setNum("Yes");
        indexLevel.setLength(10);
        indexLevel.setAlignment("right");
        groupingLevels.add(indexLevel);

        return groupingLevels;
    }

    private @Nonnull Optional<BoQBkdn> bkdn(@NonNull final String headline) {
        if (StringUtils.isNotBlank(headline)) {
            final BoQBkdn bkdn = new BoQBkdn();
            bkdn.setType("BoQLevel");
            bkdn.setLblBoQBkdn(headline);
            bkdn.setLength(9);
            bkdn.setNum("no");
            bkdn.setAlignment("right");
            return Optional.of(bkdn);
        }
        return Optional.empty();
    }

    private QuantityDeterminationInfo quantityDeterminationInfo(final Measurement measurement) {
        final QuantityDeterminationInfo quantityDeterminationInfo = new QuantityDeterminationInfo();

        // This method description corresponds to the price list and year written into the D11
        // header row.
        quantityDeterminationInfo.setMethodDescription("REB23003-2009");
        quantityDeterminationInfo.setProjectDescription(measurement.getConstructionSite());

        final Creator creator = creator(measurement);
        quantityDeterminationInfo.setCreator(creator);

        final Profiler profiler = profiler(measurement);
        quantityDeterminationInfo.setProfiler(profiler);

        return quantityDeterminationInfo;
    }

    private @Nonnull Creator creator(@NonNull final Measurement measurement) {
        final Creator item = new Creator();

        // Creator and profiler are filled with empty strings rather than left null, and the
        // measurement argument is not read.
        item.setName1("");
        item.setStreet("");
        item.setZipCode("");
        item.setCity("");

        return item;
    }

    private @Nonnull Profiler profiler(@NonNull final Measurement measurement) {
        final Profiler item = new Profiler();

        item.setName1("");
        item.setStreet("");
        item.setZipCode("");
        item.setCity("");

        return item;
    }

    private @Nonnull ProjectInfo projectInfo(@NonNull final Measurement measurement) {
        final ProjectInfo projectInfo = new ProjectInfo();

        return projectInfo;
    }

    private @Nonnull GAEBInfo gaebInfo() {
        final GAEBInfo gaebInfo = new GAEBInfo();

        // Time is cut to whole seconds, and the date comes separately from DateTimeHelper.today().
        gaebInfo.setTime(LocalTime.now().truncatedTo(ChronoUnit.SECONDS));
        gaebInfo.setDate(DateTimeHelper.today());
        gaebInfo.setProgName("AppQ");
        gaebInfo.setProgSystem("AppQ");
        gaebInfo.setVersion("3.2");
        gaebInfo.setVersionDate("2013-10");

        return gaebInfo;
    }
}
