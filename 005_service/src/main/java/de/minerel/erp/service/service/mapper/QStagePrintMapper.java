/*
 * Builds a QStagePrintInfo for printing one quotation stage from the stage, the sender company
 * configuration and the printing user. stagePrintInfo copies the header texts trimmed and the
 * finance values with nulls turned into zero, builds sender and recipient address blocks and the
 * responsible and signature user lists, and gets its position groups from a caller-supplied
 * function. printGroupsGrouped and printGroupsUngrouped each build such a list. Both sort
 * positions with a comparator chosen from the stage's sort option and turn each position into a
 * row through printRow, which may replace a jumbo child position by its parent. The class keeps no
 * mutable state; only constants and stateless comparators are shared.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.google.common.primitives.Ints;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.helper.QuotationHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.exception.request.InconsistentDataException;
import de.minerel.erp.service.model.internal.print.CompanyPrintInfo;
import de.minerel.erp.service.model.internal.print.UserPrintInfo;
import de.minerel.erp.service.model.internal.print.qentity.EStagePrintFeature;
import de.minerel.erp.service.model.internal.print.qentity.QStagePositionPrintGroup;
import de.minerel.erp.service.model.internal.print.qentity.QStagePositionPrintRow;
import de.minerel.erp.service.model.internal.print.qentity.QStagePrintInfo;
import de.minerel.erp.service.model.internal.quotation.EStagePositionSortOption;
import de.minerel.erp.service.model.internal.quotation.StagePositionGroup;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.quotation.StageSignatureUser;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.SurrogatePositionNumberHelper;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring service with no fields besides static constants, so one instance can serve concurrent
 * print requests.
 */
@Service
@Log4j2
public class QStagePrintMapper {

  /**
   * Target number of distinct signatories: when the stage has fewer signature users than this,
   * responsible users are appended until the count reaches it. With one signature user and three
   * responsible users, one responsible user is added.
   */
  @VisibleForTesting
  static final int SIGNATURE_FILLUP_FROM_RESPONSIBLE_UP_TO = 2;
  /**
   * Sort rank for a user's authority to sign, looked up after lower-casing and removing all
   * spaces, so "I. V." becomes "i.v." with rank 2. Lower ranks sort first, and any value not
   * listed here sorts after all four.
   */
  @VisibleForTesting
  static final Map<String, Integer> WEIGHT = ImmutableMap.of(
      "gf", 0,
      "ppa.", 1,
      "i.v.", 2,
      "i.a.", 3
  );

