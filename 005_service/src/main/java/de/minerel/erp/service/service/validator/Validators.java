/*
 * Builds one validation run per operation. The Spring-managed Validators service holds every
 * injected validator list. Each factory method wraps one input bucket, together with the matching
 * lists, in a small builder. Most builders need the caller to chain selector methods, which copy
 * whole groups into per-builder mutable lists, and then call validate, which walks those lists in
 * a fixed order and passes the bucket to each validator. The boolean validate methods ignore what
 * the validators return, so they either return true or let a validator's exception propagate; the
 * invoice builder instead gathers and returns the validators' results.
 */
package de.minerel.erp.service.service.validator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;

import de.minerel.erp.common.request.user.UserUpdateRequest;
import de.minerel.erp.service.model.internal.employee.payroll.AttendanceResetBucket;
import de.minerel.erp.service.model.internal.employee.payroll.AttendanceUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthResetBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollStateChangeBucket;
import de.minerel.erp.service.model.internal.invoice.InvoiceValidationBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementChangeBucket;
import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.QStageStateUpdateBucket;
import de.minerel.erp.service.model.internal.quotation.StageUpdateBucket;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.validator.base.BaseValidator;
import de.minerel.erp.service.service.validator.invoice.InvoiceBeforeChangeValidator;
import de.minerel.erp.service.service.validator.invoice.InvoiceBeforeStateChangeValidator;
import de.minerel.erp.service.service.validator.invoice.InvoiceBeforeUpdateValidator;
import de.minerel.erp.service.service.validator.measurement.MeasurementBeforeCreateValidator;
import de.minerel.erp.service.service.validator.measurement.MeasurementBeforeMergeValidator;
import de.minerel.erp.service.service.validator.measurement.MeasurementBeforeStateChangeValidator;
import de.minerel.erp.service.service.validator.measurement.MeasurementBeforeUpdateValidator;
import de.minerel.erp.service.service.validator.payroll.AttendanceBeforeMergeValidator;
import de.minerel.erp.service.service.validator.payroll.AttendanceBeforeResetValidator;
import de.minerel.erp.service.service.validator.payroll.PayrollBeforeMergeValidator;
import de.minerel.erp.service.service.validator.payroll.PayrollBeforeResetValidator;
import de.minerel.erp.service.service.validator.payroll.PayrollBeforeStateChangeValidator;
import de.minerel.erp.service.service.validator.quotation.QStageBeforeUpdateValidator;
import de.minerel.erp.service.service.validator.user.UserUpdateRequestValidator;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.val;

import org.springframework.stereotype.Service;

import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.contains;

/**
 * The Lombok all-args constructor is the only constructor, so Spring fills each list field through
 * it; a List parameter receives the beans of that element type. The fields are never reassigned.
 * Each factory call hands them to a new builder that copies them, so a selection made on one
 * builder never reaches another.
 */
@Service
@AllArgsConstructor
public final class Validators {

  /**
   * baseValidators goes to the measurement, stage and stage-state builders. BaseValidator must
   * therefore accept a MeasurementUpdateBucket, a StageUpdateBucket and a QStageStateUpdateBucket
   * in its validate call.
   */
  private List<BaseValidator>                        baseValidators;
  private List<InvoiceBeforeUpdateValidator>         invoiceBeforeUpdateValidators;
  private List<InvoiceBeforeStateChangeValidator>    invoiceBeforeStateChangeValidators;
  private List<MeasurementBeforeCreateValidator>     measurementBeforeCreateValidators;
  private List<MeasurementBeforeMergeValidator>      measurementBeforeMergeValidators;
  private List<MeasurementBeforeUpdateValidator>     measurementBeforeUpdateValidators;
  private List<MeasurementBeforeStateChangeValidator> measurementBeforeStateChangeValidators;

