/*
 * Spring Data JPA repository for Address that also runs Specifications, with a nested holder of
 * static factories that build them. The filters on entity state, address type, customer and search
 * text return an empty Optional when given nothing to filter on, so callers can drop them.
 * conjunction then ANDs whatever remains onto the identity specification, which also sets the
 * query's distinct flag. onlyValid restricts to addresses whose validity window includes today.
 */
package de.minerel.erp.service.repository;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.EAddressType;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface AddressRepository extends JpaRepository<Address, Long>, JpaSpecificationExecutor<Address> {

    /**
     * Splits on single spaces only and drops empty pieces, so "  Main  12" yields the terms Main
     * and 12.
     */
    static final Splitter SEARCH_SPLITTER = Splitter.on(' ').omitEmptyStrings();

    final class AddressSpec {

        @Nonnull
        public static Optional<Specification<Address>> entityStatesIn(@NonNull final Iterable<EntityState> entityStates) {
            if (Iterables.isEmpty(entityStates)) {
                return Optional.empty();
            }
            final Specification<Address> specification = (root, query, builder) -> root.get("entityState").in(ImmutableSet.copyOf(entityStates));
            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<Address>> addressTypesIn(@NonNull final Iterable<EAddressType> addressTypes) {
            if (Iterables.isEmpty(addressTypes)) {
                return Optional.empty();
            }
            final Specification<Address> specification = (root, query, builder) -> root.get("addressType").in(ImmutableSet.copyOf(addressTypes));
            return Optional.of(specification);
        }

        @Nonnull
        public static Specification<Address> conjunction(@NonNull final Specification<Address> identity, @NonNull final Iterable<Specification<Address>> rest) {
            Specification<Address> start = identity;
            for (Specification<Address> item : rest) {
                start = start.and(item);
            }
            return start;
        }

        @Nonnull
        public static Optional<Specification<Address>> customerIn(@NonNull final Iterable<Customer> customers) {
            if (Iterables.isEmpty(customers)) {
                return Optional.empty();
            }
            final Specification<Address> specification = (root, query, builder) -> root.get("customer").in(ImmutableSet.copyOf(customers));
            return Optional.of(specification);
        }

        @Nonnull
        public static Specification<Address> identity(final boolean distinct) {
            return (root, query, builder) -> {
                query.distinct(distinct);
                // A root is never null, so this predicate matches every row; it serves only as a
                // neutral start that carries the distinct setting.
                return root.isNotNull();
            };
        }

        @Nonnull
        public static Optional<Specification<Address>> text(@NonNull final String text) {
            if (StringUtils.isBlank(text)) {
                return Optional.empty();
            }

            final Specification<Address> CustomerSpecification = (Root<Address> root, CriteriaQuery<?> cq, CriteriaBuilder cb) -> {
                final List<Predicate> predicates = Lists.newArrayList();

                textFilter(text, root, cb).forEach(predicates::add);

                // textFilter returns a single OR predicate, so this AND wraps one element.
                return cb.and(predicates.toArray(new Predicate[0]));
            };

            return Optional.of(CustomerSpecification);
        }

        @Nonnull
        public static Optional<Specification<Address>> onlyValid() {
            // DateTimeHelper.today() is read each time the specification builds its predicate, not
            // when onlyValid is called. An address matches when validBegin is on or before today
            // and validEnd is after today or null, so validEnd is exclusive.
            final Specification<Address> spec = (root, cq, cb) ->
                    cb.and(
                            cb.lessThanOrEqualTo(root.get("validBegin"), DateTimeHelper.today()),
                            cb.or(
                                    cb.greaterThan(root.get("validEnd"), DateTimeHelper.today()),
                                    cb.isNull(root.get("validEnd"))
                            )
                    );
            return Optional.of(spec);
        }

        @Nonnull
        static Iterable<Predicate> textFilter(@NonNull final String text, final Root<Address> root, final CriteriaBuilder cb) {
            final ImmutableList.Builder<Predicate> predicateBuilder = ImmutableList.builder();

            // When called from text(), the input has a non-space character, so at least one term
            // results.
            final Iterable<String> terms = ImmutableList.copyOf(SEARCH_SPLITTER.split(text).iterator());
            // For each address-attribute and each search term, we check if the text contains it
            final Iterable<String> attributesToSearchFor = ImmutableSet.of(
                    "name",
                    "poBox",
                    "street",
                    "streetNo",
                    "city",
                    "zipCode",
                    "email"
            );
            for (String term : terms) {
                final String lowerTerm = StringUtils.lowerCase(term);
                for (final String attribute : attributesToSearchFor) {
                    // Each term and attribute pair adds a case-insensitive substring match; the
                    // single-argument or adds nothing beyond the like.
                    predicateBuilder.add(cb.or(cb.like(cb.lower(root.get(attribute)), "%" + lowerTerm + "%")));
                }
            }

            final ImmutableList<Predicate> textPredicates = predicateBuilder.build();
            // All pairs are ORed, so a row matches if any term occurs in any of the seven
            // attributes. Example: "Main 12" gives 2 × 7 = 14 LIKE predicates. With no terms the
            // disjunction is empty, which JPA treats as false.
            return ImmutableSet.of(cb.or(textPredicates.toArray(new Predicate[0])));
        }

    }

}
