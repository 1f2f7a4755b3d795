/*
 * Flattens a parsed GAEB X84 bill of quantities into a flat list of GaebPosition rows, and
 * separately turns award texts into text pairs. positions walks one BoQBody and emits one row per
 * Item. For each category it then emits a structure row, followed by recursion into the rows of
 * that category's nested bodies, passing down a growing list of (label, index) ancestors that
 * fills the L1 to L5 fields. Item texts come from shortText (outline paragraphs) and bidderText
 * (detail text and bidder complements), which reduce nested description trees to newline-joined
 * strings via plainText and GaebHelper.asString. descriptions turns each additional award text
 * into an (outline, detail) pair.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.helper.GaebHelper;
import de.minerel.erp.service.model.external.gaeb.generic.ComplBody;
import de.minerel.erp.service.model.external.gaeb.generic.ComplCaption;
import de.minerel.erp.service.model.external.gaeb.generic.ComplTail;
import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;
import de.minerel.erp.service.model.external.gaeb.generic.Span;
import de.minerel.erp.service.model.external.gaeb.generic.Text;
import de.minerel.erp.service.model.external.gaeb.generic.TextComplement;
import de.minerel.erp.service.model.external.gaeb.x84.AddText;
import de.minerel.erp.service.model.external.gaeb.x84.Award;
import de.minerel.erp.service.model.external.gaeb.x84.BoQBody;
import de.minerel.erp.service.model.external.gaeb.x84.BoQCtgy;
import de.minerel.erp.service.model.external.gaeb.x84.CompleteText;
import de.minerel.erp.service.model.external.gaeb.x84.Description;
import de.minerel.erp.service.model.external.gaeb.x84.DetailAddText;
import de.minerel.erp.service.model.external.gaeb.x84.DetailTxt;
import de.minerel.erp.service.model.external.gaeb.x84.Item;
import de.minerel.erp.service.model.external.gaeb.x84.LblTx;
import de.minerel.erp.service.model.external.gaeb.x84.OutlTxt;
import de.minerel.erp.service.model.external.gaeb.x84.OutlineAddText;
import de.minerel.erp.service.model.external.gaeb.x84.OutlineText;
import de.minerel.erp.service.model.external.gaeb.x84.TextOutlTxt;
import de.minerel.erp.service.model.external.gaeb.x84.WrappedItem;
import de.minerel.erp.service.model.internal.gaeb.GaebPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Service;

/**
 * The only field is a static constant, so one shared bean instance can map any number of documents
 * without keeping per-call state.
 */
@Service
public class GaebX84Mapper {

    /**
     * Newline separator used by descriptions; the other methods build an equivalent newline joiner
     * inline, so every multi-part text produced here is separated by "\n".
     */
    public final static Joiner JOINER = Joiner.on("\n");