  /**
   * Assembles the whole print model for one stage; every argument must be non-null, and Lombok
   * throws NullPointerException otherwise. The print features are copied into an ImmutableSet, so
   * duplicates collapse. groupFunction is called exactly once with the stage, and its list is
   * stored as the position groups unchanged. The submission date supplier is also called once.
   */
  @Nonnull
  public QStagePrintInfo stagePrintInfo(@Nonnull @NonNull final ConfigurationCompany sender,
                                        @Nonnull @NonNull final Quotation stage,
                                        @Nonnull @NonNull final User printedByUser,
                                        @Nonnull @NonNull final Supplier<LocalDate> submissionOfBidDateSupplier,
                                        @Nonnull @NonNull final Iterable<EStagePrintFeature> printFeatures,
                                        @Nonnull @NonNull final Function<Quotation, List<QStagePositionPrintGroup>> groupFunction) {

    final EQStageType stageType = stage.getStageType();
    final QStagePrintInfo printInfo = new QStagePrintInfo();

    // The currency is fixed to that of Locale.GERMANY, the euro, and is not read from the stage.
    printInfo.setCurrency(Currency.getInstance(Locale.GERMANY));
    printInfo.setStagePrintFeatures(ImmutableSet.copyOf(printFeatures));

    final QEntity entity = stage.getQEntity();

    // A stage without an entity gets an empty entity number; every text field below is trimmed,
    // and null becomes an empty string.
    final String entityNumber = (null != entity) ? entity.getQNumber() : "";
    final String stageNumber = stage.getQNumber();
    final String alias = stage.getAlias();

    printInfo.setEntityNumber(StringUtils.trimToEmpty(entityNumber));
    printInfo.setStageNumber(StringUtils.trimToEmpty(stageNumber));
    printInfo.setAlias(StringUtils.trimToEmpty(alias));
    printInfo.setName(StringUtils.trimToEmpty(stage.getQuotationName()));
    printInfo.setCoverLetterSubject1st(StringUtils.trimToEmpty(stage.getCoverLetterSubject1st()));
    printInfo.setCoverLetterSubject2nd(StringUtils.trimToEmpty(stage.getCoverLetterSubject2nd()));
    printInfo.setCoverLetterTitle(StringUtils.trimToEmpty(stage.getCoverLetterTitle()));
    printInfo.setCoverLetterBody1(StringUtils.trimToEmpty(stage.getCoverLetterBody1()));
    printInfo.setCoverLetterBody2(StringUtils.trimToEmpty(stage.getCoverLetterBody2()));
    printInfo.setCoverLetterBody3(StringUtils.trimToEmpty(stage.getCoverLetterBody3()));

    final Customer customer = stage.getCustomer();
    // Without a customer the customer number setter is never called, so that field keeps the print
    // model's initial value.
    if (null != customer) {
      final String customerNumber = StringUtils.trimToEmpty(customer.getDebtorAccountNumber());
      printInfo.setCustomerNumber(customerNumber);
    }

    // Contact persons are built from the responsible users in the set's iteration order, skipping
    // entries without a user. joinWith keeps the separator even when the salutation is blank, so a
    // user without salutation yields a name with a leading space.
    final Set<StageResponsibleUser> stageResponsibleUsers = MoreObjects.firstNonNull(stage.getStageResponsibleUsers(), ImmutableSet.of());
    final ImmutableList.Builder<String> contactPersonsBuilder = ImmutableList.builder();
    if (!Iterables.isEmpty(stageResponsibleUsers)) {
      for (final StageResponsibleUser stageResponsibleUser : stageResponsibleUsers) {
        final User user = stageResponsibleUser.getUser();
        if (null != user) {
          final String salutation = StringUtils.trimToEmpty(user.getSalutation());
          final String fullName = StringUtils.trimToEmpty(user.getFullName());
          final String name = StringUtils.joinWith(" ", salutation, fullName);
          contactPersonsBuilder.add(name);
        }
      }
    }
    final ImmutableList<String> contactPersons = contactPersonsBuilder.build();

    printInfo.setContactPersons(contactPersons);
    printInfo.setInquiryDate(stage.getInquiryDate());
    printInfo.setQuotationDate(stage.getQuotationDate());
    printInfo.setCommissionDate(stage.getCommissionDate());
    printInfo.setBindingPeriodDate(stage.getBindingPeriodDate());
    printInfo.setOrderDescriptionCustomer(StringUtils.trimToEmpty(stage.getOrderDescriptionCustomer()));
    printInfo.setOrderDescriptionInternal(StringUtils.trimToEmpty(stage.getOrderDescriptionInternal()));
    printInfo.setProcurementNumber(StringUtils.trimToEmpty(stage.getProcurementNumber()));

    // A missing payment term becomes 0 days, and missing cash discount percentages become zero.
    // The two cash discount periods are passed through as they are and may stay null.
    printInfo.setFinanceTimeForPayment(MoreObjects.firstNonNull(stage.getFinanceTimeForPayment(), 0));
    printInfo.setFinanceCashDiscountTime1(stage.getFinanceCashDiscountTime1());
    printInfo.setFinanceCashDiscount1(MoreObjects.firstNonNull(stage.getFinanceCashDiscount1(), BigDecimal.ZERO));
    printInfo.setFinanceCashDiscountTime2(stage.getFinanceCashDiscountTime2());
    printInfo.setFinanceCashDiscount2(MoreObjects.firstNonNull(stage.getFinanceCashDiscount2(), BigDecimal.ZERO));

    printInfo.setStageType(stageType);
    printInfo.setProjectExecutionStartDate(stage.getProjectExecutionStartDate());
    printInfo.setProjectExecutionEndDate(stage.getProjectExecutionEndDate());

    // Sender, recipient and both user lists come from the private helpers below; each builds a new
    // object and does not touch printInfo.
    final CompanyPrintInfo senderCompanyInfo = this.sender(sender);
    printInfo.setSenderPrintInfo(senderCompanyInfo);

    final CompanyPrintInfo recipient = this.recipient(stage);
    printInfo.setRecipientPrintInfo(recipient);

    final List<UserPrintInfo> responsibleUserPrintInfos = this.responsibleUserPrintInfos(stage);
    printInfo.setResponsiblePrintInfos(responsibleUserPrintInfos);

    final List<UserPrintInfo> signaturePrintInfos = this.signaturePrintInfos(stage);
    printInfo.setSignaturePrintInfos(signaturePrintInfos);

    final List<QStagePositionPrintGroup> printGroups = groupFunction.apply(stage);
    printInfo.setPositionPrintGroups(printGroups);

    // safeBD turns every missing stage total into zero, so the template never sees null sums.
    final BigDecimal financeVAT = safeBD(stage.getVatPercent());
    printInfo.setFinanceVAT(financeVAT);

    final BigDecimal priceWithoutDiscountSum = safeBD(stage.getPriceWithoutDiscountSum());
    printInfo.setPriceWithoutDiscountSum(priceWithoutDiscountSum);

    final BigDecimal vatValueWithoutDiscountSum = safeBD(stage.getVatValueWithoutDiscountSum());
    printInfo.setVatValueWithoutDiscountSum(vatValueWithoutDiscountSum);

    final BigDecimal priceGrossWithoutDiscountSum = safeBD(stage.getPriceGrossWithoutDiscountSum());
    printInfo.setPriceGrossWithoutDiscountSum(priceGrossWithoutDiscountSum);

    final BigDecimal generalDiscount = safeBD(stage.getGeneralDiscount());
    final BigDecimal otherDiscount = safeBD(stage.getOtherDiscount());
    // The printed discount is the sum of the general and the other discount; for example 3 and 2
    // give 5, and a missing part counts as zero.
    final BigDecimal discount = generalDiscount.add(otherDiscount);
    printInfo.setDiscount(discount);

    final BigDecimal priceWithDiscountSum = safeBD(stage.getPriceWithDiscountSum());
    printInfo.setPriceWithDiscountSum(priceWithDiscountSum);

    final BigDecimal vatValueWithDiscountSum = safeBD(stage.getVatValueWithDiscountSum());
    printInfo.setVatValueWithDiscountSum(vatValueWithDiscountSum);

    final BigDecimal priceGrossWithDiscountSum = safeBD(stage.getPriceGrossWithDiscountSum());
    printInfo.setPriceGrossWithDiscountSum(priceGrossWithDiscountSum);

    final BigDecimal squadWageSum = safeBD(stage.getSquadWageSum());
    printInfo.setSquadWageSum(squadWageSum);

    final BigDecimal companyWageSum = safeBD(stage.getCompanyWageSum());
    printInfo.setCompanyWageSum(companyWageSum);

    final BigDecimal materialPurchasePriceSum = safeBD(stage.getMaterialPurchasePriceSum());
    printInfo.setMaterialPurchasePriceSum(materialPurchasePriceSum);

    final BigDecimal materialSellingPriceSum = safeBD(stage.getMaterialSellingPriceSum());
    printInfo.setMaterialSellingPriceSum(materialSellingPriceSum);

    final BigDecimal externalServicePurchasePriceSum = safeBD(stage.getExternalServicePurchasePriceSum());
    printInfo.setExternalServicePurchasePriceSum(externalServicePurchasePriceSum);

    final BigDecimal externalServiceSellingPriceSum = safeBD(stage.getExternalServiceSellingPriceSum());
    printInfo.setExternalServiceSellingPriceSum(externalServiceSellingPriceSum);

    final BigDecimal wagePercentageWeightedAverage = safeBD(stage.getWagePercentageWeightedAverage());
    printInfo.setWagePercentageWeightedAverage(wagePercentageWeightedAverage);

    final BigDecimal materialPercentageWeightedAverage = safeBD(stage.getMaterialPercentageWeightedAverage());
    printInfo.setMaterialPercentageWeightedAverage(materialPercentageWeightedAverage);

    final BigDecimal externalServicePercentageWeightedAverage = safeBD(stage.getExternalServicePercentageWeightedAverage());
    printInfo.setExternalServicePercentageWeightedAverage(externalServicePercentageWeightedAverage);

    // If the supplier returns null, the submission date falls back to today's date.
    final LocalDate submissionOfBidDate = MoreObjects.firstNonNull(submissionOfBidDateSupplier.get(), DateTimeHelper.today());
    printInfo.setSubmissionOfBidDate(submissionOfBidDate);

    // The printing user's contact fields are copied untrimmed and may be null, unlike the trimmed
    // texts above.
    printInfo.setPrintedByUserId(printedByUser.getId());
    printInfo.setPrintedByUserFullName(printedByUser.getFullName());
    printInfo.setPrintedByUserPhone(printedByUser.getPhone());
    printInfo.setPrintedByUserCellular(printedByUser.getCellular());
    printInfo.setPrintedByUserEMail(printedByUser.getEmail());

    return printInfo;
  }

