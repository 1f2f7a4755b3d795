/*
 * Answers user autocomplete requests. Each public method gathers candidate users from the user
 * services and hands them to a static applyFilter. applyFilter keeps users whose folded first
 * name, last name and personal number contain every search term, scores and sorts them, and wraps
 * each in a bucket with a disabled flag; the mapper turns the buckets into the response. V1 and V2
 * pick candidates from a mode string, V1 over CachedUser and V2 over CachedAutoCompleteUser. The
 * payroll-month and bad-weather methods build the disabled flag from id sets loaded once before
 * filtering, so applying it runs no further queries.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.response.user.UserAutoCompleteResponse;
import de.minerel.erp.service.helper.ASCIIFoldingHelper;
import de.minerel.erp.service.helper.DateRangeHelper;
import de.minerel.erp.service.helper.UserAutocompleteComparator;
import de.minerel.erp.service.helper.UserAutocompleteScorer;
import de.minerel.erp.service.model.exception.request.EnumNotFoundException;
import de.minerel.erp.service.model.internal.payroll.IAggregatedAttendanceUser;
import de.minerel.erp.service.model.internal.payroll.IAggregatedPayrollUser;
import de.minerel.erp.service.model.internal.user.AutoCompleteBucket;
import de.minerel.erp.service.model.internal.user.CachedAutoCompleteUser;
import de.minerel.erp.service.model.internal.user.CachedUser;
import de.minerel.erp.service.model.internal.user.EAutoCompleteMode;
import de.minerel.erp.service.model.internal.user.ScoredUser;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.AttendanceHandler;
import de.minerel.erp.service.service.handler.LaborUnionContractHandler;
import de.minerel.erp.service.service.handler.PayrollMonthHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.AutoCompleteMapper;
import de.minerel.erp.service.service.route.AutoCompleteRoute;
import de.minerel.erp.service.service.security.UserAutoCompleteService;
import de.minerel.erp.service.service.security.UserService;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose dependencies arrive through the Lombok-generated constructor, in the order
 * the final fields below are declared; besides those injected collaborators and the two static
 * helpers it holds no fields.
 */
@Service
@Log4j2
@AllArgsConstructor
public class AutoCompleteRouteImpl implements AutoCompleteRoute {

    /**
     * Splits search text on single spaces and drops empty pieces, so "anna  42" yields the two
     * terms anna and 42; tabs and other whitespace stay inside a term.
     */
    private static final Splitter SEARCH_SPLITTER = Splitter.on( ' ' ).omitEmptyStrings();
    /**
     * Joins the searchable fields with one space and skips null fields, so a user without a last
     * name yields "Anna 1042" rather than text containing the word null.
     */
    private static final Joiner   J               = Joiner.on( ' ' ).skipNulls();

    private final AutoCompleteMapper           mapper;
    private final AttendanceHandler            attendanceHandler;
    private final LaborUnionContractHandler    laborUnionContractHandler;
    private final UserHandler                  userHandler;
    private final PayrollMonthHandler          payrollMonthHandler;
    private final UserAutoCompleteService      userAutoCompleteService;
    private final UserService                  userService;

