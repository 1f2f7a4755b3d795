package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.UserGetBucket;
import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.internal.costcenter.ECostCenterFilterType;
import de.minerel.erp.service.model.internal.dashboard.IReportCountStringLong;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.UserRepository;
import de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.internal.costcenter.ECostCenterFilterType.ALL;
import static de.minerel.erp.service.model.internal.costcenter.ECostCenterFilterType.EQ;
import static de.minerel.erp.service.model.internal.costcenter.ECostCenterFilterType.STARTS_WITH;
import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;
import static de.minerel.erp.service.repository.UserRepository.filter;
import static org.apache.commons.lang3.StringUtils.left;
import static org.apache.commons.lang3.StringUtils.length;
import static org.apache.commons.lang3.StringUtils.replaceAll;
import static org.apache.commons.lang3.StringUtils.rightPad;
import static org.springframework.data.jpa.domain.Specification.where;

/**
 * Handler for user aspects
 */
@Service
public class UserHandler extends BaseHandler<User> {

	private static final Logger LOG = LogManager.getLogger(UserHandler.class);

	/**
	 * underlying repository
	 */
	private final UserRepository repository;

	@Override
	protected Class<User> clazz() {
		return User.class;
	}

	/**
	 * constructor
	 * @param standardPersistenceHelper standard persistence helper
	 * @param repository repository
	 */
	@SuppressWarnings("ClassEscapesDefinedScope")
	@Autowired
	public UserHandler(final StandardPersistenceHelper standardPersistenceHelper, final UserRepository repository) {
		super(standardPersistenceHelper, repository);
		this.repository = repository;
	}

	@Override
	@Nonnull
	protected User beforeUpdate(@NonNull final User item) {
		// A changed user must be reindexed and reported again, so both states are reset before
		// saving. markIndexed and markPsxNotified move them forward again later.
		item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
		item.setPsxNotifyState(EPsxNotifyState.NOT_NOTIFIED);
		return item;
	}

	@Override
	@Nonnull
	protected User beforeDelete(@NonNull final User item) {
		// Deletion resets the same states as an update, so the search index and the PSX
		// notification pick up the removal.
		item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
		item.setPsxNotifyState(EPsxNotifyState.NOT_NOTIFIED);
		return item;
	}

	@Override
	@Nonnull
	protected User afterUpdate(@NonNull final User item) {
		return item;
	}
	
	@Override
	@Nonnull
	protected User afterDelete(@NonNull final User item) {
		return item;
	}

	/**
	 * get a collection of items by IDs if all are present, fail otherwise
	 * @param givenIDs item IDs
	 * @return items
	 */
	@Nonnull
	public Iterable<User> byIdsFailing(@NonNull final Iterable<Long> givenIDs) {
		final List<User> usersByIds = this.repository.findAllById(givenIDs);
		final Iterable<Long> foundIDs = IterableHelper.stream(usersByIds).map(User::getId)
				.collect(Collectors.toSet());

		// Any requested ID with no stored row fails the whole call, and all missing IDs are listed
		// in the message. Duplicate IDs in the input collapse in the set, so they never count as
		// missing.
		final SetView<Long> difference = Sets.difference(ImmutableSet.copyOf(givenIDs),
				ImmutableSet.copyOf(foundIDs));
		final Set<Long> resultSet = difference
				.immutableCopy();

		if (!resultSet.isEmpty()) {
			final String idsNotFound = ID_JOINER.join(resultSet);
			throw ResourceNotFoundException.of(User.class.getSimpleName(), simpleFieldName(EField.ID), idsNotFound);
		}

		// The result holds only found rows in repository order, not in the order of givenIDs.
		return ImmutableList.copyOf(usersByIds);
	}