  /**
   * Lists every responsible user that has a linked User, in the set's iteration order, unsorted
   * and without removing users that appear twice.
   */
  @Nonnull
  private List<UserPrintInfo> responsibleUserPrintInfos(@Nonnull @NonNull final Quotation quotation) {
    final Set<StageResponsibleUser> responsibleUserPrintInfos = MoreObjects.firstNonNull(quotation.getStageResponsibleUsers(), ImmutableSet.of());

    final ImmutableList.Builder<UserPrintInfo> signaturePrintInfoBuilder = ImmutableList.builder();
    for (final StageResponsibleUser responsibleUser : responsibleUserPrintInfos) {
      final User user = responsibleUser.getUser();
      if (null != user) {
        final UserPrintInfo userPrintInfo = userPrintInfo(user);
        signaturePrintInfoBuilder.add(userPrintInfo);
      }
    }

    return signaturePrintInfoBuilder.build();
  }

  /**
   * Returns the signatories sorted by SignatureComparator: first all signature users that have a
   * User, then responsible users that are not yet included, until
   * SIGNATURE_FILLUP_FROM_RESPONSIBLE_UP_TO distinct user ids are reached. A null set of signature
   * or responsible users is treated as empty.
   */
  @Nonnull
  @VisibleForTesting
  List<UserPrintInfo> signaturePrintInfos(@Nonnull @NonNull final Quotation stage) {
    // Tracks the ids already printed, so the fill-up step neither adds a signature user twice nor
    // counts the same user twice toward the target.
    final Set<Long> addedUserIds = Sets.newHashSet();

    final Set<StageSignatureUser> stageSignatureUsers = MoreObjects.firstNonNull(stage.getStageSignatureUsers(), ImmutableSet.of());
    final ImmutableList.Builder<UserPrintInfo> signaturePrintInfoBuilder = ImmutableList.builder();

    for (final StageSignatureUser stageSignatureUser : stageSignatureUsers) {
      final User user = stageSignatureUser.getUser();
      if (null != user) {
        addedUserIds.add(user.getId());
        final UserPrintInfo userPrintInfo = userPrintInfo(user);
        signaturePrintInfoBuilder.add(userPrintInfo);
      }
    }

    // utilize up to x Responsible User
    if (addedUserIds.size() < SIGNATURE_FILLUP_FROM_RESPONSIBLE_UP_TO) {
      // This block runs only while fewer distinct ids than the target were collected; with two or
      // more signature users, no responsible user is added.
      final Set<StageResponsibleUser> stageResponsibleUsers = MoreObjects.firstNonNull(stage.getStageResponsibleUsers(), ImmutableSet.of());
      for (final StageResponsibleUser stageResponsibleUser : stageResponsibleUsers) {
        final User user = stageResponsibleUser.getUser();
        if (null != user) {
          // Worked case with target 2: one signature user X and responsible users X, B and C. X is
          // skipped here, B is added and the count reaches 2, so the loop breaks before C.
          if (!addedUserIds.contains(user.getId())) {
            addedUserIds.add(user.getId());
            final UserPrintInfo userPrintInfo = userPrintInfo(user);
            signaturePrintInfoBuilder.add(userPrintInfo);

            if (addedUserIds.size() >= SIGNATURE_FILLUP_FROM_RESPONSIBLE_UP_TO) {
              break;
            }
          }
        }
      }
    }

    final ImmutableList<UserPrintInfo> signaturePrintInfoUnsorted = signaturePrintInfoBuilder.build();
    // Guava's sortedCopyOf is stable, so users that compare equal keep the order in which they
    // were added.
    return ImmutableList.sortedCopyOf(new SignatureComparator(), signaturePrintInfoUnsorted);
  }

