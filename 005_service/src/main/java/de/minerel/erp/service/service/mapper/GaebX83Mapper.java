/*
 * Turns a parsed GAEB X83 bill of quantities into a flat, ordered list of GaebPosition rows, and
 * turns an award's additional texts into (outline, detail) string pairs. positions walks a BoQBody
 * recursively and carries down a path of (label, index) pairs, one per enclosing category, which
 * becomes each row's L1 to L5 levels. Items and remarks go through handlePositions and
 * handleRemarks, which both rely on shortText for the outline text and on bidderText for the long
 * text. bidderText flattens detail text, sending text complements through extractBidderComplement
 * and lists through createListItem. The two plainText overloads reduce paragraphs to trimmed,
 * newline-joined lines; no mutable state is shared, and every result is built fresh per call.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.helper.BidderComplementHelper;
import de.minerel.erp.service.helper.GaebHelper;
import de.minerel.erp.service.model.external.gaeb.generic.ComplBody;
import de.minerel.erp.service.model.external.gaeb.generic.ComplCaption;
import de.minerel.erp.service.model.external.gaeb.generic.ComplTail;
import de.minerel.erp.service.model.external.gaeb.generic.ListOrdered;
import de.minerel.erp.service.model.external.gaeb.generic.ListUnordered;
import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;
import de.minerel.erp.service.model.external.gaeb.generic.Span;
import de.minerel.erp.service.model.external.gaeb.generic.Text;
import de.minerel.erp.service.model.external.gaeb.generic.TextComplement;
import de.minerel.erp.service.model.external.gaeb.x83.AddText;
import de.minerel.erp.service.model.external.gaeb.x83.Award;
import de.minerel.erp.service.model.external.gaeb.x83.BoQBody;
import de.minerel.erp.service.model.external.gaeb.x83.BoQCtgy;
import de.minerel.erp.service.model.external.gaeb.x83.CompleteText;
import de.minerel.erp.service.model.external.gaeb.x83.Description;
import de.minerel.erp.service.model.external.gaeb.x83.DetailAddText;
import de.minerel.erp.service.model.external.gaeb.x83.DetailTxt;
import de.minerel.erp.service.model.external.gaeb.x83.Item;
import de.minerel.erp.service.model.external.gaeb.x83.LblTx;
import de.minerel.erp.service.model.external.gaeb.x83.ListItem;
import de.minerel.erp.service.model.external.gaeb.x83.OutlTxt;
import de.minerel.erp.service.model.external.gaeb.x83.OutlineAddText;
import de.minerel.erp.service.model.external.gaeb.x83.OutlineText;
import de.minerel.erp.service.model.external.gaeb.x83.Remark;
import de.minerel.erp.service.model.external.gaeb.x83.STLBBau;
import de.minerel.erp.service.model.external.gaeb.x83.STLBBauCtlg;
import de.minerel.erp.service.model.external.gaeb.x83.TextOutlTxt;
import de.minerel.erp.service.model.external.gaeb.x83.WrappedItem;
import de.minerel.erp.service.model.internal.gaeb.EGaebPositionType;
import de.minerel.erp.service.model.internal.gaeb.GaebPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Service;

/**
 * Stateless Spring service whose Lombok-generated log field is used only to warn about
 * unrecognised objects inside detail text.
 */
@Log4j2
@Service
public class GaebX83Mapper {

    /**
     * Newline joiner used by descriptions; the other methods build an equivalent newline joiner
     * inline, so all multi-line results use the same separator.
     */
    public static final com.google.common.base.Joiner JOINER = com.google.common.base.Joiner.on("\n");