    /**
     * Version 1 autocomplete over CachedUser: the mode decides which users are candidates and
     * whether users without roles are dropped, and no entry is ever marked disabled.
     */
    @Nonnull
    @Override
    public UserAutoCompleteResponse standardAutoCompleteV1( final long userId, @NonNull final String autoCompleteModeCandidate, @NonNull final String filterText, @Nullable final LocalDate unsafeReferenceDate ) {

        // A missing reference date means today, as DateTimeHelper reports it.
        final LocalDate                                 referenceDate    = MoreObjects.firstNonNull( unsafeReferenceDate, DateTimeHelper.today() );
        // Resolves the mode string with ALL passed as the fallback argument; the switch below then
        // accepts or rejects the resolved mode.
        final EAutoCompleteMode                         autoCompleteMode = EAutoCompleteMode.lookup( autoCompleteModeCandidate, EAutoCompleteMode.ALL );
        // Loaded for every mode, although only the PAYROLL_MONTH branch reads it.
        final User                                      user             = this.userHandler.byIdFailing( userId );
        final ImmutableList.Builder< CachedUser >       cachedUsersBuilder = ImmutableList.builder();
        // Role filtering stays on for every mode except ALL_ACTIVE_AT, so the payroll month and
        // default branches drop users whose role id list is empty.
        boolean                                         filterOnlyValidRoles = true;

        switch ( autoCompleteMode ) {

            // Users holding the all-users payroll privilege see everyone active at the reference
            // date; others see only the users userService reports as assigned to them at that
            // date.
            case PAYROLL_MONTH -> {
                // payroll month auto complete
                final boolean canAccessAll = this.userService.hasPrivilege( user, EPrivilege.PAYROLL_MONTH__ALL_USERS_ACCESSIBLE );
                if ( canAccessAll ) {
                    cachedUsersBuilder.addAll( this.userService.allActiveUsersAt( referenceDate ) );
                } else {
                    cachedUsersBuilder.addAll( this.userService.usersAssignedToAt( user, referenceDate ) );
                }
            }

            // Lists everyone active at the reference date, with no privilege check and, through
            // the flag, no role check.
            case ALL_ACTIVE_AT -> {
                filterOnlyValidRoles = false;
                cachedUsersBuilder.addAll( this.userService.allActiveUsersAt( referenceDate ) );
            }

            // The date-based modes are V2 only; V1 rejects them with an error naming the keys V1
            // offers.
            case ALL_ACTIVE_AT_DATE, ALL_ACTIVE_IN_DATE_RANGE -> {

                final List< String > allowedKeys = ImmutableList.of( EAutoCompleteMode.ALL.name(), EAutoCompleteMode.PAYROLL_MONTH.name() );
                final String         message     = String.format( "AutoComplete V1 does only support: %s", allowedKeys );
                throw new EnumNotFoundException( () -> "autocomplete_mode", autoCompleteModeCandidate, message, allowedKeys );
            }

            // assume ALL

            default -> {
                // Any other resolved mode, ALL included, takes every user from userService without
                // a date restriction.
                cachedUsersBuilder.addAll( this.userService.all() );
            }
        }

        final Iterable< CachedUser > cachedUsers = cachedUsersBuilder.build();

        // The disabled function always answers false, so V1 never greys out a candidate.
        final Iterable< AutoCompleteBucket< CachedUser > > autoCompleteBuckets = AutoCompleteRouteImpl.applyFilter( cachedUsers, filterText, filterOnlyValidRoles, x -> false );

        return this.mapper.map( autoCompleteBuckets );
    }