	/**
	 * get a collection of items by refs
	 *
	 * @param referenceIds item refs
	 * @return items
	 */
	@Nonnull
	public Iterable<User> byReferenceIdsNotFailing(@NonNull final Iterable<String> referenceIds) {
		final List<User> usersByReferenceIds = this.repository.findAllByReferenceIdIn(referenceIds);
		return ImmutableList.copyOf(usersByReferenceIds);
	}

	/**
	 * fetch a user by username
	 * @param username username
	 * @return user
	 */
	@Nonnull
	public User byNameFailing(@NonNull final String username) {
		final Optional<User> userCandidate = this.byNameNotFailing(username);

		if (userCandidate.isEmpty()) {
			throw ResourceNotFoundException.of(User.class.getSimpleName(), simpleFieldName(EField.USER__NAME), username);
		}

		return userCandidate.get();
	}

	/**
	 * fetch a user by personal number
	 * @param personalNumber personal number
	 * @return user
	 */
	@Nonnull
	public User byPersonalNumberFailing(@NonNull final Integer personalNumber) {
		// Explicit guard kept alongside the Lombok annotation. A null personal number fails here
		// before any lookup.
		if (personalNumber == null) {
			throw new NullPointerException("personalNumber is marked non-null but is null");
		}

		final Optional<User> userCandidate = this.byPersonalNumberNotFailing(personalNumber);

		if (userCandidate.isEmpty()) {
			throw ResourceNotFoundException.of(User.class.getSimpleName(), simpleFieldName(EField.USER__PERSONAL_NUMBER), Integer.toString(personalNumber));
		}

		return userCandidate.get();
	}
	
	/**
	 * fetch a user by email address
	 * @param username username
	 * @return user
	 */
	@Nonnull
	public Optional<User> byEmailNotFailing(@NonNull final String username) {
		return this.repository.findOneByEmailIgnoreCase(username);
	}

	/**
	 * fetch a user by username
	 * @param username username
	 * @return user
	 */
	@Nonnull
	public Optional<User> byNameNotFailing(@NonNull final String username) {
		return this.repository.findOneByUsernameIgnoreCase(username);
	}

	/**
	 * fetch a user by personal number
	 * @param personalNumber personal number
	 * @return user
	 */
	@Nonnull
	public Optional<User> byPersonalNumberNotFailing(@NonNull final Integer personalNumber) {
		return this.repository.findOneByPersonalNumber(personalNumber);
	}

	/**
	 * fetch a user by reference id or fail
	 *
	 * @param referenceId reference id
	 * @return user
	 */
	@Nonnull
	public User byReferenceIdFailing(@NonNull final String referenceId) {
		final Optional<User> userCandidate = this.byReferenceIdNotFailing(referenceId);

		if (userCandidate.isEmpty()) {
			throw ResourceNotFoundException.of(User.class.getSimpleName(), simpleFieldName(EField.REFERENCE_ID), referenceId);
		}

		return userCandidate.get();
	}

	/**
	 * fetch the default user or fail
	 * @return user
	 */
	@Nonnull
	public User byDefaultFailing() {
		final Optional<User> userCandidate = this.repository.findOneByFlagSyncDefault(true);

		if (userCandidate.isEmpty()) {
			throw ResourceNotFoundException.of(User.class.getSimpleName(), simpleFieldName(EField.FLAG_SYNC_DEFAULT), "true");
		}

		return userCandidate.get();
	}

	/**
	 * fetch a user by reference id
	 *
	 * @param referenceId reference id
	 * @return user
	 */
	@Nonnull
	public Optional<User> byReferenceIdNotFailing(@NonNull final String referenceId) {
		return this.repository.findOneByReferenceId(referenceId);
	}

	/**
	 * get a page of users by search term
	 *
	 * @param page     page index
	 * @param size     page size
	 * @param filterText filter text
	 * @return page
	 */
	@Nonnull
	public Page<User> page(final int page, final int size, @NonNull final String filterText) {
		final PageRequest pageRequest = PageRequest.of(page, size);
		// Free-text paging with no date restriction. The contract and month-truncation flags are
		// both enabled.
		final Specification<User> filter = UserRepository.filter(filterText, Range.all(), true, true);
		return this.repository.findAll(where(filter), pageRequest);
	}