    /**
     * Emits rows depth-first: first every remark and item directly in this body, then for each
     * category a header row followed by the rows of its nested bodies. Within one body, direct
     * items therefore always precede categories, whatever their order in the source.
     * categoriesIndexes is the path of enclosing categories, where the left of each pair is the
     * label and the right is the row-number part. The top-level call would normally pass an empty
     * list.
     */
    @Nonnull
    public List<GaebPosition> positions(@NonNull final BoQBody boQBody,
                                        @NonNull final List<Pair<String, String>> categoriesIndexes) {

        final ImmutableList.Builder<GaebPosition> gaebPositionsBuilder = ImmutableList.builder();
        // Null collections from the parsed model become empty lists, so a body with no categories
        // or items yields an empty result instead of failing.
        final List<BoQCtgy> categories = MoreObjects.firstNonNull(boQBody.getCategories(), ImmutableList.of());
        final Iterable<WrappedItem> remarksOnly = MoreObjects.firstNonNull(boQBody.getRemarksOnly(), ImmutableList.of());
        final Iterable<WrappedItem> wrappedItems = MoreObjects.firstNonNull(boQBody.getWrappedItems(), ImmutableList.of());
        // Remarks-only entries are concatenated ahead of the regular wrapped items, so remark rows
        // come before item rows from the same body.
        final Iterable<WrappedItem> allWrappedItems = Iterables.concat(remarksOnly, wrappedItems);

        //-----------------------------------------------------------------------------------------------
        // Handle Wrapped Items directly based on their WrappedItem Type
        //-----------------------------------------------------------------------------------------------
        for (final WrappedItem wrappedItem : allWrappedItems) {
            // Each entry is wrapped in a one-element list to reuse the list-based handlers, and an
            // entry that is neither Remark nor Item produces no row.
            if (wrappedItem instanceof Remark) {
                final Remark remark = (Remark) wrappedItem;
                final Iterable<GaebPosition> gaebPositions = handleRemarks(categoriesIndexes, ImmutableList.of(remark));
                gaebPositionsBuilder.addAll(gaebPositions);
            } else if (wrappedItem instanceof Item) {
                final Item item = (Item) wrappedItem;
                final Iterable<GaebPosition> gaebPositions = handlePositions(categoriesIndexes, ImmutableList.of(item));
                gaebPositionsBuilder.addAll(gaebPositions);
            }
        }

        //-----------------------------------------------------------------------------------------------
        // Handle BoQCtgy Categories Entries directly their BoQCtgy Type
        //-----------------------------------------------------------------------------------------------
        for (final BoQCtgy category : categories) {
            // The label comes from the category's LblTx. A category without one fails Lombok's
            // @NonNull check in plainText with a NullPointerException.
            final String categoryIndex = category.getRowNumberPart();
            final String categoryLabel = plainText(category.getLblTx());
            // A new path is built for each category, so the caller's path stays unchanged for
            // sibling categories. For example, path [("Walls","01")] plus category
            // ("Plaster","02") gives [("Walls","01"),("Plaster","02")].
            final List<Pair<String, String>> localCategoriesIndexes = ImmutableList.<Pair<String, String>>builder()
                    .addAll(categoriesIndexes)
                    .add(Pair.of(categoryLabel, categoryIndex))
                    .build();

            //--> make a position out of it
            final GaebPosition gaebPosition = new GaebPosition();
            // Maps path entries to levels by position: entry 1 goes to L1 and so on up to L5. Any
            // entries beyond the fifth are dropped, and levels past the path length are left
            // unset, so a two-entry path sets only L1 and L2.
            int i = 0;
            for (final Pair<String, String> localCategoriesIndex : localCategoriesIndexes) {
                if (1 == ++i) {
                    gaebPosition.setL1(localCategoriesIndex);
                } else if (2 == i) {
                    gaebPosition.setL2(localCategoriesIndex);
                } else if (3 == i) {
                    gaebPosition.setL3(localCategoriesIndex);
                } else if (4 == i) {
                    gaebPosition.setL4(localCategoriesIndex);
                } else if (5 == i) {
                    gaebPosition.setL5(localCategoriesIndex);
                }
            }

            // The header row is marked as a structure level, carries the category label as its
            // short text and has an empty long text. It gets no id, rno, prices or position type.
            gaebPosition.setStructureLvl(true);
            gaebPosition.setAlternativePositionType(EAlternativePositionType.NO);
            gaebPosition.setShortText(categoryLabel);
            gaebPosition.setLongText("");

            gaebPositionsBuilder.add(gaebPosition);

            //--> Sub categories
            final List<BoQBody> bodies = MoreObjects.firstNonNull(category.getBodies(), ImmutableList.of());

            // Recursion passes the extended path, so rows inside this category get the category as
            // their deepest level, and their rows land directly after the header.
            for (final BoQBody body : bodies) {
                final List<GaebPosition> childPositions = positions(body, localCategoriesIndexes);
                gaebPositionsBuilder.addAll(childPositions);
            }
        }

        return gaebPositionsBuilder.build();
    }

