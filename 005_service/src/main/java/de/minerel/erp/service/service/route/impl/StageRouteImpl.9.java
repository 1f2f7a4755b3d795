package de.minerel.erp.service.service.route.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;
import de.minerel.erp.common.request.quotation.StagePositionUpdateItem;
import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.service.helper.CustomerHelper;
import de.minerel.erp.service.helper.StagePositionHelper;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.request.RequestValidationException.Detail;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.history.EStageHistoryField;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.quotation.QStagePositionUpdateBucket;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.generic.EBoilerPlateKey;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EStagePrintBoilerPlate;
import de.minerel.erp.service.model.jpa.quotation.EStagePropagationItemType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StagePropagation;
import de.minerel.erp.service.model.jpa.quotation.StagePropagationItem;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.StagePropagationHandler;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.service.MessageService;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.collect.ImmutableList.toImmutableList;
import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.google.common.collect.Streams.stream;
import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;
import static de.minerel.erp.service.model.jpa.shared.EPositionType.STANDARD;
import static java.math.BigDecimal.ZERO;
import static org.apache.commons.lang3.StringUtils.lowerCase;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

@Service
public class StageRouteImpl implements StageRoute, ApplicationListener<StageChangeMessage> {

  private static final Set<String> MALE_TITLES = ImmutableSet.of("herr");
  private static final Set<String> FEMALE_TITLES = ImmutableSet.of("frau");

  private final EntityFactory entityFactory;
  private final StagePropagationHandler stagePropagationHandler;
  private final MessageService messageService;

  /**
   * Builds the update buckets for the given update items, recursively for their children.
   * Fails if a jumbo position holds children of differing position types.
   */
  @Nonnull
  private Iterable<QStagePositionUpdateBucket> positionUpdateBuckets(
      @NonNull final Map<Long, QuotationPosition> existingPositionsById,
      @NonNull final Iterable<StagePositionUpdateItem> updateItems) {

    final ImmutableList<QStagePositionUpdateBucket> positionUpdateBuckets = stream(updateItems)
        .map(item -> {
          // reference position, null if not existing
          final Long referencePositionId = item.getReferencePositionId();
          // A missing or null reference id yields a null reference position.
          final QuotationPosition referencePosition = existingPositionsById.getOrDefault(referencePositionId, null);

          // normalize and provide defaults
          final EPositionType positionType = EPositionType.lookup(trimToEmpty(item.getPositionType()), STANDARD);

          final EAlternativePositionType alternativePositionType = EAlternativePositionType.lookup(
              trimToEmpty(item.getAlternativePositionType()), EAlternativePositionType.NO);
          // guarantee not null
          final List<StagePositionUpdateItem> children = firstNonNull(item.getChildren(), ImmutableList.of());

          // Recursion goes as deep as the request nests children; each level gets the same lookup
          // of existing positions, so a reference id may point to a position anywhere in the
          // stage.
          final Iterable<QStagePositionUpdateBucket> childrenUpdateBuckets =
              positionUpdateBuckets(existingPositionsById, children);

          final EPositionType jumboPositionType;

          // A position without children gets UNKNOWN as jumbo type; the validation below skips
          // childless buckets, so UNKNOWN is never compared.
          if (Iterables.isEmpty(childrenUpdateBuckets)) {
            jumboPositionType = EPositionType.UNKNOWN;
          } else {
            // Only the first child's type is taken as the jumbo type; the check below then rejects
            // a jumbo whose children differ from it, so the result does not depend on child order.
            jumboPositionType = childrenUpdateBuckets.iterator().next().getPositionType();
          }

          return QStagePositionUpdateBucket
              .of(item.getId(), positionType, jumboPositionType, alternativePositionType, item, referencePosition,
                  childrenUpdateBuckets);
        })
        .collect(toImmutableList());

    // Only the direct children of top-level buckets are checked here; deeper levels were already
    // checked by the recursive call that built them, which throws first.
    positionUpdateBuckets.stream()
        .filter(updateBucket -> EPositionType.JUMBO == updateBucket.getPositionType())
        .filter(updateBucket -> !Iterables.isEmpty(updateBucket.getChildren()))
        .filter(updateBucket -> {
          final EPositionType jumboPositionType = updateBucket.getJumboPositionType();
          return stream(updateBucket.getChildren())
              .anyMatch(child -> {
                final EPositionType childPositionType = child.getPositionType();
                return childPositionType != jumboPositionType;
              });
        })
        .findAny()
        .ifPresent(item -> {
          // Throwing inside ifPresent aborts the whole build; no buckets are returned once any
          // jumbo position mixes child types.
          throw new BusinessRuleValidationException("Unterposition enthält unterschiedliche Unterpositionstypen",
              ImmutableList.of());
        });
    return positionUpdateBuckets;
  }

