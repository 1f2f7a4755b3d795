package de.minerel.erp.service.model.internal.quotation;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.compress.utils.Lists;

/**
 * Tree node grouping quotation positions by leading number. Children are keyed by their key, and
 * sums can cover only this node or the whole subtree.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class StagePositionGroup {

    /**
     * True if the group is a generated group, which means: this group does not exist in the
     * originally provided data but is inserted e.g. for OpenXMl Table row or PDF sections.
     */
    private boolean generated;

    /**
     * Related group ID reference, which is assigned from the original position data (backend or frontend)
     */
    @NonNull private Long                                          id;
    /**
     * Group leading number (e.g. 1), the key of the map
     */
    @NonNull private String                                        key;
    @NonNull private String                                        shortText;
    @NonNull private String                                        longText;
    /**
     * Group level (starts at zero)
     */
    @NonNull private Integer                                       level;
    /**
     * Direct descendant nodes (sub range of positions)
     */
    @NonNull private Map<String, StagePositionGroup>               children;
    @NonNull private List<QuotationPosition>                       comments;
    /**
     * There should not be any group ranges, when inner (children or comments) elements are present, since the
     * “parent” groups are sums of the children groups.
     */
    @NonNull private List<QuotationPosition>                       positions;


    @Nonnull
    public static StagePositionGroup generated() {
        return create(true);
    }

    @Nonnull
    public static StagePositionGroup natural() {
        return create(false);
    }

    @Nonnull
    private static StagePositionGroup create(final boolean generated) {

        StagePositionGroup instance = new StagePositionGroup();
        instance.setGenerated(generated);
        instance.setChildren(Maps.newHashMap());
        instance.setComments(Lists.newArrayList());
        instance.setPositions(Lists.newArrayList());

        return instance;

    }

    /**
     * With cascade, this group's own positions come first, then each child subtree depth first.
     * The child order follows the HashMap, which has no defined iteration order. Returns an
     * immutable snapshot.
     */
    @Nonnull
    public Iterable<QuotationPosition> positions(final boolean cascade) {

        Stream<StagePositionGroup> groupStream;
        if (cascade) {
            groupStream = this.cascadedStream();
        } else {
            groupStream = Stream.of(this);
        }

        return groupStream
                .flatMap(e -> e.getPositions().stream())
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Calculates cascaded (!), the sum of all positions value
     *
     * @param filterAlternative  if true, only positions whose alternative type is calculated are summed
     * @param fn                 map function which converts element of type {@link QuotationPosition} to a {@link BigDecimal}
     * @return summed value
     */
    @Nonnull
    public BigDecimal sumCascade(final boolean filterAlternative, final Function<QuotationPosition, BigDecimal> fn) {
        return sum(true, filterAlternative, fn);
    }

    /**
     * Calculates non-cascaded (!), the sum of all positions value
     *
     * @param filterAlternative  if true, only positions whose alternative type is calculated are summed
     * @param fn                 map function which converts element of type {@link QuotationPosition} to a {@link BigDecimal}
     * @return summed value
     */
    @Nonnull
    public BigDecimal sumNoCascade(final boolean filterAlternative, final Function<QuotationPosition, BigDecimal> fn) {
        return sum(false, filterAlternative, fn);
    }

    /**
     * Calculates the sum of all positions value
     *
     * @param cascade            if true, all sub groups are considered too (cascading inclusive sum)
     * @param filterAlternative  if true, only positions whose alternative type is calculated are summed
     * @param fn                 map function which converts element of type {@link QuotationPosition} to a {@link BigDecimal}
     * @return summed value
     */
    @Nonnull
    public BigDecimal sum(final boolean cascade, final boolean filterAlternative, @NonNull final Function<QuotationPosition, BigDecimal> fn) {
        return Streams.stream(this.positions(cascade))
                .filter(p -> {
                    // A position with no alternative type counts as NO, so untyped positions are
                    // filtered like plain ones.
                    final EAlternativePositionType alternativePositionType = MoreObjects.firstNonNull(p.getAlternativePositionType(), EAlternativePositionType.NO);
                    return (!filterAlternative) || alternativePositionType.calculate();
                })
                .map(p -> {
                    // A null value from fn counts as zero. For example, values 10, null and 2.5
                    // sum to 12.5. An empty group returns ZERO.
                    var value = fn.apply(p);
                    return MoreObjects.firstNonNull(value, BigDecimal.ZERO);
                })
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }


    @Nonnull
    public Stream<StagePositionGroup> cascadedStream() {
        // Recursive pre-order traversal that includes this group itself, so a leaf yields a
        // one-element stream. A cycle in the children would recurse without end.
        return Stream.concat(Stream.of(this), this.children.values().stream().flatMap(StagePositionGroup::cascadedStream));
    }


    /**
     * Emptiness is checked only on this node: a group holding only empty children is not empty.
     */
    public boolean isEmpty() {
        return children.isEmpty() && positions.isEmpty() && comments.isEmpty();
    }
}