  /**
   * Orders signatories by authority rank from WEIGHT, then by last name, then by first name, with
   * names compared case-insensitively after trimming. A user with no or an unknown authority gets
   * Integer.MAX_VALUE and sorts after every ranked user.
   */
  private static class SignatureComparator implements Comparator<UserPrintInfo> {

    @Override
    public int compare(@Nonnull @NonNull final UserPrintInfo left, @Nonnull @NonNull final UserPrintInfo right) {
      final String leftAuthorityToSign = StringUtils.lowerCase(StringUtils.trimToEmpty(left.getAuthorityToSign()));
      final String rightAuthorityToSign = StringUtils.lowerCase(StringUtils.trimToEmpty(right.getAuthorityToSign()));

      // Removing all spaces lets spaced spellings such as "i. a." match the compact keys in
      // WEIGHT.
      final String leftKey = StringUtils.replace(StringUtils.lowerCase(leftAuthorityToSign), " ", "");
      final String rightKey = StringUtils.replace(StringUtils.lowerCase(rightAuthorityToSign), " ", "");
      final Integer leftWeight = WEIGHT.getOrDefault(leftKey, Integer.MAX_VALUE);
      final Integer rightWeight = WEIGHT.getOrDefault(rightKey, Integer.MAX_VALUE);
      // Ints.compare is used instead of subtracting, which could overflow when one side is
      // Integer.MAX_VALUE.
      final int compared1 = Ints.compare(leftWeight, rightWeight);
      if (compared1 != 0) {
        return compared1;
      }

      final String leftLastName = StringUtils.trimToEmpty(left.getLastName());
      final String rightLastName = StringUtils.trimToEmpty(right.getLastName());
      final int compared2 = StringUtils.compareIgnoreCase(leftLastName, rightLastName);
      if (compared2 != 0) {
        return compared2;
      }

      final String leftFirstName = StringUtils.trimToEmpty(left.getFirstName());
      final String rightFirstName = StringUtils.trimToEmpty(right.getFirstName());
      final int compared3 = StringUtils.compareIgnoreCase(leftFirstName, rightFirstName);
      if (compared3 != 0) {
        return compared3;
      }

      // Equal rank and names return 0, so the stable sort keeps the original order of such users.
      return 0;
    }
  }

  /**
   * Creates the print view of a user; every field is trimmed and a null field becomes an empty
   * string.
   */
  @Nonnull
  private static UserPrintInfo userPrintInfo(@Nonnull @NonNull final User user) {
    final String authorityToSign = StringUtils.trimToEmpty(user.getAuthorityToSign());
    final String firstName = StringUtils.trimToEmpty(user.getFirstName());
    final String lastName = StringUtils.trimToEmpty(user.getLastName());
    final String fullName = StringUtils.trimToEmpty(user.getFullName());
    final String phone = StringUtils.trimToEmpty(user.getPhone());
    final String cellular = StringUtils.trimToEmpty(user.getCellular());
    final String email = StringUtils.trimToEmpty(user.getEmail());

    return UserPrintInfo.of(firstName, lastName, fullName, authorityToSign, phone, cellular, email);
  }

  /**
   * Replaces a null amount by BigDecimal.ZERO and returns any other value unchanged.
   */
  @Nonnull
  private static BigDecimal safeBD(@Nullable final BigDecimal value) {
    return MoreObjects.firstNonNull(value, BigDecimal.ZERO);
  }

  /**
   * Produces one nested print group per top-level group from QuotationHelper.positionGroups, each
   * built recursively at level 0 with its subgroups inside it. The comparator is chosen once from
   * the stage and reused at every level.
   */
  @Nonnull
  public List<QStagePositionPrintGroup> printGroupsGrouped(@Nonnull @NonNull final Quotation stage,
                                                           final boolean printChild) {
    final Comparator<QuotationPosition> comparator = stagePositionComparator(stage);

    final Iterable<StagePositionGroup> positionGroups = QuotationHelper.positionGroups(stage, true, false);

    final ImmutableList.Builder<QStagePositionPrintGroup> stagePositionPrintGroupBuilder = ImmutableList.builder();
    for (final StagePositionGroup item : positionGroups) {
      stagePositionPrintGroupBuilder.addAll(
          this.printRows(item, 0, comparator, printChild)
      );
    }

    return stagePositionPrintGroupBuilder.build();
  }

  /**
   * Sorts by position number in natural order; positions without a number go last.
   */
  private static final Comparator<QuotationPosition> POS_NUMBER_COMPARATOR = Comparator.comparing(
      QuotationPosition::getPositionNumber,
      Comparator.nullsLast(Comparator.naturalOrder())
  );

  /**
   * Sorts by the standard sequence number; positions without one go last.
   */
  private static final Comparator<QuotationPosition> SEQ_NUMBER_COMPARATOR = Comparator.comparing(
      QuotationPosition::getSequenceNumberQuotationStandard,
      Comparator.nullsLast(Comparator.naturalOrder())
  );