  private List<PayrollBeforeMergeValidator>        payrollBeforeMergeValidators;
  private List<PayrollBeforeResetValidator>        payrollBeforeResetValidators;
  private List<PayrollBeforeStateChangeValidator>  payrollBeforeStateChangeValidators;
  private List<AttendanceBeforeMergeValidator>     attendanceBeforeMergeValidators;
  private List<AttendanceBeforeResetValidator>    attendanceBeforeResetValidations;
  private List<UserUpdateRequestValidator>        userUpdateRequestValidators;
  private List<QStageBeforeUpdateValidator>       stageBeforeUpdateValidators;

  @Nonnull
  public MeasurementValidation measurementValidation( @NonNull final MeasurementUpdateBucket measurementUpdateBucket ) {
    return new MeasurementValidation( measurementUpdateBucket,
            baseValidators,
            measurementBeforeCreateValidators,
            measurementBeforeMergeValidators,
            measurementBeforeUpdateValidators );
  }

  /**
   * No base validators are passed, so invoice runs use only the invoice update and state-change
   * groups.
   */
  @Nonnull
  public InvoiceValidation invoiceValidation( @NonNull final InvoiceValidationBucket validationBucket ) {
    return new InvoiceValidation( validationBucket,
            invoiceBeforeUpdateValidators,
            invoiceBeforeStateChangeValidators );
  }

  /**
   * Overloaded with the next method on the bucket type. A StageUpdateBucket yields a builder whose
   * stage validators run unconditionally, while a QStageStateUpdateBucket yields one that can run
   * only base validators.
   */
  @Nonnull
  public StageValidation stageValidation( @NonNull final StageUpdateBucket stageUpdateBucket ) {
    return new StageValidation( stageUpdateBucket, baseValidators, stageBeforeUpdateValidators );
  }

  @Nonnull
  public StageStateValidation stageValidation( @NonNull final QStageStateUpdateBucket updateBucket ) {
    return new StageStateValidation( updateBucket, baseValidators );
  }

  /**
   * The returned builder has no selector methods; its validate runs every measurement state-change
   * validator.
   */
  @Nonnull
  public MeasurementStateChangeValidation measurementStateChange( @NonNull final MeasurementChangeBucket measurementChangeBucket ) {
    return new MeasurementStateChangeValidation( measurementChangeBucket, measurementBeforeStateChangeValidators );
  }

  /**
   * Takes the whole group of attendance buckets at once; each merge validator later receives the
   * iterable as one argument, not one bucket at a time.
   */
  @Nonnull
  public AttendanceUpdateValidation attendanceUpdate( @NonNull final Iterable<AttendanceUpdateBucket> updateBuckets ) {
    return new AttendanceUpdateValidation( updateBuckets, attendanceBeforeMergeValidators );
  }

  @Nonnull
  public AttendanceResetValidation attendanceReset( @NonNull final AttendanceResetBucket resetBucket ) {
    return new AttendanceResetValidation( resetBucket, attendanceBeforeResetValidations );
  }

  /**
   * The returned builder runs nothing unless beforeMerge is called before validate.
   */
  @Nonnull
  public PayrollMonthUpdateValidation payrollMonthUpdate( @NonNull final PayrollMonthUpdateBucket updateBucket ) {
    return new PayrollMonthUpdateValidation( updateBucket, payrollBeforeMergeValidators );
  }

  @Nonnull
  public PayrollMonthResetValidation payrollMonthReset( @NonNull final PayrollMonthResetBucket bucket ) {
    return new PayrollMonthResetValidation( bucket, payrollBeforeResetValidators );
  }

  /**
   * The state-change builder likewise needs validStateChange before validate checks anything.
   */
  @Nonnull
  public PayrollMonthStateChangeValidation payrollMonthStateChange( @NonNull final PayrollStateChangeBucket stateChangeBucket ) {
    return new PayrollMonthStateChangeValidation( stateChangeBucket, payrollBeforeStateChangeValidators );
  }

  /**
   * Each user-update validator receives both the stored User and the request in a single call.
   */
  @Nonnull
  public UserUpdateRequestValidation beforeUserUpdate( @NonNull final User user,
                                                       @NonNull final UserUpdateRequest userUpdateRequest ) {
    return new UserUpdateRequestValidation( user, userUpdateRequest, userUpdateRequestValidators );
  }