  private static void mapQEntityRemarks(@NonNull final StageUpdateRequest updateRequest,
      @NonNull final Quotation stageUpdated) {

    final QEntity prepareQEntity = stageUpdated.getQEntity();
    prepareQEntity.setRemarksAddendum(updateRequest.getRemarksAddendum());
    prepareQEntity.setRemarksCalculation(updateRequest.getRemarksCalculation());
    prepareQEntity.setRemarksCommission(updateRequest.getRemarksCommission());
    prepareQEntity.setRemarksCostEstimate(updateRequest.getRemarksCostEstimate());
    prepareQEntity.setRemarksInquiry(updateRequest.getRemarksInquiry());
    prepareQEntity.setRemarksQuotation(updateRequest.getRemarksQuotation());
  }

  private void validateChangeInQuantityFailing(@NonNull final Quotation stageMerged,
      @NonNull final Iterable<QStagePositionUpdateBucket> positionUpdateBuckets,
      @NonNull final Iterable<Quotation> stages) {
    final Iterable<Message> failingDetails =
        validateChangeInQuantityNotFailing(stageMerged, positionUpdateBuckets, stages);

    // All failing positions are collected first, so one exception lists every offending position,
    // not only the first.
    if (!Iterables.isEmpty(failingDetails)) {
      final String detail = StringUtils.join(failingDetails, ", ");
      // The count and the joined list both feed the summary text, e.g. two failures give amount 2
      // and detail "msgA, msgB".
      final int amount = Iterables.size(failingDetails);
      final String message =
          messageService.get(EMessageKey.RULE_STAGE__POSITION__CHANGE_IN_QUANTITY__IS_NOT_EQUAL, amount, detail);

      // Each message also becomes its own detail bound to the position type field, so each failure
      // can be shown next to its position.
      final List<Detail> messages = stream(failingDetails)
          .map(item -> {
            final String msgText = messageService.get(item);
            return Detail.of(
                simpleFieldName(EField.STAGE_POSITION__TYPE),
                EPositionType.CHANGE_IN_QUANTITY,
                msgText,
                item,
                ImmutableList.of());
          })
          .collect(toImmutableList());

      throw new BusinessRuleValidationException(message, messages);
    }
  }