  /**
   * Prints all positions of the stage as one flat list wrapped in a single synthetic group. That
   * group passes false as the first flag, where grouped groups pass true, and true as the
   * generated flag, with level 0, id 0L, empty texts, zero sums and no child groups.
   */
  @Nonnull
  public List<QStagePositionPrintGroup> printGroupsUngrouped(@Nonnull @NonNull final Quotation stage,
                                                             final boolean printChild) {
    // A stage with a null position collection is printed as an empty group.
    final Iterable<QuotationPosition> positionsOriginal = MoreObjects.firstNonNull(stage.getQuotationPositions(), ImmutableSet.of());

    final Comparator<QuotationPosition> comparator = stagePositionComparator(stage);

    final ImmutableList<QuotationPosition> positionsSorted = ImmutableList.sortedCopyOf(
        comparator,
        positionsOriginal
    );

    final ImmutableList.Builder<QStagePositionPrintRow> printRowBuilder = ImmutableList.builder();
    for (final QuotationPosition quotationPosition : positionsSorted) {

      final EPositionType positionType = quotationPosition.getPositionType();

      // When children are printed as their parent and that parent is itself in the list, the child
      // is skipped. printRow would turn the child into that same parent row, so printing it would
      // duplicate the parent. A child whose parent is not in the list is kept, and printRow
      // replaces it by the parent.
      if (!printChild && Iterables.contains(EPositionType.JUMBO_CHILD, positionType)) {
        final QuotationPosition parent = quotationPosition.getParent();
        if (positionsSorted.contains(parent)) {
          //
          // parent will already be printed, we can skip now the child position
          //
          continue;
        }
      }

      final QStagePositionPrintRow printRow = this.printRow(quotationPosition, printChild);
      printRowBuilder.add(printRow);
    }

    final ImmutableList<QStagePositionPrintRow> printRows = printRowBuilder.build();

    return ImmutableList.of(QStagePositionPrintGroup.of(false,
        true,
        0,
        0L,
        "",
        "",
        "",
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        printRows,
        ImmutableList.of()));
  }

  /**
   * AUTOMATIC sorting uses the position number; every other option, including null, uses the
   * standard sequence number.
   */
  @Nonnull
  private static Comparator<QuotationPosition> stagePositionComparator(@Nonnull @NonNull final Quotation stage) {
    final EStagePositionSortOption stagePositionSortOption = stage.getStagePositionSortOption();
    return (stagePositionSortOption == EStagePositionSortOption.AUTOMATIC)
        ? POS_NUMBER_COMPARATOR
        : SEQ_NUMBER_COMPARATOR;
  }

  /**
   * Builds the print group for one StagePositionGroup and its whole subtree; the returned list
   * always holds exactly that one group. Rows come only from the group's own positions, while its
   * subgroups are built recursively at level + 1 and nested in the group's children list. The
   * cascaded sums come from the group's sumCascade.
   */
  @Nonnull
  private ImmutableList<QStagePositionPrintGroup> printRows(@Nonnull @NonNull final StagePositionGroup positionGroup,
                                                            final int level,
                                                            @Nonnull @NonNull final Comparator<QuotationPosition> positionsComparator,
                                                            final boolean printChild) {
    final ImmutableList.Builder<QStagePositionPrintGroup> stagePositionPrintGroupBuilder = ImmutableList.builder();

    final boolean generated = positionGroup.isGenerated();
    final Long id = positionGroup.getId();
    final String key = positionGroup.getKey();
    final String shortText = StringUtils.trimToEmpty(positionGroup.getShortText());
    final String longText = StringUtils.trimToEmpty(positionGroup.getLongText());

    // The group's positions are sorted with the stage comparator before rows are built, so rows
    // follow the stage's sort option.
    final List<QuotationPosition> positionsSorted = ImmutableList.sortedCopyOf(positionsComparator, positionGroup.getPositions());
    final Map<String, StagePositionGroup> children = positionGroup.getChildren();

    // Wages
    final BigDecimal squadWageSum = positionGroup.sumCascade(true, QuotationPosition::getSquadWageAggregated);
    final BigDecimal companyWageSum = positionGroup.sumCascade(true, QuotationPosition::getCompanyWageAggregated);
    // The wage factor is company wage divided by squad wage, rounded to two decimals HALF_UP; for
    // example 1500 / 1000 gives 1.50. A zero squad wage gives factor 0 instead of an
    // ArithmeticException. The material and external service factors below follow the same rule.
    final BigDecimal wageFactorWeightedAverage = 0 != squadWageSum.compareTo(BigDecimal.ZERO)
        ? companyWageSum.divide(squadWageSum, 2, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP)
        : BigDecimal.ZERO;

    // Materials
    final BigDecimal materialPurchasePriceSum = positionGroup.sumCascade(true, QuotationPosition::getMaterialWholesalePriceIncludingDiscountAggregated);
    final BigDecimal materialSellingPriceSum = positionGroup.sumCascade(true, QuotationPosition::getMaterialSellingPriceAggregated);
    final BigDecimal materialFactorWeightedAverage = 0 != materialPurchasePriceSum.compareTo(BigDecimal.ZERO)
        ? materialSellingPriceSum.divide(materialPurchasePriceSum, 2, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP)
        : BigDecimal.ZERO;

    // External Services
    final BigDecimal externalServicePurchasePriceSum = positionGroup.sumCascade(true, QuotationPosition::getExternalServicePurchasePriceAggregated);
    final BigDecimal externalServiceSellingPriceSum = positionGroup.sumCascade(true, QuotationPosition::getExternalServiceSellingPriceAggregated);
    final BigDecimal externalServiceFactorWeightedAverage = 0 != externalServicePurchasePriceSum.compareTo(BigDecimal.ZERO)
        ? externalServiceSellingPriceSum.divide(externalServicePurchasePriceSum, 2, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP)
        : BigDecimal.ZERO;

    // Discounts
    final BigDecimal discount = BigDecimal.ONE.negate();
    final BigDecimal discountValueSum = BigDecimal.ONE.negate();

    // Prices
    final BigDecimal priceWithoutDiscountSum = positionGroup.sumCascade(true, QuotationPosition::getPriceAggregated);
    final BigDecimal priceWithDiscountSum = positionGroup.sumCascade(true, QuotationPosition::getPriceAggregated);

    // hideZero and groupPositions are both false here, so every position yields a row, apart from
    // jumbo children skipped in parent mode, and no rows are merged.
    final List<QStagePositionPrintRow> stagePositionPrintRows = this.printRows(positionsSorted, false, false, printChild);

    final ImmutableList.Builder<QStagePositionPrintGroup> childrenGroupsBuilder = ImmutableList.builder();
    // The TreeSet visits subgroups in ascending string order of their keys, so "10" comes before
    // "2".
    final Set<String> childKeys = Sets.newTreeSet(MoreObjects.firstNonNull(children.keySet(), ImmutableSet.of()));
    for (final String childKey : childKeys) {
      final StagePositionGroup child = children.get(childKey);
      childrenGroupsBuilder.addAll(
          this.printRows(child, level + 1, positionsComparator, printChild)
      );
    }
    final ImmutableList<QStagePositionPrintGroup> childrenGroups = childrenGroupsBuilder.build();

    final QStagePositionPrintGroup positionPrintGroup = QStagePositionPrintGroup.of(true,
        generated,
        level,
        id,
        key,
        shortText,
        longText,
        squadWageSum,
        wageFactorWeightedAverage,
        companyWageSum,
        materialPurchasePriceSum,
        materialFactorWeightedAverage,
        materialSellingPriceSum,
        externalServicePurchasePriceSum,
        externalServiceFactorWeightedAverage,
        externalServiceSellingPriceSum,
        discount,
        discountValueSum,
        priceWithoutDiscountSum,
        priceWithDiscountSum,
        stagePositionPrintRows, childrenGroups);

    stagePositionPrintGroupBuilder.add(positionPrintGroup);
    return stagePositionPrintGroupBuilder.build();
  }


