/*
 * Models a tree of measurement position groups, each holding its own positions and comments plus
 * child groups keyed by string. The generated and natural factories differ only in the generated
 * flag, and both start with empty mutable collections. positions and cascadedStream walk the tree
 * depth-first, parent before children.
 */
package de.minerel.erp.service.model.internal.measurement;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;

@Data
@NoArgsConstructor
public class MeasurementPositionGroup {

    private boolean                             generated;
    private @NonNull Long                       id;
    private @NonNull String                     key;
    private @NonNull String                     shortText;
    private @NonNull String                     longText;
    private @NonNull Integer                    level;
    /**
     * Child groups by key; this is a HashMap, so sibling order in cascaded traversals is not
     * defined.
     */
    private @NonNull Map<String, MeasurementPositionGroup> children;
    private @NonNull List<MeasurementPosition>  comments;
    private @NonNull List<MeasurementPosition>  positions;

    @Nonnull
    public static MeasurementPositionGroup generated() {

        return create(true);
    }

    @Nonnull
    public static MeasurementPositionGroup natural() {

        return create(false);
    }

    @Nonnull
    private static MeasurementPositionGroup create(final boolean generated) {

        final MeasurementPositionGroup positionGroup = new MeasurementPositionGroup();

        positionGroup.setGenerated(generated);
        // Only the flag and collections are set; id, key, texts and level stay null until the
        // caller sets them, because the no-args constructor skips Lombok's null checks.
        positionGroup.setChildren(Maps.newHashMap());
        positionGroup.setComments(Lists.newArrayList());
        positionGroup.setPositions(Lists.newArrayList());

        return positionGroup;
    }

    @Nonnull
    public Iterable<MeasurementPosition> positions(final boolean cascade) {

        final Stream<MeasurementPositionGroup> positionGroupStream;

        if (cascade) {
            positionGroupStream = cascadedStream();
        } else {
            positionGroupStream = Stream.of(this);
        }

        // For a group with position A and one child holding B, cascade true yields [A, B] and
        // false yields [A]; the result is a new immutable list.
        return positionGroupStream.flatMap(item -> item.getPositions().stream()).collect(ImmutableList.toImmutableList());

    }

    @Nonnull
    public Stream<MeasurementPositionGroup> cascadedStream() {

        return Stream.concat(Stream.of(this), children.values().stream().flatMap(MeasurementPositionGroup::cascadedStream));

    }

    public boolean isEmpty() {

        // A group whose children are all empty still counts as non-empty, because only this node's
        // own collections are checked.
        return children.isEmpty() && positions.isEmpty() && comments.isEmpty();

    }

}