    /**
     * Version 2 autocomplete over CachedAutoCompleteUser, choosing candidates by activity on one
     * reference date or within a date range; optionTruncateDateToMonth goes unchanged to every
     * userAutoCompleteService call. Unlike V1 it applies no role filter, and it loads the
     * requesting user only in PAYROLL_MONTH mode.
     */
    @Nonnull
    @Override
    public UserAutoCompleteResponse standardAutoCompleteV2( final long userId, @NonNull final String autoCompleteModeCandidate, @NonNull final String filterText, @Nullable final LocalDate unsafeReferenceDate, @Nullable final LocalDate unsafeReferenceDateRangeFrom, @Nullable final LocalDate unsafeReferenceDateRangeTo, final boolean optionTruncateDateToMonth ) {

        final LocalDate                                                    referenceDate    = MoreObjects.firstNonNull( unsafeReferenceDate, DateTimeHelper.today() );
        // The range is built from the raw from and to values before the mode is known, although
        // only ALL_ACTIVE_IN_DATE_RANGE reads it.
        final Range< LocalDate >                                           dateRange        = DateRangeHelper.dateRange( unsafeReferenceDateRangeFrom, unsafeReferenceDateRangeTo );
        final EAutoCompleteMode                                    autoCompleteMode = EAutoCompleteMode.lookup( autoCompleteModeCandidate, EAutoCompleteMode.ALL );
        final ImmutableList.Builder< CachedAutoCompleteUser >              cachedUserBuilder = ImmutableList.builder();

        switch ( autoCompleteMode ) {

            case PAYROLL_MONTH -> {
                // payroll month auto complete
                final User    user       = this.userHandler.byIdFailing( userId );
                final boolean canAccessAll = this.userService.hasPrivilege( user, EPrivilege.PAYROLL_MONTH__ALL_USERS_ACCESSIBLE );
                if ( canAccessAll ) {
                    cachedUserBuilder.addAll( this.userAutoCompleteService.allActiveUserInDateRange( Range.singleton( referenceDate ), optionTruncateDateToMonth ) );
                } else {
                    cachedUserBuilder.addAll( this.userAutoCompleteService.singleton( user ) );
                }
            }
            // Both single-date modes turn the reference date into a one-day closed range, so they
            // share the range query with ALL_ACTIVE_IN_DATE_RANGE.
            case ALL_ACTIVE_AT, ALL_ACTIVE_AT_DATE -> cachedUserBuilder.addAll( this.userAutoCompleteService.allActiveUserInDateRange( Range.singleton( referenceDate ), optionTruncateDateToMonth ) );
            // Only this mode reads the date range; the reference date plays no part here.
            case ALL_ACTIVE_IN_DATE_RANGE -> cachedUserBuilder.addAll( this.userAutoCompleteService.allActiveUserInDateRange( dateRange, optionTruncateDateToMonth ) );
            // Every remaining mode, ALL included, is rejected with an error naming the two date
            // modes as allowed keys.
            default -> {

                final List< String > allowedKeys = ImmutableList.of( EAutoCompleteMode.ALL_ACTIVE_AT_DATE.name(), EAutoCompleteMode.ALL_ACTIVE_IN_DATE_RANGE.name() );
                final String         message     = String.format( "AutoComplete V2 does only support: %s", allowedKeys );
                throw new EnumNotFoundException( () -> "autocomplete_mode", autoCompleteModeCandidate, message, allowedKeys );
            }

        }

        final Iterable< CachedAutoCompleteUser > cachedUsers = cachedUserBuilder.build();

        // Uses the three-argument overload, which has no role filter; the constant false function
        // leaves every bucket enabled.
        final Iterable< AutoCompleteBucket< CachedAutoCompleteUser > > autoCompleteBuckets = AutoCompleteRouteImpl.applyFilter( cachedUsers,
                                                                                                                               filterText,
                                                                                                                               c -> false );

        return this.mapper.mapAutoComplete( autoCompleteBuckets );
    }

    /**
     * offers all users, which are active at the accounting month of the payroll month
     * Users whose payroll is already released for the given accounting month are marked as disabled
     *
     * @param payrollMonthId ID of payroll month
     * @param filterText     String to search for inside names and pnr
     * @return {@link UserAutoCompleteResponse}
     */
    @Override
    @Transactional( readOnly = true )
    @Nonnull
    public UserAutoCompleteResponse payrollMonthAutoComplete( final long payrollMonthId, @NonNull final String filterText ) {

        // The payroll month must exist; its accounting month date serves both as the activity date
        // for candidates and as the month whose released payrolls disable users.
        final PayrollMonth                     payrollMonth         = this.payrollMonthHandler.byIdFailing( payrollMonthId );
        final LocalDate                        accountingMonth      = payrollMonth.getAccountingMonth();
        // The released-payroll query runs here, once, before filtering; the returned function only
        // checks membership in the loaded id set.
        final Function< CachedUser, Boolean >  disabledUserFunction = AutoCompleteRouteImpl.this.releasedPayrollFunctionForCachedUser( accountingMonth );
        final Iterable< CachedUser >           allCachedUsers       = this.userService.allActiveUsersAt( accountingMonth );

        // Role filtering is off, so active users without roles are offered too, and a user whose
        // payroll for that month is released stays in the list but flagged disabled.
        final Iterable< AutoCompleteBucket< CachedUser > > autoCompleteBuckets = AutoCompleteRouteImpl.applyFilter( allCachedUsers, filterText, false, disabledUserFunction );

        return this.mapper.map( autoCompleteBuckets );
    }

