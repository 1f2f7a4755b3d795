/*
 * Spring Data JPA repository for PssReleaseOrder with static specification builders and simple
 * finders. quotationNumberIn restricts to a set of quotation numbers and yields nothing for an
 * empty list. textMatches requires every search term to appear in one of three text columns, and
 * pssIdMatches compares the pssId. Derived lookups by pssId or referenceId and a paged search by
 * quotation number complete it.
 */
package de.minerel.erp.service.repository;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface PssReleaseOrderRepository extends JpaRepository<PssReleaseOrder, Long>, JpaSpecificationExecutor<PssReleaseOrder>
{

    /**
     * The text is split on the space character only, so tabs stay inside a term; runs of spaces
     * leave no empty terms, e.g. "  a  b" gives a and b.
     */
    Splitter SEARCH_SPLITTER = Splitter.on(' ').omitEmptyStrings();

    @Nonnull
    static Optional<Specification<PssReleaseOrder>> quotationNumberIn(@NonNull final Iterable<String> quotationNumbers)
    {
        if (Iterables.isEmpty(quotationNumbers))
        {
            return Optional.empty();
        }

        // The iterable is copied when the specification is applied, not when it is built, so later
        // changes to it before the query runs are seen.
        return Optional.of((Specification<PssReleaseOrder> & Serializable) (item, cq, cb) -> item.get("quotationNumber").in(ImmutableSet.copyOf(quotationNumbers)));
    }

    @Nonnull
    static Specification<PssReleaseOrder> textMatches(@NonNull final String text)
    {

        return (Specification<PssReleaseOrder> & Serializable) (item, cq, cb) -> {

            final List<Predicate> predicates = new ArrayList<>();
            // Splitting happens each time the specification is applied.
            final Iterable<String> terms = ImmutableList.copyOf(SEARCH_SPLITTER.split(text).iterator());

            for (String term : terms)
            {
                // Term and columns are both lowercased, so matching ignores case; % or _ in a term
                // still act as wildcards.
                term = StringUtils.lowerCase(term);
                // A term must appear in at least one of the three columns, and all terms are
                // ANDed: "4711 berlin" needs 4711 somewhere and berlin somewhere.
                predicates.add(
                        cb.or(
                                cb.like(cb.lower(item.get("projectNumber")), "%" + term + "%"),
                                cb.like(cb.lower(item.get("releaseOrderNumber")), "%" + term + "%"),
                                cb.like(cb.lower(item.get("place")), "%" + term + "%")
                        )
                );
            }

            // Blank text gives no predicates, and an empty AND is true, so every row matches.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    @Nonnull
    static Specification<PssReleaseOrder> pssIdMatches(@NonNull final Long pssIdCandidate)
    {
        // The single-argument and only wraps the equality test on pssId.
        return (Specification<PssReleaseOrder> & Serializable) (item, cq, cb) -> cb.and(cb.equal(item.get("pssId"), pssIdCandidate));
    }

    @Nonnull
    Optional<PssReleaseOrder> findByPssId(@NonNull final Long pssId);

    @Nonnull
    Optional<PssReleaseOrder> findByReferenceId(@NonNull final String referenceId);

    /**
     * Results are ordered by pssId ascending with a positional parameter. Spring Data derives a
     * count query for the Page from this JPQL.
     */
    @Query("select p from PssReleaseOrder p where p.quotationNumber = ?1 order by p.pssId asc ")
    Page<PssReleaseOrder> search(@NonNull final String quotationNumber, @NonNull final Pageable pageable);

}