  /**
   * Runs all measurement state-change validators against one change bucket, with no selection
   * step.
   */
  public static class MeasurementStateChangeValidation {

    @NonNull
    private final MeasurementChangeBucket              measurementChangeBucket;
    @NonNull
    private final List<MeasurementBeforeStateChangeValidator> beforeStateChangeValidators;

    public MeasurementStateChangeValidation( @NonNull final MeasurementChangeBucket measurementChangeBucket,
                                             @NonNull final List<MeasurementBeforeStateChangeValidator> beforeStateChangeValidators ) {
      this.measurementChangeBucket = measurementChangeBucket;
      // ImmutableList.copyOf takes a snapshot, so later changes to the service's list do not reach
      // this builder. It throws NullPointerException if the list holds a null element. Every
      // builder below copies its lists the same way.
      this.beforeStateChangeValidators = ImmutableList.copyOf( beforeStateChangeValidators );
    }

    /**
     * Validators run in list order, and the first one that throws ends the loop, skipping the
     * rest. A return of true therefore means every validator completed.
     */
    public boolean validate() {
      for ( val beforeStateChangeValidator : beforeStateChangeValidators ) {
        beforeStateChangeValidator.validate( measurementChangeBucket );
      }

      return true;
    }
  }

  /**
   * Keeps each full group next to a selected list for that group, and validate reads only the
   * selected lists. A group whose selector was never called is skipped. Example:
   * validBase().validBeforeUpdate().validate() runs the base validators, then the update
   * validators, and neither the create nor the merge ones.
   */
  public static class MeasurementValidation {

    @NonNull
    private final MeasurementUpdateBucket                  measurementUpdateBucket;
    @NonNull
    private final List<BaseValidator>                        baseValidators;
    @NonNull
    private final List<MeasurementBeforeCreateValidator>     measurementBeforeCreateValidators;
    @NonNull
    private final List<MeasurementBeforeMergeValidator>      measurementBeforeMergeValidators;
    @NonNull
    private final List<MeasurementBeforeUpdateValidator>     measurementBeforeUpdateValidators;
    @NonNull
    private final List<BaseValidator>                        selectedBaseValidators                         = Lists.newArrayList();
    @NonNull
    private final List<MeasurementBeforeCreateValidator>     selectedMeasurementBeforeCreateValidators      = Lists.newArrayList();
    @NonNull
    private final List<MeasurementBeforeMergeValidator>      selectedMeasurementBeforeMergeValidators       = Lists.newArrayList();
    @NonNull
    private final List<MeasurementBeforeUpdateValidator>     selectedMeasurementBeforeUpdateValidators      = Lists.newArrayList();

    public MeasurementValidation( @NonNull final MeasurementUpdateBucket measurementUpdateBucket,
                                  @NonNull final List<BaseValidator> baseValidators,
                                  @NonNull final List<MeasurementBeforeCreateValidator> measurementBeforeCreateValidators,
                                  @NonNull final List<MeasurementBeforeMergeValidator> measurementBeforeMergeValidators,
                                  @NonNull final List<MeasurementBeforeUpdateValidator> measurementBeforeUpdateValidators ) {
      this.measurementUpdateBucket = measurementUpdateBucket;
      this.baseValidators = ImmutableList.copyOf( baseValidators );
      this.measurementBeforeCreateValidators = ImmutableList.copyOf( measurementBeforeCreateValidators );
      this.measurementBeforeMergeValidators = ImmutableList.copyOf( measurementBeforeMergeValidators );
      this.measurementBeforeUpdateValidators = ImmutableList.copyOf( measurementBeforeUpdateValidators );
    }

    @Nonnull
    public MeasurementValidation validBase() {
      // Calling a selector twice adds its group twice, and each of those validators then runs
      // twice in validate; this applies to every selector in this file.
      selectedBaseValidators.addAll( this.baseValidators );
      return this;
    }