    /**
     * Builds one ITEM row per item. The row's levels come from the enclosing category path only,
     * and the item's own row number goes into rno. Quantities, prices and unit are copied
     * unchanged, including nulls.
     */
    @Nonnull
    private static Iterable<GaebPosition> handlePositions(@NonNull final List<Pair<String, String>> categoriesIndexes,
                                                          @NonNull final List<Item> items) {
        final ImmutableList.Builder<GaebPosition> gaebPositionsBuilder = ImmutableList.builder();

        for (final Item item : items) {
            final String id = item.getId();
            final String rnoPart = item.getRNoPart();
            final BigDecimal amount = item.getAmount();
            final String provisionalStr = item.getProvisional();
            final String unit = item.getUnit();
            // As in handleRemarks, a null descriptions list is replaced by an empty one here, since
            // shortText and bidderText declare their parameter @NonNull.
            final List<Description> descriptions = MoreObjects.firstNonNull(item.getDescriptions(), ImmutableList.of());
            final BigDecimal pricePerUnit = item.getPricePerUnit();
            final BigDecimal priceOverall = item.getPriceOverall();

            // The short text is taken from the outline text, while the long text and bidder
            // complement both come from a separate walk of the detail text in bidderText.
            final String shortText = shortText(descriptions);

            // The provisional marker string is turned into an alternative-position type by
            // GaebHelper.
            EAlternativePositionType alternativePositionType = GaebHelper.alternatePositionType(provisionalStr);

            // The triple reads left to right as: whether any bidder complement was seen, the long
            // text, and the newline-joined complement text.
            final Triple<Boolean, String, String> bidderText = bidderText(descriptions);
            final boolean hasBidderComplement = bidderText.getLeft();
            final String longText = bidderText.getMiddle();
            final String bidderComplement = bidderText.getRight();


            //--> make a position out of it
            final GaebPosition gaebPosition = new GaebPosition();
            // Same positional level mapping as for category headers; only the first five path
            // entries are used.
            int i = 0;
            for (final Pair<String, String> categoriesIndex : categoriesIndexes) {
                if (1 == ++i) {
                    gaebPosition.setL1(categoriesIndex);
                } else if (2 == i) {
                    gaebPosition.setL2(categoriesIndex);
                } else if (3 == i) {
                    gaebPosition.setL3(categoriesIndex);
                } else if (4 == i) {
                    gaebPosition.setL4(categoriesIndex);
                } else if (5 == i) {
                    gaebPosition.setL5(categoriesIndex);
                }
            }

            // Non-structure row typed ITEM; handleRemarks fills the same fields but sets REMARK,
            // and that type is the only difference between the two.
            gaebPosition.setStructureLvl(false);
            gaebPosition.setPositionType(EGaebPositionType.ITEM);
            gaebPosition.setId(id);
            gaebPosition.setRno(rnoPart);
            gaebPosition.setAlternativePositionType(alternativePositionType);
            gaebPosition.setAmount(amount);
            gaebPosition.setPricePerUnit(pricePerUnit);
            gaebPosition.setPriceOverall(priceOverall);
            gaebPosition.setUnit(unit);
            gaebPosition.setShortText(shortText);
            gaebPosition.setLongText(longText);
            gaebPosition.setHasBidderComplement(hasBidderComplement);
            gaebPosition.setBidderComplement(bidderComplement);

            gaebPositionsBuilder.add(gaebPosition);
        }

        return gaebPositionsBuilder.build();
    }

