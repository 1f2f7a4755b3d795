/*
 * Reads banking holidays: the valid holidays for one federal state and month, and pages limited to
 * valid entries when that filter is available. Holidays stored for EFederalState.ALL are returned
 * alongside those of the requested state. The update and delete hooks pass items through
 * unchanged.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.generic.BankingHoliday;
import de.minerel.erp.service.model.jpa.generic.EFederalState;
import de.minerel.erp.service.repository.BankingHolidayRepository;

import java.time.YearMonth;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class BankingHolidayHandler extends BaseHandler<BankingHoliday> {

    private static final Logger log = LogManager.getLogger(BankingHolidayHandler.class);

    /**
     * A fixed entity-state filter for the month query, so holidays in any other entity state are
     * not returned.
     */
    private static final ImmutableSet<EntityState> VALID_ENTITY_STATES = ImmutableSet.of(EntityState.VALID);

    private final BankingHolidayRepository repository;

    @Autowired
    public BankingHolidayHandler(final StandardPersistenceHelper standardPersistenceHelper, final BankingHolidayRepository repository) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<BankingHoliday> clazz() {
        return BankingHoliday.class;
    }

    @Nonnull
    @Override
    protected BankingHoliday beforeUpdate(@NonNull final BankingHoliday item) {
        return item;
    }

    @Nonnull
    @Override
    protected BankingHoliday afterUpdate(@NonNull final BankingHoliday item) {
        return item;
    }

    @Nonnull
    @Override
    protected BankingHoliday afterDelete(@NonNull final BankingHoliday item) {
        return item;
    }

    @Nonnull
    @Override
    protected BankingHoliday beforeDelete(@NonNull final BankingHoliday item) {
        return item;
    }

    /**
     * Fetches the holidays for one federal state and month, and snapshots the result into an
     * immutable list.
     */
    @Nonnull
    public Iterable<BankingHoliday> findByFederalStateAndYearMonthNotFailing(
            @NonNull final EFederalState federalState,
            @NonNull final YearMonth yearMonth
    ) {
        // ImmutableSet removes duplicates, so passing ALL itself yields a one-element set.
        final Iterable<EFederalState> federalStates = ImmutableSet.of(EFederalState.ALL, federalState);
        final int year = yearMonth.getYear();
        final int month = yearMonth.getMonthValue();

        // The repository takes the month before the year, and passing them in the other order
        // would query a different period.
        return ImmutableList.copyOf(repository.relevantBankingHolidays(VALID_ENTITY_STATES, federalStates, month, year));
    }

    /**
     * Also reached through the inherited page(int, int), which delegates here. When onlyValid
     * yields no specification, all rows are paged without a filter.
     */
    @Nonnull
    @Override
    public Page<BankingHoliday> page(@NonNull final Pageable pageable) {

        final Optional<Specification<BankingHoliday>> bankingHolidaySpecification = BankingHolidayRepository.onlyValid();

        //check valid
        if (bankingHolidaySpecification.isPresent()) {
            return repository.findAll(bankingHolidaySpecification.get(), pageable);
        }

        return repository.findAll(pageable);
    }

    /**
     * Matches every row whose root is non-null, so it can serve as a neutral starting term when
     * specifications are combined.
     */
    @Nonnull
    public static Specification<BankingHoliday> identity() {
        return (root, query, builder) -> root.isNotNull();
    }
}