    @Nonnull
    public MeasurementValidation validBeforeCreate() {
      selectedMeasurementBeforeCreateValidators.addAll( this.measurementBeforeCreateValidators );
      return this;
    }

    @Nonnull
    public MeasurementValidation validBeforeMerge() {
      selectedMeasurementBeforeMergeValidators.addAll( this.measurementBeforeMergeValidators );
      return this;
    }

    @Nonnull
    public MeasurementValidation validBeforeUpdate() {
      selectedMeasurementBeforeUpdateValidators.addAll( this.measurementBeforeUpdateValidators );
      return this;
    }

    /**
     * The groups run in the fixed order base, create, merge, update, whatever order the selectors
     * were called in, and each group keeps its injected list order. Return values are not read, so
     * the result is true unless a validator throws, which stops the remaining checks.
     */
    public boolean validate() {
      for ( val baseValidator : selectedBaseValidators ) {
        baseValidator.validate( measurementUpdateBucket );
      }
      for ( val measurementBeforeCreateValidator : selectedMeasurementBeforeCreateValidators ) {
        measurementBeforeCreateValidator.validate( measurementUpdateBucket );
      }
      for ( val measurementBeforeMergeValidator : selectedMeasurementBeforeMergeValidators ) {
        measurementBeforeMergeValidator.validate( measurementUpdateBucket );
      }
      for ( val measurementBeforeUpdateValidator : selectedMeasurementBeforeUpdateValidators ) {
        measurementBeforeUpdateValidator.validate( measurementUpdateBucket );
      }

      return true;
    }
  }

  /**
   * Selects and runs the payroll state-change validators. Both lists hold
   * PayrollBeforeStateChangeValidator instances, including the ones named beforeMerge.
   */
  public static class PayrollMonthStateChangeValidation {

    @NonNull
    private final PayrollStateChangeBucket              payrollStateChangeBucket;
    @NonNull
    private final List<PayrollBeforeStateChangeValidator> beforeMergeValidators;
    @NonNull
    private final List<PayrollBeforeStateChangeValidator> selectedBeforeMergeValidators = Lists.newArrayList();

    public PayrollMonthStateChangeValidation( @NonNull final PayrollStateChangeBucket payrollStateChangeBucket,
                                              @NonNull final List<PayrollBeforeStateChangeValidator> payrollBeforeStateChangeValidators ) {
      this.payrollStateChangeBucket = payrollStateChangeBucket;
      beforeMergeValidators = ImmutableList.copyOf( payrollBeforeStateChangeValidators );
    }

    /**
     * Without this call, validate runs nothing and returns true.
     */
    @Nonnull
    public PayrollMonthStateChangeValidation validStateChange() {
      selectedBeforeMergeValidators.addAll( beforeMergeValidators );
      return this;
    }

    public boolean validate() {
      for ( val beforeMergeValidator : selectedBeforeMergeValidators ) {
        beforeMergeValidator.validate( payrollStateChangeBucket );
      }
      return true;
    }
  }

  /**
   * Selects and runs the payroll merge validators against one month update bucket; the only
   * selector is beforeMerge.
   */
  public static class PayrollMonthUpdateValidation {

    @NonNull
    private final PayrollMonthUpdateBucket              payrollMonthUpdateBucket;
    @NonNull
    private final List<PayrollBeforeMergeValidator>       beforeMergeValidators;
    @NonNull
    private final List<PayrollBeforeMergeValidator>       selectedBeforeMergeValidators = Lists.newArrayList();

    public PayrollMonthUpdateValidation( @NonNull final PayrollMonthUpdateBucket payrollMonthUpdateBucket,
                                         @NonNull final List<PayrollBeforeMergeValidator> payrollBeforeMergeValidators ) {
      this.payrollMonthUpdateBucket = payrollMonthUpdateBucket;
      beforeMergeValidators = ImmutableList.copyOf( payrollBeforeMergeValidators );
    }