  /**
   * Turns positions into print rows in their given order. It skips jumbo children already covered
   * by their parent in parent mode and, with hideZero, rows whose ordered amount is zero or null.
   * With groupPositions it merges rows that share a position number.
   */
  @Nonnull
  private List<QStagePositionPrintRow> printRows(@Nonnull @NonNull final Iterable<QuotationPosition> positionsOriginal,
                                                 final boolean hideZero,
                                                 final boolean groupPositions,
                                                 final boolean printChild) {

    final ImmutableList.Builder<QStagePositionPrintRow> printRowsBuilder = ImmutableList.builder();
    for (final QuotationPosition quotationPosition : positionsOriginal) {

      final EPositionType positionType = quotationPosition.getPositionType();

      if (!printChild && Iterables.contains(EPositionType.JUMBO_CHILD, positionType)) {
        final QuotationPosition parent = quotationPosition.getParent();
        // The parent check uses Iterables.contains on the same iterable, which relies on
        // QuotationPosition equality.
        if (Iterables.contains(positionsOriginal, parent)) {
          //
          // parent will already be printed, we can skip now the child position
          //
          continue;
        }
      }

      final QStagePositionPrintRow printRow = this.printRow(quotationPosition, printChild);
      final BigDecimal product = MoreObjects.firstNonNull(printRow.getOrderedAmount(), BigDecimal.ZERO);
      // compareTo ignores scale, so 0.00 also counts as zero, and a null amount counts as zero
      // through firstNonNull.
      if (hideZero && 0 == BigDecimal.ZERO.compareTo(product)) {
        //
        // skip rows with zero amount
        //
        continue;
      }

      printRowsBuilder.add(printRow);
    }

    final ImmutableList<QStagePositionPrintRow> printRowsUnGrouped = printRowsBuilder.build();

    if (!groupPositions) {
      //
      // no grouping required
      //
      return printRowsUnGrouped;
    }

    // Multimaps.index keeps keys in first-appearance order: rows numbered 1, 2, 1 give key 1 with
    // two rows and key 2 with one.
    final Multimap<String, QStagePositionPrintRow> byKey = Multimaps.index(printRowsUnGrouped, QStagePositionPrintRow::getPositionNumber);

    final ImmutableList.Builder<QStagePositionPrintRow> printRowsGroupedBuilder = ImmutableList.builder();

    for (final String key : byKey.keySet()) {
      final Iterable<QStagePositionPrintRow> stagePositionPrintRows = byKey.get(key);
      if (!Iterables.isEmpty(stagePositionPrintRows)) {
        final QStagePositionPrintRow identity = Iterables.get(stagePositionPrintRows, 0);
        if (Iterables.size(stagePositionPrintRows) == 1) {
          printRowsGroupedBuilder.add(identity);
        } else {
          // Several rows with the same number are folded into one, starting from an empty row and
          // applying combine pairwise in list order.
          final QStagePositionPrintRow combined = Streams.stream(stagePositionPrintRows)
              .reduce(QStagePositionPrintRow.empty(), QStagePositionPrintRow::combine);
          printRowsGroupedBuilder.add(combined);
        }
      }
    }

    final ImmutableList<QStagePositionPrintRow> printRowsGrouped = printRowsGroupedBuilder.build();
    return printRowsGrouped;
  }

