/*
 * Rejects a quotation stage update whose standard positions share a surrogate position number,
 * unless the stage's type allows duplicates. validate takes the request and the stage entity from
 * the StageUpdateBucket. It writes a surrogate number from SurrogatePositionNumberHelper onto
 * every request position, then scans the standard positions for numbers seen more than once. A
 * failure throws BusinessRuleValidationException with a message naming the localized stage type
 * and the duplicates. The request's position items are changed as a side effect, and later code
 * that reads them sees the assigned numbers.
 */
package de.minerel.erp.service.service.validator.quotation;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.minerel.erp.common.request.quotation.StagePositionModificationItem;
import de.minerel.erp.common.request.quotation.StagePositionUpdateItem;
import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.internal.quotation.StageUpdateBucket;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.calculator.SurrogatePositionNumberHelper;
import de.minerel.erp.service.service.service.MessageService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QStageMultiplePositionNumberValidator extends QStageBeforeUpdateValidator {

  /**
   * Used only to resolve the display name of the stage type for the error message.
   */
  private final MessageService messageService;

  @Autowired
  public QStageMultiplePositionNumberValidator(
    final MessageService messageService
                                              ) {
    this.messageService = messageService;
  }

  @Override
  public Iterable<ValidationResult> validate(
    @NonNull final StageUpdateBucket stageUpdateBucket
                                            ) {

    final ImmutableList.Builder<ValidationResult> validationResultBuilder;

    validationResultBuilder = ImmutableList.builder();

    final StageUpdateRequest request;
    final Quotation stage;
    final EQStageType stageType;

    request = stageUpdateBucket.getRequest();
    stage = stageUpdateBucket.getEntity();

    stageType = stage.getStageType();

    // Stage types contained in STAGE_DUPLICATE_POSITIONS_ALLOWED_TYPES skip the whole check,
    // including the surrogate number assignment below.
    if (!Iterables.contains(EQStageType.STAGE_DUPLICATE_POSITIONS_ALLOWED_TYPES, stageType)) {
      // validate only if not a 'duplicate position number allowed' type

      final List<StagePositionUpdateItem> positions;
      // A request without positions is treated as an empty list, so nothing is flagged.
      positions = MoreObjects.firstNonNull(
        request.getPositions(),
        ImmutableList.of()
                                          ); // NOSONAR

      // This must run before both streams below, because they read the surrogate number that this
      // loop stores on each request item.
      for (final StagePositionUpdateItem updateItem : positions) {
        // assign the surrogate position number to each item
        final String spn;
        spn = SurrogatePositionNumberHelper.surrogatePositionNumber(
          updateItem
                                                                   );
        updateItem.setSurrogatePositionNumber(
          spn
                                             );
      }

      final Set<StagePositionUpdateItem> positionsWithSPN;
      // find all standard positions that have an SPN
      positionsWithSPN = positions.stream()
                                  .filter(
                                    item -> StringUtils.isNotBlank(
                                      item.getSurrogatePositionNumber()
                                                                  )
                                         )
                                  .filter(
                                    item -> StringUtils.equalsIgnoreCase(
                                      EPositionType.STANDARD.name(),
                                      item.getPositionType()
                                                                        )
                                         )
                                  .collect(
                                    ImmutableSet.toImmutableSet()
                                          );

      final Map<String, StagePositionUpdateItem> bySPN;
      // Maps each surrogate number to a standard position carrying it, built with
      // MapsHelper.mapFirst from positionsWithSPN. The error message uses it to turn each
      // duplicate back into that position's number.
      bySPN = MapsHelper.mapFirst(
        positionsWithSPN,
        StagePositionModificationItem::getSurrogatePositionNumber
                                 );

      // Holds the numbers seen so far. The stream below relies on add returning false for a
      // repeat, so the set must start empty and the stream must be sequential.
      final Set<String> items;
      items = Sets.newHashSet();

      final Set<String> duplicateSPN;

      // The position type matches STANDARD ignoring case, but surrogate numbers compare exactly,
      // and blank numbers never count. Example: standard positions numbered 1, 2, 1, 1 leave items
      // as {1, 2} and duplicateSPN as {1}, because the first 1 is added and only the later repeats
      // pass the filter.
      duplicateSPN = positions.stream()
                              .filter(
                                item -> StringUtils.equalsIgnoreCase(
                                  EPositionType.STANDARD.name(),
                                  item.getPositionType()
                                                                )
                                     )
                              .map(
                                StagePositionModificationItem::getSurrogatePositionNumber
                              )
                              .filter(
                                StringUtils::isNotBlank
                                     )
                              .filter(
                                n -> !items.add(
                                  n
                                                )
                                     )
                              .collect(
                                Collectors.toSet()
                                      );

      final String stageTypeName;
      stageTypeName = messageService.get(
        stageType
                                        );

      // Any repeat aborts the update with an exception rather than adding a ValidationResult.
      if (!duplicateSPN.isEmpty()) {
        final String collect;

        // Joins the duplicate numbers with a comma and no space, in the set's iteration order.
        collect = duplicateSPN.stream()
                              .map(bySPN::get)
                              .map(StagePositionModificationItem::getSurrogatePositionNumber)
                              .collect(
                                Collectors.joining(",")
                                      );

        final String message;
        message = String.format("%s enthält bereits die Position/en: %s. Ein Speichern ist nicht möglich, Duplikate sind nicht erlaubt",
                                stageTypeName,
                                collect
                               );

        throw new BusinessRuleValidationException(
          message,
          ImmutableList.of()
        );
      }

    }

    // Reached only when no duplicate was found or the type allows duplicates; the builder is never
    // filled, so the list is empty.
    return validationResultBuilder.build();

  }

}
