/*
 * Spring Data repository for QuotationPosition rows, plus a static factory of Specification
 * criteria for filtering them. Each filter factory returns an empty Optional when its input is
 * blank or empty, so callers can drop unused filters. Callers then combine the present filters
 * with disjunction or conjunction and pass the result to the JpaSpecificationExecutor methods.
 * Text filters lowercase both sides and wrap the term in % so it matches anywhere in the field.
 */
package de.minerel.erp.service.repository;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * RepositoryClass: StagePositionRepository
 */
public interface StagePositionRepository extends JpaRepository<QuotationPosition, Long>, JpaSpecificationExecutor<QuotationPosition> {

    /**
     * Returns positions of the given quotation whose referencePosition is one of the given
     * positions; positions of other quotations are left out even if they reference a listed
     * position.
     */
    @Query(value = "select qp from QuotationPosition qp where qp.quotation = :stage AND qp.referencePosition in (:referencePositions) ")
    @Nonnull
    List<QuotationPosition> findAllByReferencePositionIn(@Param(value = "stage") @NonNull final Quotation quotation,
                                                         @Param(value = "referencePositions") @NonNull final Collection<QuotationPosition> referencePositions);

    final class QuotationPositionSpec {

        @Nonnull
        public static Optional<Specification<QuotationPosition>> shortTextLike(@NonNull final String shortText) {
            if (StringUtils.isBlank(shortText)) {
                return Optional.empty();
            }
            // The term is lowercased, then trimmed, so "  Pipe " becomes the pattern %pipe%, which
            // is matched against lower(shortText).
            final String shortTextLowerCased = StringUtils.trimToEmpty(StringUtils.lowerCase(shortText));
            final Specification<QuotationPosition> specification = (root, query, builder) -> {
                final Path<String> shortText1 = root.get("shortText");
                return builder.like(builder.lower(shortText1), "%" + shortTextLowerCased + "%");
            };
            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QuotationPosition>> positionTypesIn(@NonNull final Iterable<EPositionType> positionTypes) {
            if (Iterables.isEmpty(positionTypes)) {
                return Optional.empty();
            }
            final Specification<QuotationPosition> specification = (root, query, builder) -> {
                final Path<EPositionType> positionType = root.get("positionType");
                // The set is copied each time the predicate is built, so the iterable is read
                // again at query time, and duplicates collapse.
                return positionType.in(ImmutableSet.copyOf(positionTypes));
            };
            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QuotationPosition>> disjunction(@NonNull final Iterable<Specification<QuotationPosition>> specs) {
            // Null entries are skipped and the rest are ORed left to right; with none left the
            // Optional is empty, meaning no filter rather than an always-false one.
            return Streams.stream(specs).filter(Objects::nonNull).reduce(Specification::or);
        }

        @Nonnull
        public static Specification<QuotationPosition> conjunction(@NonNull final Iterable<Specification<QuotationPosition>> specs) {
            // Unlike disjunction, this starts from identity(), so the result always holds the
            // always-true predicate, and an empty input yields a specification matching every
            // position.
            return Streams.stream(specs)
                    .filter(Objects::nonNull)
                    .reduce(identity(), Specification::and);
        }

        @Nonnull
        public static Specification<QuotationPosition> identity() {
            // root.isNotNull() holds for every row, so ANDing it in changes no result.
            return (root, query, builder) -> root.isNotNull();
        }

        @Nonnull
        public static Optional<Specification<QuotationPosition>> stagesIn(@NonNull final Iterable<Quotation> stages) {
            if (Iterables.isEmpty(stages)) {
                return Optional.empty();
            }
            final Specification<QuotationPosition> specification = (root, query, builder) -> {
                // Uses a path to the quotation association rather than root.join, so unlike
                // stageIdsIn it adds no explicit join.
                final Path<Quotation> positionType = root.get("quotation");
                return positionType.in(ImmutableSet.copyOf(stages));
            };
            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QuotationPosition>> stageIdsIn(@NonNull final Iterable<Long> stageIds) {
            if (Iterables.isEmpty(stageIds)) {
                return Optional.empty();
            }
            final Specification<QuotationPosition> specification = (root, query, builder) -> {
                // root.join makes an inner join, so positions without a quotation never match;
                // each call adds its own join, also when combined with stageText.
                final Join<QuotationPosition, Quotation> quotation = root.join("quotation");
                final Path<Long> id = quotation.get("id");
                return id.in(ImmutableSet.copyOf(stageIds));
            };
            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<QuotationPosition>> stageText(@NonNull final String filterStageText) {
            if (StringUtils.isBlank(filterStageText)) {
                return Optional.empty();
            }
            // Applies the same lowercase-and-trim step as shortTextLike, done once outside the
            // lambda.
            final String filterStageTextLowerCased = StringUtils.trimToEmpty(StringUtils.lowerCase(filterStageText));
            final Specification<QuotationPosition> specification = (root, query, builder) -> {
                final Join<QuotationPosition, Quotation> quotation = root.join("quotation");

                final String pattern = "%" + filterStageTextLowerCased + "%";
                final Path<String> aliasPath = quotation.get("alias");

                final Predicate p1 =
                        builder.like(builder.lower(quotation.get("qNumber")), pattern);

                // The second alias test drops slashes and lowercases before matching, so "ab12"
                // finds alias "AB/12".
                final Predicate p2 = builder.or(
                        /*  alias */ builder.like(builder.lower(aliasPath), pattern),
                        /* _alias */ builder.like(builder.lower(BaseRepository.replace(builder, aliasPath, "/", "")), pattern)
                );

                // A hit on qNumber or on either alias form is enough, so "ab" matches a quotation
                // with qNumber "AB-3" and no alias.
                return builder.or(p1, p2);
            };

            return Optional.of(specification);
        }
    }
}
