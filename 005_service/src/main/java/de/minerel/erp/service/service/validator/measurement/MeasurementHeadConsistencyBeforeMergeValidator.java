/*
 * Checks the head dates of a measurement update (project execution start, end and accounting
 * month) against configured windows before a merge. When all three requested values equal the
 * persisted ones, it accepts without checks. Otherwise it builds ranges around the requested start
 * and end and around today, and collects a detail for each violation from the inherited range and
 * ordering helpers. It then throws one BusinessRuleValidationException listing them all. Day
 * offsets come from ApplicationConfig.
 */
package de.minerel.erp.service.service.validator.measurement;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.measurement.MeasurementUpdateRequest;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.model.jpa.measurement.Measurement;

import java.time.LocalDate;
import java.util.List;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@SuppressWarnings ({"JavadocReference", "OverlyCoupledClass"})
@Service
@Order (value = -100)
public class MeasurementHeadConsistencyBeforeMergeValidator extends MeasurementBeforeMergeValidator {

    // Reason text for failures against the construction window and for the first accounting-month
    // check.
    private static final String MSG_ALLOWED_CONFIGURED_RANGE = "allowed configured range of this value";

    // Reason text for the second accounting-month check, against the window derived from project
    // start and end.
    private static final String MSG_TOO_FAR_FROM_PROJECT_END = "Too far from Project End";

    private final ApplicationConfig applicationConfig;

    /**
     * @inheritDoc
     */
    @Override
    public boolean validate(@NonNull final MeasurementUpdateBucket measurementUpdateBucket) {

        // Persisted values come from the entity and requested values from the request; only the
        // requested values are range-checked.
        final Measurement                                         measurement   = measurementUpdateBucket.getEntity();
        final MeasurementUpdateRequest                            updateRequest = measurementUpdateBucket.getRequest();
        final ImmutableList.Builder<RequestValidationException.Detail> detailBuilder = ImmutableList.builder();

        final LocalDate projectExecutionStartDatePersisted = measurement.getProjectExecutionStartDate();
        final LocalDate projectExecutionEndDatePersisted   = measurement.getProjectExecutionEndDate();
        final LocalDate accountingMonthPersisted           = measurement.getAccountingMonth();
        final LocalDate projectExecutionStartDateRequested = updateRequest.getProjectExecutionStartDate();
        final LocalDate projectExecutionEndDateRequested   = updateRequest.getProjectExecutionEndDate();
        final LocalDate accountingMonthRequested           = updateRequest.getAccountingMonth();

        // Guava's Objects.equal treats two nulls as equal, so leaving an already empty date empty
        // counts as unchanged. If any one of the three differs, all checks run, including those on
        // unchanged fields.
        final boolean equal = Objects.equal(projectExecutionStartDatePersisted, projectExecutionStartDateRequested) &&
                Objects.equal(projectExecutionEndDatePersisted, projectExecutionEndDateRequested) &&
                Objects.equal(accountingMonthPersisted, accountingMonthRequested);

        // if nothing changes, no checks necessary (old data stays valid)
        if (!equal) {

            // accounting month (ranges) must be as configured [-x, +y] from project start / end
            final Range<LocalDate> accountingMonthRange = rangeAround(projectExecutionStartDateRequested, applicationConfig.getValidationAccountingMinusDays(),
                            projectExecutionEndDateRequested, applicationConfig.getValidationAccountingPlusDays());

            // project start / end must be within allowed range [today - x, today + y] (configured)
            final Range<LocalDate> allowedConstructionDateRange = Range
                    .closed(DateTimeHelper.today().minusDays(applicationConfig.getValidationConstructionMinusDays()),
                            DateTimeHelper.today().plusDays(applicationConfig.getValidationConstructionPlusDays()));

            // Example: requested start S and end E with minus 30 and plus 60 give the window [S−30
            // days, E+60 days]. An accounting month outside that window adds one detail.
            detailBuilder
                    .addAll(checkWithinRangeIfSet(FieldNamesFactory.simpleFieldName(EField.ACCOUNTING_MONTH),
                                                  accountingMonthRequested,
                                                  accountingMonthRange,
                                                  MSG_ALLOWED_CONFIGURED_RANGE));

            // Start and end share the window [today − x days, today + y days], closed on both
            // sides.
            detailBuilder
                    .addAll(checkWithinRangeIfSet(FieldNamesFactory.simpleFieldName(EField.PROJECT_EXECUTION_START_DATE),
                                                  projectExecutionStartDateRequested,
                                                  allowedConstructionDateRange,
                                                  MSG_ALLOWED_CONFIGURED_RANGE));

            detailBuilder
                    .addAll(checkWithinRangeIfSet(FieldNamesFactory.simpleFieldName(EField.PROJECT_EXECUTION_END_DATE),
                                                  projectExecutionEndDateRequested,
                                                  allowedConstructionDateRange,
                                                  MSG_ALLOWED_CONFIGURED_RANGE));

            // Adds a detail when the requested dates are out of order; it reads the same request
            // values as the locals above.
            detailBuilder
                    .addAll(checkDateFollowsDate(FieldNamesFactory.simpleFieldName(EField.PROJECT_EXECUTION_START_DATE),
                                                 FieldNamesFactory.simpleFieldName(EField.PROJECT_EXECUTION_END_DATE),
                                                 updateRequest.getProjectExecutionStartDate(),
                                                 updateRequest.getProjectExecutionEndDate()));

            // Built like the accounting window but with the construction-accounting offsets, so
            // the accounting month is checked against two windows and can add two details.
            final Range<LocalDate> allowedConstructionDateRangeAfterProjectEnd = rangeAround(
                            projectExecutionStartDateRequested, applicationConfig.getValidationConstructionAccountingMinusDays(),
                            projectExecutionEndDateRequested, applicationConfig.getValidationConstructionAccountingPlusDays());

            detailBuilder
                    .addAll(checkWithinRangeIfSet(FieldNamesFactory.simpleFieldName(EField.ACCOUNTING_MONTH),
                                                  accountingMonthRequested,
                                                  allowedConstructionDateRangeAfterProjectEnd,
                                                  MSG_TOO_FAR_FROM_PROJECT_END));

            // All details are gathered first, so one exception reports every broken rule.
            final List<RequestValidationException.Detail> details = detailBuilder.build();

            if (!details.isEmpty()) {
                throw new BusinessRuleValidationException("Business Rules Validation Error", details);
            }

        }

        // Also reached directly when no head date changed.
        return true;

    }

    // Spring injects the configuration that holds the day offsets.
    public MeasurementHeadConsistencyBeforeMergeValidator(final ApplicationConfig applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    // A missing date leaves its side open; LocalDate.MIN / MAX keep both endpoints, which the range check reads.
    private static Range<LocalDate> rangeAround(final LocalDate start, final long minusDays, final LocalDate end, final long plusDays) {
        // Range.closed requires the lower bound not to lie above the upper one. If the requested
        // start minus minusDays still lies after end plus plusDays, it throws
        // IllegalArgumentException before any detail is built.
        return Range.closed(start == null ? LocalDate.MIN : start.minusDays(minusDays), end == null ? LocalDate.MAX : end.plusDays(plusDays));
    }

}