    @Nonnull
    public PayrollMonthUpdateValidation beforeMerge() {
      selectedBeforeMergeValidators.addAll( beforeMergeValidators );
      return this;
    }

    /**
     * Returns true unless a validator throws; validator return values are not read.
     */
    public boolean validate() {
      for ( val beforeMergeValidator : selectedBeforeMergeValidators ) {
        beforeMergeValidator.validate( payrollMonthUpdateBucket );
      }
      return true;
    }

  }

  /**
   * The same shape for month resets. The constructor parameter is named for merge validators but
   * receives the reset group from payrollMonthReset, and beforeReset is the only selector.
   */
  public static class PayrollMonthResetValidation {

    @NonNull
    private final PayrollMonthResetBucket               payrollMonthResetBucket;
    @NonNull
    private final List<PayrollBeforeResetValidator>       beforeResetValidators;
    @NonNull
    private final List<PayrollBeforeResetValidator>       selectedBeforeResetValidators = Lists.newArrayList();

    public PayrollMonthResetValidation( @NonNull final PayrollMonthResetBucket payrollMonthResetBucket,
                                        @NonNull final List<PayrollBeforeResetValidator> payrollBeforeMergeValidators ) {
      this.payrollMonthResetBucket = payrollMonthResetBucket;
      beforeResetValidators = ImmutableList.copyOf( payrollBeforeMergeValidators );
    }

    @Nonnull
    public PayrollMonthResetValidation beforeReset() {
      selectedBeforeResetValidators.addAll( beforeResetValidators );
      return this;
    }

    public boolean validate() {
      for ( val validator : selectedBeforeResetValidators ) {
        validator.validate( payrollMonthResetBucket );
      }
      return true;
    }

  }

  /**
   * The bucket iterable is stored as passed, not copied, so validate hands the validators the same
   * reference the caller gave. An empty iterable still reaches every selected validator.
   */
  public static class AttendanceUpdateValidation {

    @NonNull
    private final Iterable<AttendanceUpdateBucket>      attendanceUpdateBuckets;
    @NonNull
    private final List<AttendanceBeforeMergeValidator>    beforeMergeValidators;
    @NonNull
    private final List<AttendanceBeforeMergeValidator>    selectedBeforeMergeValidators = Lists.newArrayList();

    public AttendanceUpdateValidation( @NonNull final Iterable<AttendanceUpdateBucket> attendanceUpdateBuckets,
                                       @NonNull final List<AttendanceBeforeMergeValidator> attendanceBeforeMergeValidators ) {
      this.attendanceUpdateBuckets = attendanceUpdateBuckets;
      beforeMergeValidators = ImmutableList.copyOf( attendanceBeforeMergeValidators );
    }

    @Nonnull
    public AttendanceUpdateValidation beforeMerge() {
      this.selectedBeforeMergeValidators.addAll( beforeMergeValidators );
      return this;
    }

    /**
     * Each selected validator is called once with the whole iterable, not once per bucket.
     */
    public boolean validate() {
      for ( val beforeMergeValidator : selectedBeforeMergeValidators ) {
        beforeMergeValidator.validate( attendanceUpdateBuckets );
      }
      return true;
    }
  }

  /**
   * Selects and runs the attendance reset validators against one reset bucket; nothing runs unless
   * beforeReset was called first.
   */
  public static class AttendanceResetValidation {

    @NonNull
    private final AttendanceResetBucket              attendanceResetBucket;
    @NonNull
    private final List<AttendanceBeforeResetValidator> beforeResetValidators;
    @NonNull
    private final List<AttendanceBeforeResetValidator> selectedBeforeResetValidators = Lists.newArrayList();

    public AttendanceResetValidation( @NonNull final AttendanceResetBucket attendanceResetBucket,
                                      @NonNull final List<AttendanceBeforeResetValidator> attendanceBeforeResetValidators ) {
      this.attendanceResetBucket = attendanceResetBucket;
      beforeResetValidators = ImmutableList.copyOf( attendanceBeforeResetValidators );
    }