	/**
	 * test if there is another user with the given username
	 * @param user user
	 * @param userName username
	 * @return true if so
	 */
	public boolean anotherUserWithSameUsername(@NonNull final User user, @NonNull final String userName) {
		final Long id = user.getId();

		return this.userWithSameUsername(id, userName).isPresent();
	}

	/**
	 * test if there is another user with the given personal number
	 * @param user user
	 * @param personalNumber personal number
	 * @return true if so
	 */
	public boolean anotherUserWithSamePersonalNumber(@NonNull final User user, @NonNull final Integer personalNumber) {
		final Long id = user.getId();

		return this.userWithSamePersonalNumber(id, personalNumber).isPresent();
	}

	/**
	 * fetch a user for a given id and personal number (we exclude the user for the given candidate)
	 * @param id id
	 * @param personalNumber personal number
	 * @return user
	 */
	@Nonnull
	public Optional<User> userWithSamePersonalNumber(@Nullable final Long id, @NonNull final Integer personalNumber) {
		// Without an id, for a user not yet saved, any match counts as a duplicate. With an id,
		// the user's own row is excluded.
		if (null != id) {
			return this.repository.findOneByPersonalNumberAndIdNot(personalNumber, id);
		} else {
			return this.repository.findOneByPersonalNumber(personalNumber);
		}
	}

	/**
	 * fetch a user for a given username (we exclude the user for the given candidate)
	 * @param id id
	 * @param userName username
	 * @return user
	 */
	@Nonnull
	public Optional<User> userWithSameUsername(@Nullable final Long id, @NonNull final String userName) {
		/* make sure the user name is lower case and trimmed */
		final String safeUserName = StringUtils.lowerCase(StringUtils.trimToEmpty(userName));

		if (null != id) {
			return this.repository.findOneByUsernameIgnoreCaseAndIdNot(safeUserName, id);
		} else {
			return this.repository.findOneByUsernameIgnoreCase(safeUserName);
		}
	}

	/**
	 * fetch all employees in a cost center, subject to a filter
	 *
	 * @param costCenterFilter cost center filter
	 * @param referenceDate    reference date
	 * @return employees in cost center
	 */
	@Nonnull
	public Iterable<User> usersInCostCenter(@NonNull final CostCenterFilter costCenterFilter, @NonNull final LocalDate referenceDate) {
		final String costCenter = costCenterFilter.getCostCenter();
		final ECostCenterFilterType costCenterFilterType = costCenterFilter.getCostCenterFilterType();

		if (STARTS_WITH == costCenterFilterType) {
			return this.repository.usersInCostCenterStartWith(referenceDate, costCenter);
		} else if (EQ == costCenterFilterType) {
			return this.repository.usersInCostCenterEQ(referenceDate, costCenter);
		} else if (ALL == costCenterFilterType) {
			// ALL is a prefix search with an empty prefix. Any other filter type, including null,
			// yields an empty result rather than an error.
			return this.repository.usersInCostCenterStartWith(referenceDate, "");
		}

		return ImmutableList.of();
	}

	/**
	 * get number of users per cost center at given date
	 * @param referenceDate reference date
	 * @return numbers of users per cost center
	 */
	@Nonnull
	public Iterable<IReportCountStringLong> usersPerCostCenter(@NonNull final LocalDate referenceDate) {
		return this.repository.usersPerCostCenter(referenceDate);
	}