    /**
     * Offers the users active at the reference date whose current labor union contract is a bad
     * weather contract. Only in the current calendar month is each entry judged on its own; for
     * any other month the same users come back, all disabled.
     */
    @Nonnull
    @Override
    public UserAutoCompleteResponse badWeatherAutoComplete( @NonNull final LocalDate referenceDate, @NonNull final String filterText ) {

        final YearMonth accountingMonth = YearMonth.from( referenceDate );
        // YearMonth.now() uses the system default clock and zone, while the reference date itself
        // comes from the caller.
        final boolean   currentMonth    = accountingMonth.equals( YearMonth.now() );

        // find bad weather contracts
        final Iterable< LaborUnionContract > badWeatherContracts   = this.laborUnionContractHandler.badWeatherContracts();
        // Collected into a set so the per-user containment test below is a hash lookup rather than
        // a scan.
        final Iterable< Long >              badWeatherContractIds = Streams.stream( badWeatherContracts ).map( LaborUnionContract::getId ).collect( ImmutableSet.toImmutableSet() );

        // find all users, which are active and have a bad weather contract
        final Iterable< CachedUser >      cachedUsers             = AutoCompleteRouteImpl.this.userService.allActiveUsersAt( referenceDate );
        // Users whose current contract id is not a bad weather contract id are removed before any
        // text filtering. If the month is not current or no user remains, the final return runs
        // with empty filter text, keeping every remaining user, and with a function that disables
        // each of them.
        final Iterable< CachedUser >      cachedUsersWithContract = Streams.stream( cachedUsers )
                                                                           .filter( item -> Iterables.contains( badWeatherContractIds, item.getCurrentLaborUnionContractId() ) )
                                                                           .collect( ImmutableList.toImmutableList() );

        // for the current month we allow additional filtering, otherwise all users are disabled
        if ( currentMonth && !Iterables.isEmpty( cachedUsersWithContract ) ) {

            // Only the ids of the contract users go to the attendance queries; null ids are
            // dropped because ImmutableSet rejects null elements.
            final Iterable< Long >                 relevantUserIds             = Streams.stream( cachedUsersWithContract ).map( CachedUser::getId ).filter( Objects::nonNull ).collect( ImmutableSet.toImmutableSet() );
            final Function< CachedUser, Boolean > alreadyPresentBadWeatherFn   = this.alreadyBadWeatherEntered( relevantUserIds, referenceDate );
            // The released check is queried with the first day of the accounting month, while the
            // bad weather check uses the exact reference date.
            final Function< CachedUser, Boolean > releasedFn                   = this.postEditOrReleasedFn( relevantUserIds, accountingMonth.atDay( 1 ) );

            // join both functions
            final Function< CachedUser, Boolean > disabledUserFunction = cachedUser -> {

                // Both lookups run for every user, each a set lookup; a user is disabled when
                // either set holds its id.
                final Boolean released                             = releasedFn.apply( cachedUser );
                final Boolean alreadyBadWeatherOrPayrollMonthPostEdit = alreadyPresentBadWeatherFn.apply( cachedUser );

                return released || alreadyBadWeatherOrPayrollMonthPostEdit;
            };

            // apply filter
            final Iterable< AutoCompleteBucket< CachedUser > > autoCompleteBuckets = AutoCompleteRouteImpl.applyFilter( cachedUsersWithContract, filterText, false, disabledUserFunction );

            // Text filtering, scoring and the combined disabled flag are applied here, with role
            // filtering off.
            return this.mapper.map( autoCompleteBuckets );
        }

        // apply filter
        return this.mapper.map( AutoCompleteRouteImpl.applyFilter( cachedUsersWithContract, "", false, x -> true ) );
    }