  /**
   * For addendum stages, collects a message for each position with {@link EPositionType#CHANGE_IN_QUANTITY}
   * whose reference position does not exist in the other relevant stages or whose changed quantity is not
   * equal to the quantity of the reference position.
   *
   * @param stageMerged the {@link Quotation} the stage to validate
   * @param stages the {@link Iterable} of all stages of that stage
   */
  @Nonnull
  private Iterable<Message> validateChangeInQuantityNotFailing(
      @NonNull final Quotation stageMerged,
      @NonNull final Iterable<QStagePositionUpdateBucket> positionUpdateBuckets,
      @NonNull final Iterable<Quotation> stages) {

    final ImmutableList.Builder<Message> failingBuilder = ImmutableList.builder();

    final EQStageType stageType = stageMerged.getStageType();
    // Only addendum stage types are validated; for every other type an empty list is returned and
    // the caller never throws.
    final boolean first = Iterables.contains(EQStageType.ADDENDUM_TYPES, stageType);

    if (first) {
      final ImmutableList<QStagePositionUpdateBucket> changeInQuantityCandidates = stream(positionUpdateBuckets)
          .filter(item -> EPositionType.CHANGE_IN_QUANTITY == item.getPositionType())
          .collect(toImmutableList());

      if (!Iterables.isEmpty(changeInQuantityCandidates)) {

        // all other stages relevant for the change in quantity check
        final Set<Quotation> stagesForAddendumCheck = stream(stages)
            .filter(item -> item != stageMerged) // ignore self references
            .filter(item -> Iterables.contains(EQStageType.CHANGE_IN_QUANTITY_VALIDATION_STAGE_TYPES,
                item.getStageType()))
            .collect(toImmutableSet());

        // Positions from several stages are merged into one set; a null position collection counts
        // as empty.
        final Collection<QuotationPosition> allRelevantPos = stagesForAddendumCheck
            .stream()
            .flatMap(item -> firstNonNull(item.getQuotationPositions(), ImmutableSet.<QuotationPosition>of()).stream())
            .collect(toImmutableSet());

        // build a lookup to find the reference position from the current change in quantity position
        final Map<Long, QuotationPosition> byId = Maps.uniqueIndex(allRelevantPos, QuotationPosition::getId);

        final UnmodifiableIterator<QStagePositionUpdateBucket> iterator = changeInQuantityCandidates
            .iterator();
        while (iterator.hasNext()) {
          final QStagePositionUpdateBucket changeInQuantityCandidate = iterator.next();

          final Long referencePositionId =
              changeInQuantityCandidate.getUpdateItem().getReferencePositionId();

          // A null or unknown reference id gives no main position and is reported as not existing
          // rather than as unequal.
          final QuotationPosition mainPosition = byId.get(referencePositionId);

          // The message argument joins position number and short text, e.g. "3.1/Wall" for
          // position 3.1 with short text Wall; a null part prints as "null".
          final String positionNumber = changeInQuantityCandidate
              .getUpdateItem().getPositionNumber();
          final String shortText = changeInQuantityCandidate.getUpdateItem().getShortText();

          // Missing references are reported and the equality check is skipped, since it needs a
          // main position.
          if (null == mainPosition) {
            failingBuilder.add(
                Message.of(EMessageKey.RULE_STAGE__POSITION__CHANGE_IN_QUANTITY__NOT_EXISTING,
                    positionNumber + "/" + shortText));
            continue;
          }

          final boolean equal = StagePositionHelper
              .changeInQuantityEquality(mainPosition, changeInQuantityCandidate);

          if (!equal) {
            failingBuilder.add(Message.of(EMessageKey.RULE_STAGE__POSITION__CHANGE_IN_QUANTITY__IS_NOT_EQUAL,
                positionNumber + "/" + shortText));
          }
        }
      }
    }
    return failingBuilder.build();
  }

  @Nonnull
  private Optional<StagePropagation> createStagePropagation(@NonNull final Quotation source,
      @NonNull final Quotation target,
      @NonNull final Long batch,
      @NonNull final Iterable<QuotationPosition> addedPositions,
      @NonNull final Iterable<QuotationPosition> updatedPositions,
      @NonNull final Iterable<QuotationPosition> removedPositions) {

    // A stage never propagates to itself; equal ids, including both null, give no propagation.
    if (Objects.equals(source.getId(), target.getId())) {
      return Optional.empty();
    }

    final StagePropagation stagePropagation = entityFactory.stagePropagation(batch);
    stagePropagation.setStageFrom(source);
    stagePropagation.setStageTo(target);

    final List<StagePropagationItem> stagePropagationItems = Lists.newArrayList();

    // Items are added in the order ADD, UPDATE, REMOVE; a position present in more than one list
    // yields one item per list.
    for (QuotationPosition position : addedPositions) {
      final StagePropagationItem stagePropagationItem =
          entityFactory.stagePropagationItem(position, EStagePropagationItemType.ADD);
      stagePropagationItems.add(stagePropagationItem);
    }

    for (QuotationPosition updatedPosition : updatedPositions) {
      final StagePropagationItem stagePropagationItem =
          entityFactory.stagePropagationItem(updatedPosition, EStagePropagationItemType.UPDATE);
      stagePropagationItems.add(stagePropagationItem);
    }

    for (QuotationPosition position : removedPositions) {
      final StagePropagationItem stagePropagationItem =
          entityFactory.stagePropagationItem(position, EStagePropagationItemType.REMOVE);
      stagePropagationItems.add(stagePropagationItem);
    }

    // The back reference must be set on every item before they are added and the propagation is
    // handed to the handler, so each item is linked to its parent.
    stagePropagationItems.forEach(item -> item.setStagePropagation(stagePropagation));
    stagePropagation.getItems().addAll(stagePropagationItems);

    return Optional.of(stagePropagationHandler.update(stagePropagation));
  }