	/**
	 * fetch active manager in cost center
	 *
	 * @param costCenterFilter cost center filter
	 * @param referenceDate    date to reference
	 * @return user
	 */
	@Nonnull
	public Optional<User> currentManagerNotFailing(@NonNull final CostCenterFilter costCenterFilter,
	                                               @NonNull final LocalDate referenceDate) {

		final String costCenter = costCenterFilter.getCostCenter();

		/* first try exactly, then shorten the cost center step by step */
		for (int i = 0; i < 3; ++i) {
			final String costCenterPadded = StringUtils.rightPad(StringUtils.left(costCenter, 3 - i), 3, "0");
			final Iterable<User> users =
					this.repository.managersInCostCenter(referenceDate, costCenterPadded);

			if (!Iterables.isEmpty(users)) {
				return Optional.ofNullable(Iterables.get(users, 0));
			}
		}

		return Optional.empty();
	}

	/**
	 * fetch the current manager of a given user or empty
	 * we rely on the current user cost center assignment of the user, this may lead to
	 * unusual behaviour when the user is already dropped from a cost center
	 *
	 * @param user          the user to query for
	 * @param referenceDate date to reference
	 * @return possibly empty optional of the manager user
	 */
	@Nonnull
	public Optional<User> currentManagerNotFailing(@NonNull final User user,
	                                               @NonNull final LocalDate referenceDate) {
		final Optional<UserCostCenter> costCenterCandidate =
				EmployeeHelper.currentUserCostCenterNotFailing(user, referenceDate);

		/* get the current manager of a cost center if it exists */
		return costCenterCandidate.flatMap(s -> this.currentManagerNotFailing(s, referenceDate));
	}

	/**
	 * fetch the current manager of a given user or empty
	 *
	 * @param userCostCenter the user cost center to query for
	 * @param referenceDate  date to reference
	 * @return possibly empty optional of the manager user
	 */
	@Nonnull
	public Optional<User> currentManagerNotFailing(@NonNull final UserCostCenter userCostCenter,
	                                               @NonNull final LocalDate referenceDate) {
		final String costCenter = userCostCenter.getCostCenter();
		final Boolean flagLead = userCostCenter.getFlagLead();

		// Null or FALSE lead flags count as a plain member, so the search starts at the member's
		// own cost center.
		final boolean fetchParent = Objects.equals(Boolean.TRUE, flagLead);

		/* strip zeroes at the back */
		final String startingPoint;
		if (fetchParent) {
			/* we need to fetch the parent with cost center one up */
			final String costCenterWithoutTrailingZero = replaceAll(costCenter, "0+$", "");
			final String costCenterParentWithoutZero =
					left(costCenterWithoutTrailingZero, length(costCenterWithoutTrailingZero) - 1);
			final String costCenterParent =
					rightPad(costCenterParentWithoutZero, 3, "0");

			startingPoint = costCenterParent;
		} else {
			/* choose the given cost center as starting point */
			startingPoint = costCenter;
		}

		/* now try to find the manager of the cost center */
		for (int i = 0; i < 3; ++i) {
			final String costCenterPadded = rightPad(left(startingPoint, 3 - i), 3, "0");
			final Iterable<User> users =
					this.repository.managersInCostCenter(referenceDate, costCenterPadded);

			if (!Iterables.isEmpty(users)) {
				return Optional.ofNullable(Iterables.get(users, 0));
			}
		}

		return Optional.empty();
	}

	/**
	 * prepare a user for delivery - add manager information
	 *
	 * @param user user
	 * @return bucket
	 */
	@Nonnull
	public UserGetBucket userGetBucket(@NonNull final User user) {
		// Manager and cost center are resolved for today, while the wage estimate uses the current
		// month. A missing cost center gives a null manager and an empty cost center string.
		final Optional<UserCostCenter> costCenterCandidate = EmployeeHelper.currentUserCostCenterNotFailing(user, DateTimeHelper.today());
		final Optional<User> managerCandidate = costCenterCandidate.flatMap(s -> this.currentManagerNotFailing(s, DateTimeHelper.today()));
		/* estimate wage per hour */
		final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHourNullable(YearMonth.now(),
				user);

		/* sanitize values */
		return UserGetBucket.of(user,
				managerCandidate.orElse(null),
				costCenterCandidate.map(UserCostCenter::getCostCenter).orElse(""),
				/* effective wage per hour which is an estimate right away, do not fail for a one off estimation */
				effectiveWagePerHour);
	}