    /**
     * Builds one REMARK row per remark, following exactly the same steps and field mapping as
     * handlePositions.
     */
    @Nonnull
    private static Iterable<GaebPosition> handleRemarks(@NonNull final List<Pair<String, String>> categoriesIndexes,
                                                        @NonNull final List<Remark> remarks) {
        final ImmutableList.Builder<GaebPosition> gaebPositionsBuilder = ImmutableList.builder();

        for (final Remark remark : remarks) {
            final String id = remark.getId();
            final String rnoPart = remark.getRNoPart();
            final BigDecimal amount = remark.getAmount();
            final String provisionalStr = remark.getProvisional();
            final String unit = remark.getUnit();
            final List<Description> descriptions = MoreObjects.firstNonNull(remark.getDescriptions(), ImmutableList.of());
            final BigDecimal pricePerUnit = remark.getPricePerUnit();
            final BigDecimal priceOverall = remark.getPriceOverall();

            final String shortText = shortText(descriptions);

            EAlternativePositionType alternativePositionType = GaebHelper.alternatePositionType(provisionalStr);

            // Remarks get the same long-text and bidder-complement extraction as items, so a
            // remark can carry a bidder complement too.
            final Triple<Boolean, String, String> bidderText = bidderText(descriptions);
            final boolean hasBidderComplement = bidderText.getLeft();
            final String longText = bidderText.getMiddle();
            final String bidderComplement = bidderText.getRight();

            //--> make a position out of it
            final GaebPosition gaebPosition = new GaebPosition();
            int i = 0;
            for (final Pair<String, String> categoriesIndex : categoriesIndexes) {
                if (1 == ++i) {
                    gaebPosition.setL1(categoriesIndex);
                } else if (2 == i) {
                    gaebPosition.setL2(categoriesIndex);
                } else if (3 == i) {
                    gaebPosition.setL3(categoriesIndex);
                } else if (4 == i) {
                    gaebPosition.setL4(categoriesIndex);
                } else if (5 == i) {
                    gaebPosition.setL5(categoriesIndex);
                }
            }

            gaebPosition.setStructureLvl(false);
            gaebPosition.setPositionType(EGaebPositionType.REMARK);
            gaebPosition.setId(id);
            gaebPosition.setRno(rnoPart);
            gaebPosition.setAlternativePositionType(alternativePositionType);
            gaebPosition.setAmount(amount);
            gaebPosition.setPricePerUnit(pricePerUnit);
            gaebPosition.setPriceOverall(priceOverall);
            gaebPosition.setUnit(unit);
            gaebPosition.setShortText(shortText);
            gaebPosition.setLongText(longText);
            gaebPosition.setHasBidderComplement(hasBidderComplement);
            gaebPosition.setBidderComplement(bidderComplement);


            gaebPositionsBuilder.add(gaebPosition);
        }

        return gaebPositionsBuilder.build();
    }