  /**
   * Chooses which position supplies the row's data. In child mode a jumbo child prints itself. In
   * parent mode it prints its parent, or its reference position's parent when it has no parent.
   * Any other position prints itself. The row always keeps the original position's type, even when
   * the parent's data is used.
   */
  @Nonnull
  private QStagePositionPrintRow printRow(@Nonnull @NonNull final QuotationPosition originalPosition,
                                          final boolean printChild) {
    final EPositionType positionType = originalPosition.getPositionType();

    final QuotationPosition positionToBePrinted;

    if (printChild && Iterables.contains(EPositionType.JUMBO_CHILD, positionType)) {

      //
      // Print Mode : Child
      // Position   : Child
      //
      positionToBePrinted = originalPosition;
    } else if (!printChild && Iterables.contains(EPositionType.JUMBO_CHILD, positionType)) {

      //
      // Print Mode : Parent
      // Position   : Child
      //
      final QuotationPosition parent = originalPosition.getParent();
      if (null != parent) {
        positionToBePrinted = parent;
      } else {
        final QuotationPosition referencePosition = originalPosition.getReferencePosition();
        if (null != referencePosition) {
          // If the reference position has no parent either, the result is null, and the exception
          // below is thrown.
          positionToBePrinted = referencePosition.getParent();
        } else {
          positionToBePrinted = null;
        }
      }
    } else {
      //
      // Print Mode : Parent/Child : irrelevant
      // Position   : no Child Position
      //
      positionToBePrinted = originalPosition;
    }

    // No usable position means the child has neither a parent nor a reference position with a
    // parent, and printing stops with InconsistentDataException.
    if (null == positionToBePrinted) {
      throw new InconsistentDataException(String.format("The Print Position could not be determined, indiciation: reference or parent is wrong - QuotationPosition.id: %s", originalPosition.getId()));
    }

    // JUMBO INTERNAL TYPE A positions use their own aggregated price as both amount and aggregated price
    final BigDecimal orderedAmount;
    final BigDecimal priceAggregated;
    if (EPositionType.JUMBO_INTERNAL_TYPE_A == positionType) {
      // The value is taken from the original position, not from the resolved parent.
      final BigDecimal priceAggregatedOriginal = originalPosition.getPriceAggregated();
      priceAggregated = priceAggregatedOriginal;
      orderedAmount = priceAggregatedOriginal;
    } else {
      orderedAmount = positionToBePrinted.getOrderedAmount();
      priceAggregated = positionToBePrinted.getPriceAggregated();
    }

    final QStagePositionPrintRow printRow = new QStagePositionPrintRow();

    applyInteger(positionToBePrinted::getSequenceNumberQuotationStandard, printRow::setSequenceNumber);

    printRow.setPositionType(positionType);

    // Formatting
    final boolean defaultFlagFormatBold = Iterables.contains(EPositionType.PRINT_FORMAT_BOLD_DEFAULT, positionType);
    // An explicit bold flag on the position wins; if it is null, bold depends on whether the type
    // is in PRINT_FORMAT_BOLD_DEFAULT. A null color flag means no color.
    printRow.setFormatBoldFlag(MoreObjects.firstNonNull(positionToBePrinted.getFlagFormatBold(), defaultFlagFormatBold));
    printRow.setFormatColorFlag(MoreObjects.firstNonNull(positionToBePrinted.getFlagFormatColor(), false));
    printRow.setFormatColor(decodeColor(positionToBePrinted));

    applyString(positionToBePrinted::getShortText, printRow::setShortText);
    applyString(positionToBePrinted::getLongText, printRow::setLongText);

    // Grouping level and texts are set for every row; numbers, units and prices are set only for
    // types in PRINTABLE_POSITIONS and otherwise keep the row's initial values.
    final String groupingLevel = SurrogatePositionNumberHelper.groupingLevel(positionToBePrinted);
    applyString(() -> groupingLevel, printRow::setGroupingLevel);

    if (Iterables.contains(EPositionType.PRINTABLE_POSITIONS, positionType)) {
      printRow.setAlternativePositionType(positionToBePrinted.getAlternativePositionType());

      final String positionNumber = SurrogatePositionNumberHelper.positionNumber(positionToBePrinted);
      applyString(() -> positionNumber, printRow::setPositionNumber);

      applyString(positionToBePrinted::getUnit, printRow::setUnit);
      applyString(positionToBePrinted::getRemarks, printRow::setRemarks);

      final String bidderComplementTextOnly = StageHelper.bidderComplementTextOnly(positionToBePrinted);
      applyString(() -> bidderComplementTextOnly, printRow::setBidderComplement);

      // For printable types this replaces the plain long text set earlier with the text from
      // StageHelper.printBidderComplementLongText.
      final String bidderComplementLongText = StageHelper.printBidderComplementLongText(positionToBePrinted);
      applyString(() -> bidderComplementLongText, printRow::setLongText);

      applyBigDecimal(positionToBePrinted::getSquadWagePerUnit, printRow::setSquadWagePerUnit);
      applyBigDecimal(positionToBePrinted::getSquadWageAggregated, printRow::setSquadWageAggregated);
      applyBigDecimal(positionToBePrinted::getWagePercentage, printRow::setWagePercentage);
      applyBigDecimal(positionToBePrinted::getCompanyWagePerItem, printRow::setCompanyWagePerUnit);
      applyBigDecimal(positionToBePrinted::getCompanyWageAggregated, printRow::setCompanyWageAggregated);

      applyBigDecimal(positionToBePrinted::getMaterialWholesalePriceIncludingDiscountPerItem, printRow::setMaterialPurchasePricePerUnit);
      applyBigDecimal(positionToBePrinted::getMaterialWholesalePriceIncludingDiscountAggregated, printRow::setMaterialPurchasePriceAggregated);
      applyBigDecimal(positionToBePrinted::getMaterialPercentage, printRow::setMaterialPercentage);
      applyBigDecimal(positionToBePrinted::getMaterialSellingPricePerUnit, printRow::setMaterialSellingPricePerUnit);
      applyBigDecimal(positionToBePrinted::getMaterialSellingPriceAggregated, printRow::setMaterialSellingPriceAggregated);

      applyBigDecimal(positionToBePrinted::getExternalServicePurchasePricePerUnit, printRow::setExternalServicePurchasePricePerUnit);
      applyBigDecimal(positionToBePrinted::getExternalServicePurchasePriceAggregated, printRow::setExternalServicePurchasePriceAggregated);
      applyBigDecimal(positionToBePrinted::getExternalServicePercentage, printRow::setExternalServicePercentage);
      applyBigDecimal(positionToBePrinted::getExternalServiceSellingPricePerUnit, printRow::setExternalServiceSellingPricePerUnit);
      applyBigDecimal(positionToBePrinted::getExternalServiceSellingPriceAggregated, printRow::setExternalServiceSellingPriceAggregated);

      applyBigDecimal(positionToBePrinted::getPricePerUnit, printRow::setPricePerUnit);

      // Uses the amount and aggregated price chosen above, so JUMBO_INTERNAL_TYPE_A rows show the
      // aggregated price in both columns.
      applyBigDecimal(() -> orderedAmount, printRow::setOrderedAmount);
      applyBigDecimal(() -> priceAggregated, printRow::setPriceAggregated);
    }

    return printRow;
  }