  @Nonnull
  private Iterable<Long> unequal(@NonNull final Map<Long, Map<EStageHistoryField, Object>> left,
      @NonNull final Map<Long, Map<EStageHistoryField, Object>> right) {

    final ImmutableSet.Builder<Long> unequalBuilder = ImmutableSet.builder();

    final Set<Long> leftKeys = left.keySet();
    final Set<Long> rightKeys = right.keySet();

    // Only ids present in both maps are compared; ids added or removed on one side are never
    // reported here.
    final Sets.SetView<Long> keys = Sets.intersection(leftKeys, rightKeys);

    for (final Long key : keys) {
      final Map<EStageHistoryField, Object> leftValues = left.get(key);

      final Map<EStageHistoryField, Object> rightValues = right.get(key);
      final Set<EStageHistoryField> leftValuesKeys = leftValues.keySet();

      final Set<EStageHistoryField> rightValuesKeys = rightValues.keySet();

      // Likewise only history fields present on both sides are compared; a field missing on one
      // side does not count as a change.
      final Sets.SetView<EStageHistoryField> valuesKeys = Sets.intersection(leftValuesKeys, rightValuesKeys);

      for (final EStageHistoryField valuesKey : valuesKeys) {
        final Object valueLeft = leftValues.get(valuesKey);
        final Object valueRight = rightValues.get(valuesKey);

        final boolean equal;

        // BigDecimal equals would treat 1.0 and 1.00 as different; compareTo treats them as equal,
        // so a scale change alone is not reported.
        if (valueLeft instanceof BigDecimal && valueRight instanceof BigDecimal) {
          // force numeric compare for BigDecimal, ignoring the scale
          equal = 0 == ((BigDecimal) valueLeft).compareTo((BigDecimal) valueRight);
        } else {
          // default equality compare
          equal = com.google.common.base.Objects.equal(valueLeft, valueRight);
        }

        // A key is added at most once, at its first differing field.
        if (!equal) {
          unequalBuilder.add(key);
          // one difference is enough for this key
          break;
        }
      }
    }

    return unequalBuilder.build();
  }

  /**
   * Calculates and prepares the cover letter fields that have not been changed by the user.
   *
   * @param stage the {@link Quotation} the stage to validate
   */
  @VisibleForTesting
  void validateOrInitCoverLetter(@NonNull final Quotation stage,
      @Nullable final Quotation primaryStage,
      @NonNull final Map<Pair<EBoilerPlateKey, EQStageType>, String> boilerPlates) {

    final String stageNumber = stage.getQNumber();
    final EQStageType stageType = stage.getStageType();

    final String coverLetterSubject1st;

    // Addendum subjects name both the addendum number and the primary stage number; with no
    // primary stage that number is empty.
    if (stageType == EQStageType.COMMISSION__ADDENDUM || stageType == EQStageType.COST_UNIT__ADDENDUM) {
      final String commissionStageNumber =
          null != primaryStage ? trimToEmpty(primaryStage.getQNumber()) : "";
      coverLetterSubject1st = messageService
          .get(EStagePrintBoilerPlate.STAGE__ADDENDUM_SUBJECT_1ST, stageNumber, commissionStageNumber);
    } else {
      final String stageTypeAsText = messageService.get(stageType);
      coverLetterSubject1st = StringUtils.joinWith(" ", stageTypeAsText, stageNumber);
    }

    // Each cover letter field is recomputed only while its changed flag is false or null, so user
    // edits are never overwritten.
    final boolean coverLetterSubject1stChanged =
        firstNonNull(stage.getCoverLetterSubject1stChanged(), false);
    if (!coverLetterSubject1stChanged) {
      stage.setCoverLetterSubject1st(coverLetterSubject1st);
    }

    final String orderDescriptionCustomer = stage.getOrderDescriptionCustomer();
    final boolean coverLetterSubject2ndChanged =
        firstNonNull(stage.getCoverLetterSubject2ndChanged(), false);
    // The second subject follows the customer order description and may become null.
    if (!coverLetterSubject2ndChanged) {
      stage.setCoverLetterSubject2nd(orderDescriptionCustomer);
    }

    final ContactPerson contactPerson = stage.getContactPerson();
    final boolean coverLetterTitleChanged =
        firstNonNull(stage.getCoverLetterTitleChanged(), false);

    if (!coverLetterTitleChanged) {

      if (null != contactPerson) {
        final String boilerPlateValueNoSex = boilerPlates.getOrDefault(
            Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_TITLE_SEX_UNKNOWN, stageType), "");
        final String boilerPlateValueMale =
            boilerPlates.getOrDefault(Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_TITLE_SEX_MALE, stageType), "");
        final String boilerPlateValueFemale = boilerPlates
            .getOrDefault(Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_TITLE_SEX_FEMALE, stageType), "");