    /**
     * Walks every description in order and collects two line lists: plain long-text lines and
     * bidder-complement lines. Within each description, STLB catalog lines come first, then
     * complete-text content. Each list is finally joined with newlines.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    private static Triple<Boolean, String, String> bidderText(@NonNull final List<Description> descriptions) {

        // The flag becomes true if any complete text has complTSB "yes" (case-insensitive,
        // trimmed) or if any text complement is found anywhere in the walk.
        boolean hasBidderComplement = false;

        final List<String> bidderComplement = Lists.newArrayList();
        final List<String> plainTexts = Lists.newArrayList();

        for (final Description description : descriptions) {
            //--> Check STLBBau Elements first
            final STLBBau stlbBau = description.getStlbBau();
            // Each STLB catalog entry adds one line "catalogName MM/yyyy wctg". For example, name
            // "X", versDate "2020-05" and wctg "012" give "X 05/2020 012"; an empty part still
            // keeps its separating space.
            if (null != stlbBau) {
                final List<STLBBauCtlg> stlbBauCtlgList = MoreObjects.firstNonNull(stlbBau.getStlbBauCtlgList(), ImmutableList.of());
                for (final STLBBauCtlg stlbBauCtlg : stlbBauCtlgList) {
                    final String catalogName = StringUtils.trimToEmpty(stlbBauCtlg.getCatalogName());
                    // YearMonth.parse expects ISO "yyyy-MM", so an absent or differently formatted
                    // versDate throws DateTimeParseException and stops the whole mapping call.
                    final String versDate = YearMonth.parse(StringUtils.trimToEmpty(stlbBauCtlg.getVersDate())).format(DateTimeFormatter.ofPattern("MM/yyyy"));
                    final String wctg = StringUtils.trimToEmpty(stlbBauCtlg.getWctg());
                    final String group = StringUtils.trimToEmpty(stlbBauCtlg.getGroup());
                    final String stlbBauTxt = StringUtils.joinWith(" ", catalogName, versDate, wctg);
                    plainTexts.add(stlbBauTxt);
                }
            }

            //--> Check CompleteText Elements then
            final List<CompleteText> completeTexts = MoreObjects.firstNonNull(description.getCompleteTexts(), ImmutableList.of());
            for (final CompleteText completeText : completeTexts) {
                final String complTSB = MoreObjects.firstNonNull(completeText.getComplTSB(), "");
                // The |= makes the flag sticky: a later "no" or missing complTSB cannot clear a
                // "yes" seen earlier.
                hasBidderComplement |= StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(complTSB), "yes");

                final List<DetailTxt> detailTxts = MoreObjects.firstNonNull(completeText.getDetailTxts(), ImmutableList.of());

                for (final DetailTxt detailTxt : detailTxts) {
                    final List<Object> objects = MoreObjects.firstNonNull(detailTxt.getObjects(), ImmutableList.of());

                    // Detail objects can be Text or a bare TextComplement; any other type is
                    // logged and skipped rather than failing.
                    for (final Object object : objects) {
                        if (object instanceof Text) {

                            //--> Text Object
                            final Text text = ((Text) object);
                            // Parts of a Text are paragraphs, ordered or unordered lists, or text
                            // complements, and each adds its lines in document order.
                            final List<Object> parts = text.getObjects();

                            for (final Object part : parts) {
                                if (part instanceof Paragraph) {
                                    final Paragraph paragraph = (Paragraph) part;

                                    final List<Object> pObjects = MoreObjects.firstNonNull(paragraph.getObjects(), ImmutableList.of());

                                    //--> Add all plain texts...
                                    for (final Object pObject : pObjects) {
                                        // Paragraph strings are trimmed but not filtered, so a
                                        // whitespace-only string adds an empty line to the long
                                        // text.
                                        if (pObject instanceof String) {
                                            final String s = StringUtils.trimToEmpty((String) pObject);
                                            plainTexts.add(s);
                                        } else if (pObject instanceof TextComplement) {
                                            final TextComplement textComplement = (TextComplement) pObject;
                                            // The placeholder goes into the long text at this
                                            // position, and the complement's own lines go to the
                                            // complement list.
                                            final Pair<Iterable<String>, Iterable<String>> extractBidderComplement = extractBidderComplement(textComplement);
                                            extractBidderComplement.getLeft().forEach(plainTexts::add);
                                            extractBidderComplement.getRight().forEach(bidderComplement::add);
                                            hasBidderComplement = true;
                                        } else {
                                            //TODO Unknown Kind?
                                            throw new NotImplementedException("TODO");
                                        }
                                    }
                                } else if (part instanceof ListUnordered) {
                                    final ListUnordered unorderedList = ((ListUnordered) part);
                                    final List<ListItem> listItems = MoreObjects.firstNonNull(unorderedList.getListItems(), ImmutableList.of());
                                    // Every non-blank line of an unordered list gets a constant "-
                                    // " prefix.
                                    GaebX83Mapper.createListItem(listItems, () -> "- ").forEach(plainTexts::add);
                                } else if (part instanceof ListOrdered) {
                                    final ListOrdered orderedList = ((ListOrdered) part);
                                    final List<ListItem> listItems = MoreObjects.firstNonNull(orderedList.getListItems(), ImmutableList.of());
                                    // A fresh counter per list restarts numbering at 1. Because
                                    // createListItem takes a number for each emitted line, an item
                                    // with both span and paragraph text uses two numbers, e.g. "1.
                                    // a" and "2. b".
                                    final AtomicInteger atomicInteger = new AtomicInteger(1);
                                    GaebX83Mapper.createListItem(listItems, () -> atomicInteger.getAndIncrement() + ". ").forEach(plainTexts::add);
                                } else if (part instanceof TextComplement) {
                                    final TextComplement textComplement = (TextComplement) part;
                                    final Pair<Iterable<String>, Iterable<String>> extractBidderComplement = extractBidderComplement(textComplement);
                                    extractBidderComplement.getLeft().forEach(plainTexts::add);
                                    extractBidderComplement.getRight().forEach(bidderComplement::add);
                                    hasBidderComplement = true;
                                }
                            }

                        } else if (object instanceof TextComplement) {
                            final TextComplement textComplement = (TextComplement) object;
                            final Pair<Iterable<String>, Iterable<String>> extractBidderComplement = extractBidderComplement(textComplement);
                            extractBidderComplement.getLeft().forEach(plainTexts::add);
                            extractBidderComplement.getRight().forEach(bidderComplement::add);
                            hasBidderComplement = true;
                        } else {
                            log.warn("Unknown Object Type: {}", object.getClass());
                        }
                    }
                }
            }
        }

        // Empty lists join to empty strings, so a description without detail text yields "" for
        // both texts and false for the flag.
        final String bidderComplementString = com.google.common.base.Joiner.on("\n").join(bidderComplement);
        final String plainTextsString = com.google.common.base.Joiner.on("\n").join(plainTexts);

        return Triple.of(hasBidderComplement, plainTextsString, bidderComplementString);
    }

    /**
     * Returns (plain, complement): the plain side holds only the placeholder GaebHelper builds for
     * the mark label, and the complement side holds a header line followed by all caption, body
     * and tail text.
     */
    @Nonnull
    private static Pair<Iterable<String>, Iterable<String>> extractBidderComplement(@NonNull final TextComplement textComplement) {
        final List<String> bidderComplement = Lists.newArrayList();
        final List<String> plainTexts = Lists.newArrayList();

        final String kind = textComplement.getKind();
        final String markLabel = textComplement.getMarkLabel();

        plainTexts.add(BidderComplementHelper.bidderComplementPlaceHolder(markLabel));
        // The header pairs mark label and kind, e.g. mark "A1" and kind "Bidder" give "{{A1 |
        // Bidder}}".
        bidderComplement.add(String.format("{{%s | %s}}", markLabel, kind));

        final List<ComplBody> complBodies = MoreObjects.firstNonNull(textComplement.getBodies(), ImmutableList.of());
        final List<ComplCaption> complCaptions = MoreObjects.firstNonNull(textComplement.getCaptions(), ImmutableList.of());
        final List<ComplTail> complTails = MoreObjects.firstNonNull(textComplement.getTails(), ImmutableList.of());

        // Captions are added first, then bodies, then tails, regardless of the order the lists
        // were read in. Within each block, paragraph strings come before span strings.
        for (final ComplCaption complCaption : complCaptions) {
            final List<Paragraph> paragraphs = MoreObjects.firstNonNull(complCaption.getParagraphs(), ImmutableList.of());
            final Iterable<String> pStrings = paragraphs.stream().flatMap(item -> GaebHelper.asString(item).stream()).collect(ImmutableList.toImmutableList());

            final List<Span> spans = MoreObjects.firstNonNull(complCaption.getSpans(), ImmutableList.of());
            final Iterable<String> spanStrings = spans.stream().flatMap(item -> GaebHelper.asString(item).stream()).collect(ImmutableList.toImmutableList());

            final List<String> allStrings = ImmutableList.<String>builder()
                    .addAll(pStrings)
                    .addAll(spanStrings)
                    .build();

            bidderComplement.addAll(allStrings);
        }

        // Bodies follow the same paragraphs-then-spans rule as captions.
        for (final ComplBody complBody : complBodies) {
            final List<Paragraph> paragraphs = MoreObjects.firstNonNull(complBody.getParagraphs(), ImmutableList.of());
            final Iterable<String> pStrings = paragraphs.stream().flatMap(item -> GaebHelper.asString(item).stream()).collect(ImmutableList.toImmutableList());

            final List<Span> spans = MoreObjects.firstNonNull(complBody.getSpans(), ImmutableList.of());
            final Iterable<String> spanStrings = spans.stream().flatMap(item -> GaebHelper.asString(item).stream()).collect(ImmutableList.toImmutableList());

            final List<String> allStrings = ImmutableList.<String>builder()
                    .addAll(pStrings)
                    .addAll(spanStrings)
                    .build();

            bidderComplement.addAll(allStrings);
        }

        // Tails are added last, again paragraphs before spans.
        for (final ComplTail complTail : complTails) {
            final List<Paragraph> paragraphs = MoreObjects.firstNonNull(complTail.getParagraphs(), ImmutableList.of());
            final Iterable<String> pStrings = paragraphs.stream().flatMap(item -> GaebHelper.asString(item).stream()).collect(ImmutableList.toImmutableList());

            final List<Span> spans = MoreObjects.firstNonNull(complTail.getSpans(), ImmutableList.of());
            final Iterable<String> spanStrings = spans.stream().flatMap(item -> GaebHelper.asString(item).stream()).collect(ImmutableList.toImmutableList());

            final List<String> allStrings = ImmutableList.<String>builder()
                    .addAll(pStrings)
                    .addAll(spanStrings)
                    .build();

            bidderComplement.addAll(allStrings);
        }

        return Pair.of(plainTexts, bidderComplement);
    }

