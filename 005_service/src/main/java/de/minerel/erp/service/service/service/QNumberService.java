/*
 * Issues consecutive entity and stage numbers and turns them into text. Each determineNextQNumber
 * fetches the counter row for the current year, or for an entity number and stage type, creates it
 * through EntityFactory when absent, raises its stored value by one and saves it through the
 * matching handler. The format methods then build display strings from such rows. Both counter
 * methods are synchronized on this instance, so increments through one service object never
 * interleave.
 */
package de.minerel.erp.service.service.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.jpa.invoice.EntityNumber;
import de.minerel.erp.service.model.jpa.invoice.StageNumber;
import de.minerel.erp.service.model.jpa.quotation.EQStageNumberType;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.EntityNumberHandler;
import de.minerel.erp.service.service.handler.StageNumberHandler;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Log4j2
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class QNumberService {

  EntityFactory           entityFactory;
  EntityNumberHandler     entityNumberHandler;
  StageNumberHandler      stageNumberHandler;
  ConfigService           configService;

  /**
   * The stage infix and counter share this width, so a two-letter infix leaves two digits and an
   * empty infix leaves four.
   */
  public static final int    STAGE_NUMBER_PADDING = 4;
  public static final String STAGE_NUMBER_PAD_WITH = "0"; //$NON-NLS-1$

  /**
   * Minimum number of digits for the yearly entity counter; leftPad never truncates, so 12345
   * stays five digits.
   */
  public static final int    ENTITY_NUMBER_PADDING = 4;
  public static final String ENTITY_NUMBER_PAD_WITH = "0"; //$NON-NLS-1$

  /**
   * @return next entity number for this year. This does also persist the entity number entity
   */
  public synchronized @Nonnull EntityNumber determineNextQNumber() {

    // The year comes from today's date, so the counter restarts with a fresh row in each new year.
    final int    year              = DateTimeHelper.today().getYear();
    final EntityNumber entityNumber =
        this.entityNumberHandler.byYearNotFailing(year).orElseGet(() -> this.entityFactory.entityNumber(year));
    // A new row has no value yet, so it counts as 0 and the first number of the year is 1.
    final Long         currentNumber   = MoreObjects.firstNonNull(entityNumber.getCurrentValue(), 0L);
    final Long         nextNumber      = 1L + currentNumber;
    entityNumber.setCurrentValue(nextNumber);
    return this.entityNumberHandler.update(entityNumber);
  }

  /**
   * @return next stage number for given entity number and stage type. This does also persist the
   *     stage number entity
   */
  public synchronized @Nonnull StageNumber determineNextQNumber(
      @NonNull final String entityNumber, @NonNull final EQStageType stageType) {

    // Counters are keyed by the entity number plus the mapped counter type, not by the raw stage
    // type.
    final EQStageNumberType stageNumberType =
        EQStageNumberType.TYPE_MAPPING.get(stageType);
    final StageNumber       stageNumber  =
        this.stageNumberHandler
            .byEntityNumberAndStageType(entityNumber, stageNumberType)
            .orElseGet(() -> this.entityFactory.stageNumber(entityNumber, stageNumberType));

    // cost unit numbers start at 1, all other stage numbers at 0
    final Long start         = EQStageNumberType.COST_UNIT == stageNumberType ? 0L : -1L;
    // Example: a new COMMISSION row falls back to -1, so it is stored and returned as 0, while a
    // new COST_UNIT row yields 1.
    final Long currentNumber = MoreObjects.firstNonNull(stageNumber.getCurrentValue(), start);
    final Long nextNumber    = 1L + currentNumber;
    stageNumber.setCurrentValue(nextNumber);
    return this.stageNumberHandler.update(stageNumber);
  }

  public static String format(@NonNull final StageNumber stageNumber) {

    final String           entityNumberAsString = stageNumber.getEntityNumber();
    final EQStageNumberType stageType          =
        stageNumber.getStageNumberType();
    final Long             currentValue         = stageNumber.getCurrentValue();

    final String infix;

    // The infix sits between the entity number and the counter; COMMISSION and COST_UNIT use none,
    // so their counter directly follows the entity number.
    switch (stageType) {
      case INQUIRY:
        infix = "X"; //$NON-NLS-1$
        break;
      case CALCULATION:
        infix = "KA"; //$NON-NLS-1$
        break;
      case QUOTATION:
        infix = "A"; //$NON-NLS-1$
        break;
      case COMMISSION:
        infix = ""; //$NON-NLS-1$
        break;
      case COST_UNIT:
        infix = ""; //$NON-NLS-1$
        break;
      case ADDENDUM:
        infix = "N"; //$NON-NLS-1$
        break;
      default:
        infix = "x"; //$NON-NLS-1$
        break;
    }

    return format(entityNumberAsString, infix, currentValue);
  }

  @VisibleForTesting
  public static String format(
      @NonNull final String entityNumberAsString,
      @NonNull final String infix,
      @NonNull final Long nextNumber) {

    final String numberAsString = Long.toString(nextNumber);
    final int    infixLen       = StringUtils.length(infix);
    // The pad width is four minus the infix length: infix KA with 3 gives KA03, an empty infix
    // with 3 gives 0003, and infix X with 3 gives X003.
    final String numberPadded   =
        StringUtils.leftPad(numberAsString, STAGE_NUMBER_PADDING - infixLen, STAGE_NUMBER_PAD_WITH);
    return String.format("%s%s%s", entityNumberAsString, infix, numberPadded); //$NON-NLS-1$
  }

  /**
   * Reads the prefix from ConfigService and delegates to the static overload with the row's year
   * and current value.
   */
  public @Nonnull String format(@NonNull final EntityNumber entityNumber) {

    final String prefix = this.configService.getStageOrEntityNumberPrefix();
    final Integer year   = entityNumber.getYear();
    final Long    number = entityNumber.getCurrentValue();
    return format(prefix, year, number);
  }

  public static @Nonnull String format(
      @NonNull final String prefix, @NonNull final Integer year, @NonNull final Long number) {

    final String numberAsString     = Long.toString(number);
    final String numberAsStringLPad =
        StringUtils.leftPad(numberAsString, ENTITY_NUMBER_PADDING, ENTITY_NUMBER_PAD_WITH);
    final String yearAsString  = Integer.toString(year);
    // Only the last two digits of the year are kept, so number 7 yields the prefix, two year
    // digits, then 0007.
    final String yearAsSubbed = StringUtils.right(yearAsString, 2);
    return String.format("%s%s%s", prefix, yearAsSubbed, numberAsStringLPad); //$NON-NLS-1$
  }
}
