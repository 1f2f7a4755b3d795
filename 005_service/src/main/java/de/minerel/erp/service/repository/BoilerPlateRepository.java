/*
 * Spring Data JPA repository for BoilerPlate, with specifications that restrict boiler plates to a
 * set of keys. Both filter overloads build the same predicate list through entityClassFilter and
 * AND it together, so a single key behaves like a one-element set.
 */
package de.minerel.erp.service.repository;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.minerel.erp.service.model.jpa.generic.BoilerPlate;
import de.minerel.erp.service.model.jpa.generic.EBoilerPlateKey;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface BoilerPlateRepository extends JpaRepository<BoilerPlate, Long>, JpaSpecificationExecutor<BoilerPlate> {

    @Nonnull
    static Specification<BoilerPlate> filter(@NonNull final EBoilerPlateKey boilerPlateKey) {
        return (Root<BoilerPlate> root, CriteriaQuery<?> cq, CriteriaBuilder cb) -> {
            final List<Predicate> predicates = Lists.newArrayList();

            entityClassFilter(ImmutableSet.of(boilerPlateKey), root, cb).forEach(predicates::add);

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    @Nonnull
    static Specification<BoilerPlate> filter(@NonNull final Iterable<EBoilerPlateKey> boilerPlateKeys) {
        return (Root<BoilerPlate> root, CriteriaQuery<?> cq, CriteriaBuilder cb) -> {
            final List<Predicate> predicates = Lists.newArrayList();

            entityClassFilter(ImmutableSet.copyOf(boilerPlateKeys), root, cb).forEach(predicates::add);

            // If boilerPlateKeys is empty, entityClassFilter returns no predicate, and cb.and()
            // with no arguments is true under JPA, so every boiler plate matches instead of none.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    @Nonnull
    static Iterable<Predicate> entityClassFilter(@NonNull final Iterable<EBoilerPlateKey> boilerPlateKeys,
                                                 @NonNull final Root<BoilerPlate> root,
                                                 @NonNull final CriteriaBuilder cb) {
        final ImmutableList.Builder<Predicate> predicateBuilder = ImmutableList.builder();

        // With no keys, no IN clause is built and the returned list stays empty.
        if (!Iterables.isEmpty(boilerPlateKeys)) {
            // Duplicate keys collapse in the ImmutableSet copy; the AND around a single predicate
            // adds nothing.
            predicateBuilder.add(cb.and(root.get("boilerPlateKey").in(ImmutableSet.copyOf(boilerPlateKeys))));
        }

        return predicateBuilder.build();
    }

}