    /**
     * Produces up to two lines per list item: one from its spans joined with spaces, then one from
     * its paragraphs joined with spaces. Blank results are skipped, and the prefix supplier is
     * called only for lines actually emitted, which is what keeps ordered numbering dense.
     */
    @SuppressWarnings("SameParameterValue")
    @Nonnull
    private static Iterable<String> createListItem(final List<ListItem> listItems,
                                                   final Supplier<String> prefix) {

        final ImmutableList.Builder<String> plainTexts = ImmutableList.builder();

        for (final ListItem listItem : listItems) {
            final List<Span> spans = MoreObjects.firstNonNull(listItem.getSpans(), ImmutableList.of());
            // Null span contents are dropped before joining, so spans ["a", null, "b"] give "a b".
            final String spanStrings = spans.stream()
                    .map(Span::getContent)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining(" "));
            if (StringUtils.isNotBlank(spanStrings)) {
                plainTexts.add(prefix.get() + spanStrings);
            }

            // Paragraph strings from GaebHelper are flattened across all paragraphs of the item
            // and joined into a single line.
            final List<Paragraph> paragraphs = MoreObjects.firstNonNull(listItem.getParagraphs(), ImmutableList.of());
            final String paragraphStrings = paragraphs.stream().flatMap(item -> GaebHelper.asString(item).stream())
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining(" "));
            if (StringUtils.isNotBlank(paragraphStrings)) {
                plainTexts.add(prefix.get() + paragraphStrings);
            }
        }

        return plainTexts.build();
    }

    /**
     * Collects one line per TextOutlTxt block, reached through description, complete text, outline
     * text and OutlTxt, and joins the lines with newlines. Any null level is treated as empty.
     */
    @Nonnull
    private static String shortText(@NonNull final List<Description> descriptions) {

        final List<String> plainTexts = Lists.newArrayList();

        for (final Description description : descriptions) {
            final List<CompleteText> completeTexts = MoreObjects.firstNonNull(description.getCompleteTexts(), ImmutableList.of());
            for (final CompleteText completeText : completeTexts) {
                final List<OutlineText> outlineText = MoreObjects.firstNonNull(completeText.getOutlineText(), ImmutableList.of());
                for (final OutlineText text : outlineText) {
                    final List<OutlTxt> outlTxts = MoreObjects.firstNonNull(text.getOutlTxts(), ImmutableList.of());
                    for (final OutlTxt outlTxt : outlTxts) {
                        final List<TextOutlTxt> textOutlTxts = MoreObjects.firstNonNull(outlTxt.getTextOutlTxts(), ImmutableList.of());
                        for (final TextOutlTxt textOutlTxt : textOutlTxts) {
                            final List<Paragraph> paragraphs = MoreObjects.firstNonNull(textOutlTxt.getParagraphs(), ImmutableList.of());
                            // The block text is added even when it is empty, so a block without
                            // non-blank text leaves an empty line in the short text.
                            final String p = GaebX83Mapper.plainText(paragraphs);
                            plainTexts.add(p);
                        }
                    }
                }
            }
        }

        return com.google.common.base.Joiner.on("\n").join(plainTexts);
    }

    /**
     * Null paragraphs are treated as an empty list, so a label with no paragraphs yields "".
     */
    private static String plainText(@NonNull final LblTx lblTx) {

        final List<Paragraph> paragraphs = MoreObjects.firstNonNull(lblTx.getParagraphs(), ImmutableList.of());

        return plainText(paragraphs);
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    private static String plainText(@NonNull final List<Paragraph> paragraphs) {
        final List<String> spansContent = Lists.newArrayList();
        for (final Paragraph paragraph : paragraphs) {
            final List<String> texts = GaebHelper.asString(paragraph);
            for (final String text : texts) {
                final String textTrimmed = StringUtils.trimToEmpty(text);
                if (StringUtils.isNotBlank(textTrimmed)) {
                    spansContent.add(textTrimmed);
                }
            }
        }

        return com.google.common.base.Joiner.on("\n").join(spansContent);
    }

    /**
     * Produces one (outline, detail) pair per additional text of the award, keeping their order. A
     * null award or null text list yields an empty list.
     */
    @Nonnull
    public Iterable<Pair<String, String>> descriptions(@Nullable final Award award) {

        final ImmutableList.Builder<Pair<String, String>> descriptionsBuilder = ImmutableList.builder();

        if (null != award) {
            final List<AddText> textList = MoreObjects.firstNonNull(award.getTextList(), ImmutableList.of());

            for (final AddText addText : textList) {
                final List<OutlineAddText> outline = MoreObjects.firstNonNull(addText.getOutline(), ImmutableList.of());

                // Each outline entry contributes its flattened paragraph text as one line, empty
                // entries included.
                final List<String> outLineTexts = Lists.newArrayList();
                for (final OutlineAddText outlineAddText : outline) {
                    final List<Paragraph> paragraphs = MoreObjects.firstNonNull(outlineAddText.getParagraphs(), ImmutableList.of());
                    final String p = plainText(paragraphs);
                    outLineTexts.add(p);
                }

                final List<DetailAddText> detail = MoreObjects.firstNonNull(addText.getDetail(), ImmutableList.of());

                final List<String> detailTexts = Lists.newArrayList();
                for (final DetailAddText detailAddText : detail) {

                    // A null paragraph list is defaulted here, as in the outline branch, since
                    // plainText declares @NonNull.
                    final List<Paragraph> paragraphs = MoreObjects.firstNonNull(detailAddText.getParagraphs(), ImmutableList.of());
                    final String p = plainText(paragraphs);
                    detailTexts.add(p);
                }

                // Both sides are newline-joined, so an AddText without outline or detail gets ""
                // on that side rather than null.
                final String outlineString = JOINER.join(outLineTexts);
                final String detailString = JOINER.join(detailTexts);

                descriptionsBuilder.add(Pair.of(outlineString, detailString));
            }
        }

        return descriptionsBuilder.build();
    }

}