    @Nonnull
    public AttendanceResetValidation beforeReset() {
      selectedBeforeResetValidators.addAll( beforeResetValidators );
      return this;
    }

    /**
     * Returns true unless a validator throws, which also skips the validators after it.
     */
    public boolean validate() {
      for ( val validator : selectedBeforeResetValidators ) {
        validator.validate( attendanceResetBucket );
      }
      return true;
    }
  }

  /**
   * Unlike the other builders, this one returns collected results instead of a boolean. Update and
   * PDF selection happens by filtering validators on their declared properties, not by taking whole
   * lists.
   */
  public static class InvoiceValidation {

    @NonNull
    private final InvoiceValidationBucket            bucket;
    @NonNull
    private final List<InvoiceBeforeUpdateValidator>   allUpdateValidators;
    @NonNull
    private final List<InvoiceBeforeUpdateValidator>   selectedUpdateValidators      = Lists.newArrayList();
    @NonNull
    private final List<InvoiceBeforeStateChangeValidator> allStateChangeValidators;
    @NonNull
    private final List<InvoiceBeforeStateChangeValidator> selectedStateChangeValidators = Lists.newArrayList();

    public InvoiceValidation( @NonNull final InvoiceValidationBucket bucket,
                              @NonNull final List<InvoiceBeforeUpdateValidator> updateValidators,
                              @NonNull final List<InvoiceBeforeStateChangeValidator> stateChangeValidators ) {
      this.bucket = bucket;
      allUpdateValidators = ImmutableList.copyOf( updateValidators );
      allStateChangeValidators = ImmutableList.copyOf( stateChangeValidators );
    }

    /**
     * Keeps only update validators whose getValidatorProperties contains UPDATE, matched with
     * Iterables.contains. A validator without UPDATE is left out even though it sits in the update
     * list.
     */
    @Nonnull
    public InvoiceValidation validateUpdate() {
      selectedUpdateValidators.addAll( allUpdateValidators.stream()
              .filter( item -> contains( item.getValidatorProperties(), InvoiceBeforeChangeValidator.EInvoiceValidatorProperty.UPDATE ) )
              .collect( Collectors.toList() ) );
      return this;
    }

    /**
     * All state-change validators are selected, regardless of their declared properties.
     */
    @Nonnull
    public InvoiceValidation validateStateChange() {
      selectedStateChangeValidators.addAll( allStateChangeValidators );
      return this;
    }

    /**
     * Draws from the same update list as validateUpdate, filtered on PDF, and adds to the same
     * selected list. A validator declaring both UPDATE and PDF is added twice when both selectors
     * are called, so it runs and reports twice.
     */
    @Nonnull
    public InvoiceValidation validatePDF() {
      selectedUpdateValidators.addAll( allUpdateValidators.stream()
              .filter( item -> contains( item.getValidatorProperties(), InvoiceBeforeChangeValidator.EInvoiceValidatorProperty.PDF ) )
              .collect( Collectors.toList() ) );
      return this;
    }

    @Nonnull
    public Iterable<ValidationResult> validate() {

      // Each validator yields results that Streams::stream flattens into one immutable list. The
      // list is built eagerly here, so every selected update validator runs before any
      // state-change validator. Example: update validators returning one and zero results, plus a
      // state-change validator returning two, give three results with the update one first.
      val updateValidation = selectedUpdateValidators.stream().map( item -> item.validate( bucket ) )
              .flatMap( Streams::stream ).collect( ImmutableList.toImmutableList() );

      val stateChangeValidation = selectedStateChangeValidators.stream().map( item -> item.validate( bucket ) )
              .flatMap( Streams::stream ).collect( ImmutableList.toImmutableList() );

      // Iterables.concat returns a combined view of the two immutable lists, not a new copy; with
      // nothing selected the result is empty.
      return concat( updateValidation, stateChangeValidation );
    }

  }

  /**
   * Base validators are optional through validBase. The stage update group is read straight from
   * the full list in validate, so it has no selector and is never skipped.
   */
  public static class StageValidation {