    /**
     * Filters, ranks and wraps CachedUser candidates: optional role filter, then the all-terms
     * text filter, then scoring and sorting, and last one disabled flag per remaining user. The
     * result is copied into an ImmutableList, so the stream runs fully inside this call and
     * disabledFunction is applied exactly once per returned user.
     */
    @Nonnull
    private static Iterable< AutoCompleteBucket< CachedUser > > applyFilter( @NonNull final Iterable< CachedUser > users, @NonNull final String filterText, final boolean filterOnlyWithRole, @NonNull final Function< CachedUser, Boolean > disabledFunction ) {

        // With role filtering on, a user passes only if getRoleIds yields at least one element.
        final Predicate< CachedUser > filterByRole = filterOnlyWithRole
                                                     ? user -> !Iterables.isEmpty( user.getRoleIds() )
                                                     : user -> true;

        // Terms are folded with the same helper that folds the user text in filter, so both sides
        // compare in one folded form.
        final Iterable< String >              terms      = Streams.stream( SEARCH_SPLITTER.split( filterText ) ).map( ASCIIFoldingHelper::foldString ).collect( ImmutableList.toImmutableList() );
        // Blank text, including text of spaces only, skips the name check entirely; such text also
        // yields no terms.
        final Predicate< CachedUser >       filterByName = StringUtils.isNotBlank( filterText ) ? item -> AutoCompleteRouteImpl.filter( item, terms ) : item -> true;
        // The scorer gets the same term list, an empty one when no text was given, so ranking runs
        // for unfiltered lists too.
        final UserAutocompleteScorer< CachedUser >  scorer       = UserAutocompleteScorer.of( terms );
        final UserAutocompleteComparator            comparator   = UserAutocompleteComparator.of();

        return ImmutableList.copyOf(
                Streams.stream( users )
                       .filter( filterByRole )      // filter by role
                       .filter( filterByName )      // filter by name contains
                       .map( scorer::score )        // score each user
                       .sorted( comparator )        // sort by scoring
                       .map( ScoredUser::getUser )  // extract user
                       .map( item -> {
                           // The flag is computed after sorting, so a disabled user keeps its
                           // scored position rather than moving to the end.
                           final boolean disabledFlag = disabledFunction.apply( item );
                           return AutoCompleteBucket.of( item, disabledFlag );
                       } )  // map to AutoCompleteBucket
                       .iterator()
        );
    }

    /**
     * Same pipeline as the CachedUser overload minus the role filter; it shares the splitter,
     * folding, scorer and comparator, so both overloads match and rank alike.
     */
    @Nonnull
    private static Iterable< AutoCompleteBucket< CachedAutoCompleteUser > > applyFilter( @NonNull final Iterable< CachedAutoCompleteUser > users, @NonNull final String filterText, @NonNull final Function< CachedAutoCompleteUser, Boolean > disabledFunction ) {

        final Iterable< String >                           terms        = Streams.stream( SEARCH_SPLITTER.split( filterText ) ).map( ASCIIFoldingHelper::foldString ).collect( ImmutableList.toImmutableList() );
        final Predicate< CachedAutoCompleteUser >          filterByName = StringUtils.isNotBlank( filterText ) ? item -> AutoCompleteRouteImpl.filter( item, terms ) : item -> true;
        final UserAutocompleteScorer< CachedAutoCompleteUser >    scorer       = UserAutocompleteScorer.of( terms );
        final UserAutocompleteComparator                          comparator   = UserAutocompleteComparator.of();

        return ImmutableList.copyOf(
                Streams.stream( users )
                       .filter( filterByName )          // filter by name contains
                       .map( scorer::score )            // score each user
                       .sorted( comparator )            // sort by scoring
                       .map( ScoredUser::getUser )      // extract user
                       .map( item -> {
                           final boolean disabledFlag = disabledFunction.apply( item );
                           return AutoCompleteBucket.of( item, disabledFlag );
                       } )  // map to AutoCompleteBucket
                       .iterator()
        );
    }

    /**
     * Returns true when every folded term occurs, ignoring case, in the folded text of first name,
     * last name and personal number; an empty term list returns true. Example: terms anna and 42
     * against "Anna Berg 1042" both match, giving true, while against "Anna Berg 1043" the term 42
     * fails and the loop stops with false.
     */
    private static boolean filter( @NonNull final CachedAutoCompleteUser user, @NonNull final Iterable< String > foldedTerms ) {

        // Terms never contain a space, so no term can match across the space that separates two
        // fields.
        final String  text       = AutoCompleteRouteImpl.J.join( user.getFirstName(), user.getLastName(), user.getPersonalNumber() );
        final String  textFolded = ASCIIFoldingHelper.foldString( text );
        boolean ok = true;

        for ( final String foldedTerm : foldedTerms ) {
            // Each pass overwrites ok, so the break on the first miss is what keeps an earlier
            // failure from being hidden by a later match.
            ok = StringUtils.containsIgnoreCase( textFolded, foldedTerm );
            if ( !ok )
                break;
        }
        return ok;
    }