    /**
     * Transformiert encodierte gaeb Positionen in einen faceten Typ, der dann weiterverarbeitet werden kann.
     */
    @Nonnull
    public List<GaebPosition> positions(@NonNull final BoQBody boQBody, @NonNull final List<Pair<String, String>> categoriesIndexes) {
        // Rows come out depth-first: first the items directly in this body, then for each category
        // its structure row and right after it every row below that category. For example, a body
        // with items A and B and a category C holding item D yields A, B, C, D.
        final ImmutableList.Builder<GaebPosition> gaebPositionsBuilder = ImmutableList.builder();

        // Null lists from the parsed model are treated as empty, so a body without items or
        // categories yields an empty list rather than failing.
        final List<BoQCtgy> categories = MoreObjects.firstNonNull(boQBody.getCategories(), ImmutableList.of());
        final List<WrappedItem> itemlist = MoreObjects.firstNonNull(boQBody.getItemlist(), ImmutableList.of());

        for (WrappedItem wrappedItem : itemlist) {
            // Only entries that are Item instances become rows; any other WrappedItem kind is
            // skipped.
            if (wrappedItem instanceof Item item) {
                final String id = item.getId();
                final String rnoPart = item.getRNoPart();
                final BigDecimal amount = item.getAmount();
                final String provisionalStr = item.getProvisional();
                final String unit = item.getUnit();
                final List<Description> descriptions = MoreObjects.firstNonNull(item.getDescriptions(), ImmutableList.of());
                final BigDecimal pricePerUnit = item.getPricePerUnit();
                final BigDecimal priceOverall = item.getPriceOverall();

                final String shortText = shortText(descriptions);
                // The provisional flag string is turned into the alternative-position type by
                // GaebHelper.
                final EAlternativePositionType alternativePositionType = GaebHelper.alternatePositionType(provisionalStr);

                // Left is whether any complete text marks a bidder complement, middle is the full
                // long text, and right holds only the complement spans.
                final Triple<Boolean, String, String> bidderText = bidderText(descriptions);

                final boolean hasBidderComplement = bidderText.getLeft();
                final String longText = bidderText.getMiddle();
                final String bidderComplement = bidderText.getRight();

                final GaebPosition gaebPosition = new GaebPosition();

                // Ancestors are mapped in order onto L1 to L5, with the first pair going to L1; a
                // sixth or deeper ancestor matches no branch and is not stored. For example,
                // ancestors [(Walls, 01), (Concrete, 02)] set L1 and L2 and leave L3 to L5 unset.
                int i = 0;

                for (Pair<String, String> categoriesIndex : categoriesIndexes) {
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
                // Item rows are leaves and are marked as non-structure, which tells them apart
                // from the category rows built below.
                gaebPosition.setStructureLvl(false);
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
        }

        for (BoQCtgy category : categories) {
            // The category's label text becomes the left side of its pair and its row number part
            // the right side, matching the (label, index) order that item rows receive.
            final String categoryIndex = category.getRowNumberPart();
            final String categoryLabel = plainText(category.getLblTx());

            // A new list is built per category, so sibling categories never see each other's entry
            // and the caller's list stays unchanged. For example, parent [(A, 1)] and category (B,
            // 2) give the children [(A, 1), (B, 2)].
            final List<Pair<String, String>> localCategoriesIndexes = ImmutableList
                    .<Pair<String, String>>builder()
                    .addAll(categoriesIndexes)
                    .add(Pair.of(categoryLabel, categoryIndex))
                    .build();

            final GaebPosition gaebPosition = new GaebPosition();
            int i = 0;

            // Same level mapping as for items, but the category itself is included as the deepest
            // level, so its structure row carries its own label and index.
            for (Pair<String, String> localCategoriesIndex : localCategoriesIndexes) {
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
            // Category rows carry only levels, the structure flag and the label as short text; id,
            // amount, unit and prices stay unset and the long text is empty.
            gaebPosition.setStructureLvl(true);
            gaebPosition.setStructureLvl(true);
            gaebPosition.setShortText(categoryLabel);
            gaebPosition.setLongText("");

            gaebPositionsBuilder.add(gaebPosition);

            final List<BoQBody> bodies = MoreObjects.firstNonNull(category.getBodies(), ImmutableList.of());

            // Recursion goes one level deeper per category and stops where a category has no
            // bodies; each nested body again emits its own items before its categories.
            for (BoQBody body : bodies) {
                final List<GaebPosition> childPositions = positions(body, localCategoriesIndexes);
                gaebPositionsBuilder.addAll(childPositions);
            }
        }

        return gaebPositionsBuilder.build();
    }

    /**
     * Walks descriptions, then complete texts, then detail texts. Spans of text complements
     * (bodies, then captions, then tails) go into both the long text and the complement list,
     * while paragraph strings go only into the long text. Complements attached directly to a
     * detail text are collected before that detail text's inline text objects.
     */
    @Nonnull
    private static Triple<Boolean, String, String> bidderText(@NonNull final List<Description> descriptions) {

        boolean hasBidderComplement = false;
        final List<String> bidderComplement = Lists.newArrayList();
        final List<String> plainTexts = Lists.newArrayList();

        for (Description description : descriptions) {
            final List<CompleteText> completeTexts = MoreObjects.firstNonNull(description.getCompleteTexts(), ImmutableList.of());
            for (CompleteText completeText : completeTexts) {
                final String complTSB = MoreObjects.firstNonNull(completeText.getComplTSB(), "");
                // The flag accumulates with OR: once any complete text holds "yes" (ignoring case
                // and surrounding whitespace) it stays true, and a missing value counts as empty.
                hasBidderComplement |= StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(complTSB), "yes");

                final List<DetailTxt> detailTxts = MoreObjects.firstNonNull(completeText.getDetailTxts(), ImmutableList.of());
                for (DetailTxt detailTxt : detailTxts) {

                    final List<TextComplement> textComplements = MoreObjects.firstNonNull(detailTxt.getTextComplements(), ImmutableList.of());
                    for (TextComplement textComplement : textComplements) {

                        final List<ComplBody> complBodies = MoreObjects.firstNonNull(textComplement.getBodies(), ImmutableList.of());
                        final List<ComplCaption> complCaptions = MoreObjects.firstNonNull(textComplement.getCaptions(), ImmutableList.of());
                        final List<ComplTail> complTails = MoreObjects.firstNonNull(textComplement.getTails(), ImmutableList.of());

                        for (ComplBody complBody : complBodies) {
                            final List<Span> spans = MoreObjects.firstNonNull(complBody.getSpans(), ImmutableList.of());
                            // Null span contents are dropped, but empty strings are kept and show
                            // up as empty lines in the joined result.
                            final ImmutableList<String> spanStrings = spans.stream().map(Span::getContent).filter(Objects::nonNull).collect(ImmutableList.toImmutableList());
                            plainTexts.addAll(spanStrings);
                            bidderComplement.addAll(spanStrings);
                        }

                        for (ComplCaption complCaption : complCaptions) {
                            final List<Span> spans = MoreObjects.firstNonNull(complCaption.getSpans(), ImmutableList.of());
                            final ImmutableList<String> spanStrings = spans.stream().map(Span::getContent).filter(Objects::nonNull).collect(ImmutableList.toImmutableList());
                            plainTexts.addAll(spanStrings);
                            bidderComplement.addAll(spanStrings);
                        }

                        for (ComplTail complTail : complTails) {
                            final List<Span> spans = MoreObjects.firstNonNull(complTail.getSpans(), ImmutableList.of());
                            final ImmutableList<String> spanStrings = spans.stream().map(Span::getContent).filter(Objects::nonNull).collect(ImmutableList.toImmutableList());
                            plainTexts.addAll(spanStrings);
                            bidderComplement.addAll(spanStrings);
                        }
                    }

                    final List<Text> texts = MoreObjects.firstNonNull(detailTxt.getTxts(), ImmutableList.of());
                    for (Text text : texts) {
                        // Each object in the text is checked by type; only paragraphs and inline
                        // text complements contribute, and any other object is ignored.
                        final List<Object> parts = text.getObjects();
                        for (Object o : parts) {
                            if (o instanceof Paragraph p) {
                                // Paragraph strings from GaebHelper are added as returned, without
                                // the trimming and blank filtering that plainText applies.
                                final List<String> spanStrings = GaebHelper.asString(p);
                                plainTexts.addAll(spanStrings);
                            } else if (o instanceof TextComplement textComplement) {
                                final List<ComplBody> complBodies = MoreObjects.firstNonNull(textComplement.getBodies(), ImmutableList.of());
                                final List<ComplCaption> complCaptions = MoreObjects.firstNonNull(textComplement.getCaptions(), ImmutableList.of());
                                final List<ComplTail> complTails = MoreObjects.firstNonNull(textComplement.getTails(), ImmutableList.of());

                                for (ComplBody complBody : complBodies) {
                                    final List<Span> spans = MoreObjects.firstNonNull(complBody.getSpans(), ImmutableList.of());
                                    final ImmutableList<String> spanStrings = spans.stream().map(Span::getContent).filter(Objects::nonNull).collect(ImmutableList.toImmutableList());
                                    plainTexts.addAll(spanStrings);
                                    bidderComplement.addAll(spanStrings);
                                }

                                for (ComplCaption complCaption : complCaptions) {
                                    final List<Span> spans = MoreObjects.firstNonNull(complCaption.getSpans(), ImmutableList.of());
                                    final ImmutableList<String> spanStrings = spans.stream().map(Span::getContent).filter(Objects::nonNull).collect(ImmutableList.toImmutableList());
                                    plainTexts.addAll(spanStrings);
                                    bidderComplement.addAll(spanStrings);
                                }

                                for (ComplTail complTail : complTails) {
                                    final List<Span> spans = MoreObjects.firstNonNull(complTail.getSpans(), ImmutableList.of());
                                    final ImmutableList<String> spanStrings = spans.stream().map(Span::getContent).filter(Objects::nonNull).collect(ImmutableList.toImmutableList());
                                    plainTexts.addAll(spanStrings);
                                    bidderComplement.addAll(spanStrings);
                                }
                            }
                        }
                    }
                }
            }
        }

        // For example, a detail text with a direct complement span "20 cm" and a paragraph
        // "Concrete wall" yields the long text "20 cm\nConcrete wall" and the complement "20 cm".
        String bidderComplementString = Joiner.on("\n").join(bidderComplement);
        String plainTextsString = Joiner.on("\n").join(plainTexts);
        return Triple.of(hasBidderComplement, plainTextsString, bidderComplementString);
    }

    /**
     * Each TextOutlTxt contributes exactly one entry, even when its paragraphs reduce to an empty
     * string, so the joined text can contain empty lines; entries "Wall" and "" give "Wall\n".
     */
    @Nonnull
    private static String shortText(@NonNull final List<Description> descriptions) {
        final List<String> plainTexts = Lists.newArrayList();

        for (Description description : descriptions) {
            final List<CompleteText> completeTexts = MoreObjects.firstNonNull(description.getCompleteTexts(), ImmutableList.of());
            for (CompleteText completeText : completeTexts) {
                final List<OutlineText> outlineText = MoreObjects.firstNonNull(completeText.getOutlineText(), ImmutableList.of());
                for (OutlineText text : outlineText) {

                    final List<OutlTxt> outlTxts = MoreObjects.firstNonNull(text.getOutlTxts(), ImmutableList.of());
                    for (OutlTxt outlTxt : outlTxts) {

                        final List<TextOutlTxt> textOutlTxts = MoreObjects.firstNonNull(outlTxt.getTextOutlTxts(), ImmutableList.of());
                        for (TextOutlTxt textOutlTxt: textOutlTxts) {

                            final List<Paragraph> paragraphs = MoreObjects.firstNonNull(textOutlTxt.getParagraphs(), ImmutableList.of());
                            final String p = plainText(paragraphs);
                            plainTexts.add(p);

                        }
                    }
                }
            }
        }

        return Joiner.on("\n").join(plainTexts);
    }

    /**
     * A null label yields an empty string, which then becomes the category's short text and the
     * left side of its ancestor pair.
     */
    @Nonnull
    private static String plainText(@Nullable final LblTx lblTx) {
        if (null != lblTx) {
            final List<Paragraph> paragraphs = MoreObjects.firstNonNull(lblTx.getParagraphs(), ImmutableList.of());
            return plainText(paragraphs);
        }
        return "";
    }

    /**
     * Each string from GaebHelper.asString is trimmed and kept only if non-blank, and the kept
     * strings are joined with newlines regardless of paragraph boundaries. For example, " Wall ",
     * "  " and "C25" give "Wall\nC25", and an empty list gives "".
     */
    private static String plainText(@NonNull final List<Paragraph> paragraphs) {
        final List<String> spansContent = Lists.newArrayList();

        for (Paragraph paragraph : paragraphs) {
            final List<String> spans = GaebHelper.asString(paragraph);
            for (String spanO : spans) {
                final String spanC = StringUtils.trimToEmpty(spanO);
                if (StringUtils.isNotBlank(spanC)) {
                    spansContent.add(spanC);
                }
            }
        }
        return Joiner.on("\n").join(spansContent);
    }

    /**
     * Returns one (outline, detail) pair per additional text of the award, in list order; a null
     * award or a null text list gives an empty result.
     */
    @Nonnull
    public Iterable<Pair<String, String>> descriptions(@Nullable final Award award) {
        final ImmutableList.Builder<Pair<String, String>> descriptionsBuilder = ImmutableList.builder();

        if (null != award) {
            final List<AddText> textList = MoreObjects.firstNonNull(award.getTextList(), ImmutableList.of());

            for (AddText addText : textList) {
                final List<OutlineAddText> outline = MoreObjects.firstNonNull(addText.getOutline(), ImmutableList.of());
                final List<String> outLineTexts = Lists.newArrayList();
                // Each outline entry becomes exactly one line, even when it reduces to an empty
                // string; the same holds for the detail entries below.
                for (OutlineAddText outlineAddText : outline) {
                    final List<Paragraph> paragraphs = outlineAddText.getParagraphs();
                    final String p = plainText(paragraphs);
                    outLineTexts.add(p);
                }

                final List<DetailAddText> detail = MoreObjects.firstNonNull(addText.getDetail(), ImmutableList.of());
                final List<String> detailTexts = Lists.newArrayList();
                for (DetailAddText detailAddText : detail) {
                    final List<Paragraph> paragraphs = detailAddText.getParagraphs();
                    final String p = plainText(paragraphs);
                    detailTexts.add(p);
                }

                // For example, outline entries "Note" and "Scope" with no detail entries give the
                // pair ("Note\nScope", "").
                final String outlineString = JOINER.join(outLineTexts);
                final String detailString = JOINER.join(detailTexts);
                descriptionsBuilder.add(Pair.of(outlineString, detailString));
            }
        }
        return descriptionsBuilder.build();
    }
}