    @NonNull
    private final StageUpdateBucket             stageUpdateBucket;
    @NonNull
    private final List<BaseValidator>             baseValidators;
    @NonNull
    private final List<BaseValidator>             selectedBaseValidators            = Lists.newArrayList();
    @NonNull
    private final List<QStageBeforeUpdateValidator> stageBeforeUpdateValidators;
    @NonNull
    private final List<QStageBeforeUpdateValidator> selectedStageBeforeUpdateValidators = Lists.newArrayList();

    public StageValidation( @NonNull final StageUpdateBucket stageUpdateBucket,
                            @NonNull final List<BaseValidator> baseValidators,
                            @NonNull final List<QStageBeforeUpdateValidator> stageBeforeUpdateValidators ) {
      this.stageUpdateBucket = stageUpdateBucket;
      this.baseValidators = ImmutableList.copyOf( baseValidators );
      this.stageBeforeUpdateValidators = ImmutableList.copyOf( stageBeforeUpdateValidators );
    }

    @Nonnull
    public StageValidation validBase() {
      selectedBaseValidators.addAll( this.baseValidators );
      return this;
    }

    /**
     * Selected base validators run before the stage validators, so an exception from a base check
     * prevents every stage check.
     */
    public boolean validate() {
      for ( val baseValidator : selectedBaseValidators ) {
        baseValidator.validate( stageUpdateBucket );
      }
      // stage validators always run, independent of any selection
      for ( val stageBeforeUpdateValidator : stageBeforeUpdateValidators ) {
        stageBeforeUpdateValidator.validate( stageUpdateBucket );
      }

      return true;
    }
  }

  /**
   * Holds only base validators; without validBase, validate runs nothing and returns true.
   */
  public static class StageStateValidation {

    @NonNull
    private final QStageStateUpdateBucket stageStateUpdateBucket;
    @NonNull
    private final List<BaseValidator>       baseValidators;
    @NonNull
    private final List<BaseValidator>       selectedBaseValidators = Lists.newArrayList();

    public StageStateValidation( @NonNull final QStageStateUpdateBucket stageStateUpdateBucket,
                                 @NonNull final List<BaseValidator> baseValidators ) {
      this.stageStateUpdateBucket = stageStateUpdateBucket;
      this.baseValidators = ImmutableList.copyOf( baseValidators );
    }

    @Nonnull
    public StageStateValidation validBase() {
      selectedBaseValidators.addAll( this.baseValidators );
      return this;
    }

    public boolean validate() {
      for ( val baseValidator : selectedBaseValidators ) {
        baseValidator.validate( stageStateUpdateBucket );
      }

      return true;
    }

  }

  /**
   * The single selector, valid, copies all user-update validators. The field named
   * selectedBaseValidators holds UserUpdateRequestValidator instances.
   */
  public static class UserUpdateRequestValidation {

    @NonNull
    private final User                          user;
    @NonNull
    private final UserUpdateRequest             userUpdateRequest;
    @NonNull
    private final List<UserUpdateRequestValidator> validators;
    @NonNull
    private final List<UserUpdateRequestValidator> selectedBaseValidators = Lists.newArrayList();

    public UserUpdateRequestValidation( @NonNull final User user,
                                        @NonNull final UserUpdateRequest userUpdateRequest,
                                        @NonNull final List<UserUpdateRequestValidator> validators ) {
      this.user = user;
      this.userUpdateRequest = userUpdateRequest;
      this.validators = ImmutableList.copyOf( validators );
    }

    @Nonnull
    public UserUpdateRequestValidation valid() {
      this.selectedBaseValidators.addAll( this.validators );
      return this;
    }

    /**
     * Every selected validator receives the same user and request pair; the result is true unless
     * one throws, which ends the loop.
     */
    public boolean validate() {
      for ( val validator : selectedBaseValidators ) {
        validator.validate( user, userUpdateRequest );
      }
      return true;
    }

  }

}