  /**
   * Parses the stored color code with Color.decode; any exception, including one from a null or
   * malformed code, yields null, so a bad color never stops the print.
   */
  @Nullable
  private static Color decodeColor(@Nonnull @NonNull final QuotationPosition quotationPosition) {
    try {
      final String formatColorCode = quotationPosition.getFormatColorCodeHex();
      return Color.decode(formatColorCode);
    } catch (final Exception e) {
      return null;
    }
  }

  /**
   * Copies the company's name, address and email into the customer-named fields of
   * CompanyPrintInfo, each trimmed to empty; the third name line is never set.
   */
  @Nonnull
  private CompanyPrintInfo sender(@Nonnull @NonNull final ConfigurationCompany configurationCompany) {
    final CompanyPrintInfo companyPrintInfo = new CompanyPrintInfo();
    this.applyString(configurationCompany::getCompanyName1, companyPrintInfo::setCustomerName1);
    this.applyString(configurationCompany::getCompanyName2, companyPrintInfo::setCustomerName2);
    this.applyString(configurationCompany::getCompanyStreet, companyPrintInfo::setCustomerStreet);
    this.applyString(configurationCompany::getCompanyStreetNo, companyPrintInfo::setCustomerStreetNo);
    this.applyString(configurationCompany::getCompanyCity, companyPrintInfo::setCustomerCity);
    this.applyString(configurationCompany::getCompanyZipCode, companyPrintInfo::setCustomerZipCode);
    this.applyString(configurationCompany::getCompanyEmail, companyPrintInfo::setCustomerEmail);
    return companyPrintInfo;
  }

  /**
   * Builds the recipient block from the stage's address; the PO box goes into the second name
   * line. Without an address every field is set to an empty string, the same result trimming null
   * values would give.
   */
  @Nonnull
  private CompanyPrintInfo recipient(@Nonnull @NonNull final Quotation quotation) {
    final CompanyPrintInfo companyPrintInfo = new CompanyPrintInfo();
    final Address address = quotation.getAddress();
    if (null != address) {
      this.applyString(address::getName, companyPrintInfo::setCustomerName1);
      this.applyString(address::getPoBox, companyPrintInfo::setCustomerName2);
      this.applyString(address::getAddressSuffix, companyPrintInfo::setCustomerName3);
      this.applyString(address::getStreet, companyPrintInfo::setCustomerStreet);
      this.applyString(address::getStreetNo, companyPrintInfo::setCustomerStreetNo);
      this.applyString(address::getCity, companyPrintInfo::setCustomerCity);
      this.applyString(address::getZipCode, companyPrintInfo::setCustomerZipCode);
    } else {
      this.applyString(() -> "", companyPrintInfo::setCustomerName1);
      this.applyString(() -> "", companyPrintInfo::setCustomerName2);
      this.applyString(() -> "", companyPrintInfo::setCustomerName3);
      this.applyString(() -> "", companyPrintInfo::setCustomerStreet);
      this.applyString(() -> "", companyPrintInfo::setCustomerStreetNo);
      this.applyString(() -> "", companyPrintInfo::setCustomerCity);
      this.applyString(() -> "", companyPrintInfo::setCustomerZipCode);
    }
    return companyPrintInfo;
  }

  /**
   * Trims the supplied text before passing it on, so null becomes an empty string.
   */
  private static void applyString(@Nonnull @NonNull final Supplier<String> supplier,
                                  @Nonnull @NonNull final Consumer<String> consumer) {
    consumer.accept(StringUtils.trimToEmpty(supplier.get()));
  }

  /**
   * Passes the value on unchanged; null stays null.
   */
  private static void applyInteger(@Nonnull @NonNull final Supplier<Integer> supplier,
                                   @Nonnull @NonNull final Consumer<Integer> consumer) {
    consumer.accept(supplier.get());
  }

  /**
   * Passes the amount on unchanged, without rounding or null replacement.
   */
  private static void applyBigDecimal(@Nonnull @NonNull final Supplier<BigDecimal> supplier,
                                      @Nonnull @NonNull final Consumer<BigDecimal> consumer) {
    consumer.accept(supplier.get());
  }
}