	/**
	 * fetch the users with a disable date smaller than or equal to the given date
	 *
	 * @param referenceDate date to reference
	 * @return users
	 */
	@Nonnull
	public Iterable<User> usersWithDisableDateLTE(@NonNull final LocalDate referenceDate) {
		return this.repository.findAllByDisableDateLessThanEqual(referenceDate);
	}

	/**
	 * get a page of users with an additional filter
	 *
	 * @param pageable pageable
	 * @param referenceDateRange reference date range
	 * @return page of items
	 */
	@Nonnull
	public Page<User> page(@Nonnull final Pageable pageable, @NonNull final Range<LocalDate> referenceDateRange) {
		// Defaults: contract considered and dates truncated to full months.
		return this.page(pageable, referenceDateRange, true, true);
	}

	/**
	 * get a page of users with an additional filter
	 *
	 * @param pageable           pageable
	 * @param referenceDateRange reference date range
	 * @param considerContract   consider the contract
	 * @param truncateDateToMonth truncate dates to full months
	 * @return page of items
	 */
	@Nonnull
	public Page<User> page(@Nonnull final Pageable pageable, @NonNull final Range<LocalDate> referenceDateRange,
	                       final boolean considerContract, final boolean truncateDateToMonth) {

		return this.repository.findAll(where(filter("", referenceDateRange, considerContract, truncateDateToMonth)), pageable);
	}

	/**
	 * return true if there are dirty items that need processing
	 *
	 * @return true/false
	 */
	public boolean dirty() {
		// Only existence matters, so a single row with state UNKNOWN or NOT_INDEXED is fetched.
		return !this.repository.findAllUnIndexed(ImmutableSet.of(ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED),
				PageRequest.of(0, 1)).isEmpty();
	}

	/**
	 * return a batch of dirty item
	 *
	 * @param max max number of items to return
	 * @return page of users
	 */
	@Nonnull
	public Iterable<User> dirtyPage(final int max) {
		// Oldest updates come first, and id breaks ties, so batches follow a stable order. Rows
		// leave the set only once markIndexed runs.
		return this.repository.findAllUnIndexed(ImmutableSet.of(ESearchIndexState.UNKNOWN,
						ESearchIndexState.NOT_INDEXED),
				PageRequest.of(0, max,
						Sort.by(Sort.Direction.ASC, "updatedOn", "id")));
	}

	/**
	 * mark the given users as indexed
	 *
	 * @param itemsProcessed items processed
	 * @return number of users updated
	 */
	public int markIndexed(@NonNull final Iterable<User> itemsProcessed) {
		// Users without an id are skipped. An empty input updates nothing and returns 0.
		final ImmutableSet<Long> userIds =
				/* extract all ids from the items processed */
				Streams.stream(itemsProcessed)
						.map(User::getId)
						.filter(Objects::nonNull)
						.collect(ImmutableSet.toImmutableSet());

		return this.repository.updateSearchIndexState(ESearchIndexState.INDEXED, userIds);
	}

	/**
	 * get next user not notified for PSX purpose
	 *
	 * @return user if found
	 */
	@Nonnull
	public List<User> nextNotNotified() {
		// Returns at most one user, and an empty list when every user is notified.
		return this.repository.nextNotNotified(PageRequest.of(0, 1));
	}

	/**
	 * mark a user as notified
	 *
	 * @param userId user id
	 * @return count of updated users
	 */
	public int markPsxNotified(final long userId) {
		return this.repository.updatePsxNotifyState(EPsxNotifyState.NOTIFIED, ImmutableSet.of(userId));
	}
}