    /**
     * Same all-terms rule as the CachedAutoCompleteUser overload, applied to the CachedUser
     * fields.
     */
    private static boolean filter( @NonNull final CachedUser user, @NonNull final Iterable< String > foldedTerms ) {

        final String  text       = AutoCompleteRouteImpl.J.join( user.getFirstName(), user.getLastName(), user.getPersonalNumber() );
        final String  textFolded = ASCIIFoldingHelper.foldString( text );
        boolean ok = true;

        for ( final String foldedTerm : foldedTerms ) {
            ok = StringUtils.containsIgnoreCase( textFolded, foldedTerm );
            if ( !ok )
                break;
        }
        return ok;
    }

    /**
     * Loads the users with a released payroll in the month of the given date once and returns a
     * membership test on their ids; null user ids are dropped because ImmutableSet cannot hold
     * null.
     */
    @Nonnull
    private Function< CachedUser, Boolean > releasedPayrollFunctionForCachedUser( @NonNull final LocalDate referenceDate ) {

        // get user ids of all already released payroll months at given accounting month
        final Iterable< IAggregatedPayrollUser > releasePayrollsWithUser = this.payrollMonthHandler.releasedPayrollIdAndUserIdForMonth( referenceDate );
        // fetch only user ids, which are relevant
        final Iterable< Long > usersIdsWithReleaseState = Streams.stream( releasePayrollsWithUser ).map( IAggregatedPayrollUser::getUserId ).filter( Objects::nonNull )
                                                                .collect( ImmutableSet.toImmutableSet() );
        // The lambda captures the id set, so each call costs a set lookup and no query.
        return cameo -> Iterables.contains( usersIdsWithReleaseState, cameo.getId() );
    }

    /**
     * Loads, for the relevant ids and the given date, the users the attendance handler reports
     * with attendances in released payroll months, and returns a membership test on those ids.
     */
    @Nonnull
    private Function< CachedUser, Boolean > postEditOrReleasedFn( @NonNull final Iterable< Long > relevantUserIds, @NonNull final LocalDate referenceDate ) {

        // get user ids of all attendances in already released payroll months for the users
        final Iterable< IAggregatedAttendanceUser > badWeatherBlockedAttendances = this.attendanceHandler.releasedPayrollMonthAttendances( referenceDate, relevantUserIds );
        // fetch only user ids, which are relevant
        final Iterable< Long > usersIdsWithReleaseState = Streams.stream( badWeatherBlockedAttendances ).map( IAggregatedAttendanceUser::getUserId ).filter( Objects::nonNull ).collect(
                ImmutableSet.toImmutableSet() );

        // Captured set lookup; no query runs when the function is applied.
        return cameo -> Iterables.contains( usersIdsWithReleaseState, cameo.getId() );
    }

    /**
     * Loads, for the relevant ids, the users the attendance handler reports at the reference date
     * with a BAD_WEATHER or BAD_WEATHER_SICK day or an edited payroll month, and returns a
     * membership test on those ids.
     */
    @Nonnull
    private Function< CachedUser, Boolean > alreadyBadWeatherEntered( @NonNull final Iterable< Long > relevantUserIds, @NonNull final LocalDate referenceDate ) {

        // get user ids of all already present bad weather or bad weather sick (BAD_WEATHER, BAD_WEATHER_SICK) or edited payroll months
        final Iterable< IAggregatedAttendanceUser > attendancesAtSameDayForUsers = this.attendanceHandler.alreadyOfTypeOrPayrollMonthEdited( referenceDate,
                                                                                                                                              relevantUserIds,
                                                                                                                                              ImmutableSet.of( EAttendanceDayType.BAD_WEATHER,
                                                                                                                                                               EAttendanceDayType.BAD_WEATHER_SICK )
        );
        // fetch only user ids, which are relevant
        final Iterable< Long > alreadyKnownBadWeatherPresentUserIdsAtDay = Streams.stream( attendancesAtSameDayForUsers ).map( IAggregatedAttendanceUser::getUserId ).filter( Objects::nonNull )
                                                                                  .collect( ImmutableSet.toImmutableSet() );

        // Null user ids were filtered out before collecting, so the set holds only real ids and
        // the check is a plain lookup.
        return cameo -> Iterables.contains( alreadyKnownBadWeatherPresentUserIdsAtDay, cameo.getId() );
    }

}