        final String salutation = trimToEmpty(contactPerson.getSalutation());

        // Salutations are matched case-insensitively after trimming, e.g. " Herr " counts as male;
        // any other value uses the boiler plate for unknown sex.
        final boolean isMale = MALE_TITLES.contains(trimToEmpty(lowerCase(salutation)));
        final boolean isFemale = FEMALE_TITLES.contains(trimToEmpty(lowerCase(salutation)));

        final String joinedValues = CustomerHelper.contactPersonText(contactPerson, false);

        final String pattern = isMale
            ? boilerPlateValueMale
            : isFemale
                ? boilerPlateValueFemale
                : boilerPlateValueNoSex;

        // The boiler plate is a String.format pattern filled with the contact person text and
        // always ends with a comma; a missing boiler plate gives just ",".
        final String coverletterTitle = String.format(pattern + ",", joinedValues);
        stage.setCoverLetterTitle(coverletterTitle);
      } else {
        // Without a contact person the title is the no-contact boiler plate plus a comma.
        final String boilerPlateValueFemale = boilerPlates.getOrDefault(
            Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_TITLE_NO_CONTACT_PERSON, stageType), "");
        final String coverletterTitle = boilerPlateValueFemale + ",";
        stage.setCoverLetterTitle(coverletterTitle);
      }
    }

    final boolean coverLetterBody1Changed =
        firstNonNull(stage.getCoverLetterBody1Changed(), false);

    if (!coverLetterBody1Changed) {
      final String boilerPlateValue =
          boilerPlates.getOrDefault(Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_BODY_1, stageType), "");
      stage.setCoverLetterBody1(boilerPlateValue);
    }

    final boolean coverLetterBody2Changed =
        firstNonNull(stage.getCoverLetterBody2Changed(), false);

    if (!coverLetterBody2Changed) {
      final String boilerPlateValue =
          boilerPlates.getOrDefault(Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_BODY_2, stageType), "");

      // A null VAT percent prints as zero.
      final BigDecimal financeVAT = firstNonNull(stage.getVatPercent(), ZERO);
      final String financeVATTxt = PrintHelper.asString(financeVAT, "0,00", true);

      final BigDecimal priceWithDiscountSum = stage.getPriceWithDiscountSum();
      final BigDecimal vatValueWithDiscountSum = stage.getVatValueWithDiscountSum();
      // The gross value is net plus VAT, e.g. 1000.00 plus 190.00 gives 1190.00; unlike VAT,
      // neither sum is defaulted, so both must be set before this runs.
      final BigDecimal valueGross = priceWithDiscountSum.add(vatValueWithDiscountSum);
      final String valueGrossTxt = PrintHelper.asString(valueGross, "0,00", true);

      // The body boiler plate uses MessageFormat placeholders: {0} takes the VAT percent text and
      // {1} the gross value text.
      final String boilerPlateWithValue = MessageFormat.format(boilerPlateValue, financeVATTxt, valueGrossTxt);

      stage.setCoverLetterBody2(boilerPlateWithValue);
    }

    final boolean coverLetterBody3Changed =
        firstNonNull(stage.getCoverLetterBody3Changed(), false);

    if (!coverLetterBody3Changed) {
      final String boilerPlateValue =
          boilerPlates.getOrDefault(Pair.of(EBoilerPlateKey.STAGE__COVER_LETTER_BODY_3, stageType), "");
      stage.setCoverLetterBody3(boilerPlateValue);
    }
  }
}
