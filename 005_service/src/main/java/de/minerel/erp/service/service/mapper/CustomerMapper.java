/*
 * Converts customer JPA entities, with their addresses, contact persons and related quotation
 * entities, into response objects, and writes incoming update data back onto customer entities.
 * Read paths turn an entity or a Spring Data page into a response. Null enums become UNKNOWN and,
 * for customers, null strings become empty. Page variants hand each element to the matching
 * single-item overload through BaseMapper.map. The write path, merge, copies scalar fields from
 * the request and then delegates the address and contact-person collections to BaseMapper.merge,
 * passing mergeAddress and mergeContactPerson as the per-item updaters. Search results combine
 * index data, highlights and localized field labels built from configuration values.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.lanneria.common.response.PageCommon;
import de.minerel.erp.common.request.customer.v2.CustomerUpdateRequest;
import de.minerel.erp.common.response.customer.AddressAutoCompleteItemCommon;
import de.minerel.erp.common.response.customer.AddressAutoCompleteResponse;
import de.minerel.erp.common.response.customer.AddressCommon;
import de.minerel.erp.common.response.customer.ContactPersonAutoCompleteItemCommon;
import de.minerel.erp.common.response.customer.ContactPersonAutoCompleteResponse;
import de.minerel.erp.common.response.customer.ContactPersonCommon;
import de.minerel.erp.common.response.customer.CustomerAutoCompleteItemCommon;
import de.minerel.erp.common.response.customer.CustomerAutoCompleteResponse;
import de.minerel.erp.common.response.customer.CustomerCommon;
import de.minerel.erp.common.response.customer.CustomerPageCommon;
import de.minerel.erp.common.response.customer.CustomerQEntitiesPageCommon;
import de.minerel.erp.common.response.customer.CustomerQEntityCommon;
import de.minerel.erp.common.response.search.CustomerSearchItem;
import de.minerel.erp.common.response.search.HighlightCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.helper.CustomerHelper;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.customer.AddressUpdateBucket;
import de.minerel.erp.service.model.internal.customer.ContactPersonUpdateBucket;
import de.minerel.erp.service.model.internal.customer.CustomerUpdateBucket;
import de.minerel.erp.service.model.internal.search.CustomerSearchItemBucket;
import de.minerel.erp.service.model.internal.search.Highlight;
import de.minerel.erp.service.model.internal.sharepoint.ESharepointState;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.EAddressType;
import de.minerel.erp.service.model.jpa.customer.ECustomerState;
import de.minerel.erp.service.model.jpa.customer.ECustomerType;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.search.CustomerIndexEntry;
import de.minerel.erp.service.model.search.IndexField;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.security.AuthenticationHelper;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service. The constructor at the end receives all seven collaborators,
 * which are kept in final fields and shared by every call, so the mapper holds no per-request
 * state of its own.
 */
@Service
public class CustomerMapper {

  /**
   * Used only to read the default end date that map(Address) and map(ContactPerson) report as an
   * open end (null).
   */
  private final ApplicationConfig applicationConfig;
  /**
   * Supplies the stage or entity number prefix used as a message argument when labelling search
   * fields.
   */
  private final ConfigService configService;
  /**
   * Builds customer display text and resolves localized labels for index fields.
   */
  private final MessageService messageService;
  /**
   * Supplies the current user name to both collection merges in merge.
   */
  private final AuthenticationHelper authenticationHelper;
  /**
   * Its address and contactPerson methods are handed to BaseMapper.merge as the factories for new
   * child entities.
   */
  private final EntityFactory entityFactory;
  /**
   * Turns root and detail highlights into response highlights for search items.
   */
  private final HighlightMapper highlightMapper;
  /**
   * Provides the company name passed as a message argument for search field labels.
   */
  private final CompanyConfig companyConfig;
  /**
   * No-op callback handed to BaseMapper.merge as its callback argument for addresses; being
   * stateless, one constant serves all calls.
   */
  private static final BiConsumer<Address, AddressUpdateBucket> NO_CALLBACK_CA = (x, y) -> {
  };
  /**
   * Contact-person counterpart of the no-op address callback, with the generic types
   * BaseMapper.merge expects for that collection.
   */
  private static final BiConsumer<ContactPerson, ContactPersonUpdateBucket> NO_CALLBACK_CP =
      (x, y) -> {
      };

  /**
   * Full mapping that includes both addresses and contact persons; the page mapper uses this
   * overload.
   */
  @Nonnull
  public CustomerCommon map(@NonNull final Customer item) {
    return map(item, true, true);
  }

  /**
   * Builds the response field by field. A null state, type or sharepoint state becomes UNKNOWN,
   * and a null name, remarks or debtor account number becomes empty, while flags and sharepoint
   * ids are copied as they are. The two booleans let callers skip the child collections; a skipped
   * collection is never set and keeps whatever CustomerCommon defaults to.
   */
  @Nonnull
  public CustomerCommon map(
      @NonNull final Customer item,
      final boolean mapAddresses,
      final boolean mapContactPersons) {
    final CustomerCommon common = new CustomerCommon();
    // Runs before the specific setters, so any field it also writes is overwritten by the values
    // set below.
    BaseMapper.map(item, common);

    common.setId(item.getId());
    common.setName(StringUtils.trimToEmpty(item.getName()));
    // For example, a customer saved without a state is reported as UNKNOWN instead of failing with
    // a NullPointerException on name().
    final ECustomerState customerState = MoreObjects.firstNonNull(item.getCustomerState(),
        ECustomerState.UNKNOWN);
    common.setCustomerState(customerState.name());
    final ECustomerType customerType = MoreObjects.firstNonNull(item.getCustomerType(),
        ECustomerType.UNKNOWN);
    common.setCustomerType(customerType.name());
    common.setRemarks(StringUtils.trimToEmpty(item.getRemarks()));
    common.setDebtorAccountNumber(StringUtils.trimToEmpty(item.getDebtorAccountNumber()));
    common.setFlagSecurityRetention(item.getFlagSecurityRetention());
    common.setFlagSubContractorAsExternalServiceAccounting(
        item.getFlagSubContractorAsExternalServiceAccounting());
    common.setFlagCompanyGroup(item.getFlagCompanyGroup());
    common.setSharepointState(MoreObjects.firstNonNull(item.getSharepointState(),
        ESharepointState.UNKNOWN).name());
    common.setSharepointUrl(item.getSharepointUrl());
    common.setSharepointSiteId(item.getSharepointSiteId());
    common.setSharepointDriveId(item.getSharepointDriveId());
    common.setSharepointDriveItemId(item.getSharepointDriveItemId());

    if (mapAddresses) {
      // A null address collection is treated as empty, so the response gets an empty list rather
      // than null. Each address goes through map(Address), which is chosen by the element type.
      final Iterable<Address> addresses = MoreObjects.firstNonNull(item.getAddresses(),
          ImmutableSet.of());
      final List<AddressCommon> addressCommons =
          Streams.stream(addresses)
              .map(this::map)
              .collect(ImmutableList.toImmutableList());
      common.setAddresses(addressCommons);
    }

    if (mapContactPersons) {
      // Same null-to-empty handling for contact persons, each mapped through map(ContactPerson).
      final Iterable<ContactPerson> contactPerson = MoreObjects.firstNonNull(item.getContactPersons(),
          ImmutableSet.of());
      final ImmutableList<ContactPersonCommon> contactPersonCommons =
          Streams.stream(contactPerson)
              .map(this::map)
              .collect(ImmutableList.toImmutableList());
      common.setContactPersons(contactPersonCommons);
    }
    // The display text is computed from the entity passed in, so the trimming applied to the
    // response fields above has no effect on it.
    final String text = CustomerHelper.customerText(messageService, item);
    common.setText(text);
    return common;
  }

  /**
   * Each element goes through the single-argument map(Customer), so every page entry includes its
   * addresses and contact persons. The lambda receives totalElements before totalPages but passes
   * them on as totalPages, totalElements, the order used by all three page builders in this class.
   */
  @Nonnull
  public CustomerPageCommon map(@NonNull final Page<Customer> page) {
    return BaseMapper.map(page, this::map,
        (pageNumber, pageSize, totalElements, totalPages, items) ->
            new CustomerPageCommon(pageNumber, pageSize, totalPages, totalElements, items));
  }

  /**
   * Applies an update bucket onto its customer entity in place and returns that same instance.
   * Scalar fields come from the request, the customer type comes from the bucket itself, and the
   * two child collections are then merged one after the other, addresses first. The append flag is
   * passed unchanged to both merges.
   */
  @Nonnull
  public Customer merge(
      @NonNull final CustomerUpdateBucket updateBucket,
      final boolean append) {
    final Customer customer = updateBucket.getCustomer();
    final CustomerUpdateRequest updateRequest = updateBucket.getUpdateRequest();
    final ECustomerType customerType = updateBucket.getCustomerType();
    final Iterable<AddressUpdateBucket> addressUpdateBuckets = updateBucket.getAddressUpdateBuckets();
    final Iterable<ContactPersonUpdateBucket> contactPersonUpdateBuckets =
        updateBucket.getContactPersonUpdateBuckets();

    // Name, remarks and debtor account number are copied without trimming, so a null in the
    // request is stored as null; the read mapping turns such nulls into empty strings.
    customer.setName(updateRequest.getName());
    customer.setCustomerType(customerType);
    customer.setRemarks(updateRequest.getRemarks());
    customer.setDebtorAccountNumber(updateRequest.getDebtorAccountNumber());
    // Missing flags are stored as false, so after a merge the three flags are never null. For
    // example, a request without a security retention value sets a previously true flag to false.
    customer.setFlagSecurityRetention(
        MoreObjects.firstNonNull(updateRequest.getFlagSecurityRetention(), false));
    customer.setFlagSubContractorAsExternalServiceAccounting(
        MoreObjects.firstNonNull(updateRequest.getFlagSubContractorAsExternalServiceAccounting(), false));
    customer.setFlagCompanyGroup(
        MoreObjects.firstNonNull(updateRequest.getFlagCompanyGroup(), false));

    // address related
    final MergedBucket<Address> addressedMergedBucket =
        BaseMapper.merge(
            customer,
            Customer::getAddresses,
            customer::setAddresses,
            addressUpdateBuckets,
            AddressUpdateBucket::getId,
            Address::getId,
            entityFactory::address,
            this::mergeAddress,
            Address::setCustomer,
            authenticationHelper::currentUserName,
            NO_CALLBACK_CA,
            append);
    // The address merge result is handed to printMergeBucket together with the customer and the
    // child class; it is not used for anything else here.
    MergedBucket.printMergeBucket(customer, Address.class, addressedMergedBucket);

    // contact person related
    final MergedBucket<ContactPerson> contactPersonMergedBucket =
        BaseMapper.merge(
            customer,
            Customer::getContactPersons,
            customer::setContactPersons,
            contactPersonUpdateBuckets,
            ContactPersonUpdateBucket::getId,
            ContactPerson::getId,
            entityFactory::contactPerson,
            this::mergeContactPerson,
            ContactPerson::setCustomer,
            authenticationHelper::currentUserName,
            NO_CALLBACK_CP,
            append);
    // Same step for contact persons. The customer is then returned after both merges, which were
    // given customer::setAddresses and customer::setContactPersons to write their results.
    MergedBucket.printMergeBucket(customer, ContactPerson.class, contactPersonMergedBucket);
    return customer;
  }

  /**
   * Per-item updater handed to BaseMapper.merge. It overwrites every field of the given address
   * from the bucket and returns the same entity. Text fields are trimmed, with null becoming
   * empty, while the address type, validity dates and reference address are copied as they are,
   * including null.
   */
  @Nonnull
  public Address mergeAddress(
      @NonNull final Address entity,
      @NonNull final AddressUpdateBucket updateBucket) {
    final EAddressType addressType = updateBucket.getAddressType();

    entity.setAddressType(addressType);
    entity.setName(StringUtils.trimToEmpty(updateBucket.getName()));
    entity.setAddressSuffix(StringUtils.trimToEmpty(updateBucket.getAddressSuffix()));
    entity.setPoBox(StringUtils.trimToEmpty(updateBucket.getPoBox()));
    entity.setStreet(StringUtils.trimToEmpty(updateBucket.getStreet()));
    entity.setStreetNo(StringUtils.trimToEmpty(updateBucket.getStreetNo()));
    entity.setCity(StringUtils.trimToEmpty(updateBucket.getCity()));
    entity.setZipCode(StringUtils.trimToEmpty(updateBucket.getZipCode()));
    entity.setEmail(StringUtils.trimToEmpty(updateBucket.getEmail()));
    entity.setPortal(StringUtils.trimToEmpty(updateBucket.getPortal()));
    entity.setRemarks(StringUtils.trimToEmpty(updateBucket.getRemarks()));
    // Dates are stored exactly as the bucket carries them; map(Address) later reports a stored
    // value equal to the configured default end date as null.
    entity.setValidBegin(updateBucket.getValidBegin());
    entity.setValidEnd(updateBucket.getValidEnd());

    entity.setReferenceAddress(updateBucket.getReferenceAddress());
    return entity;
  }

  /**
   * Same pattern for contact persons: each text field is trimmed to empty, the birthday and
   * validity dates are copied unchanged, and the entity passed in is returned.
   */
  @Nonnull
  public ContactPerson mergeContactPerson(
      @NonNull final ContactPerson entity,
      @NonNull final ContactPersonUpdateBucket updateBucket) {
    entity.setTitle(StringUtils.trimToEmpty(updateBucket.getTitle()));
    entity.setSalutation(StringUtils.trimToEmpty(updateBucket.getSalutation()));
    entity.setFirstName(StringUtils.trimToEmpty(updateBucket.getFirstName()));
    entity.setLastName(StringUtils.trimToEmpty(updateBucket.getLastName()));
    entity.setDepartment(StringUtils.trimToEmpty(updateBucket.getDepartment()));
    entity.setPosition(StringUtils.trimToEmpty(updateBucket.getPosition()));
    entity.setPhone(StringUtils.trimToEmpty(updateBucket.getPhone()));
    entity.setCellular(StringUtils.trimToEmpty(updateBucket.getCellular()));
    entity.setEmail(StringUtils.trimToEmpty(updateBucket.getEmail()));
    entity.setRemarks(StringUtils.trimToEmpty(updateBucket.getRemarks()));
    entity.setBirthDayDate(updateBucket.getBirthDayDate());
    entity.setValidBegin(updateBucket.getValidBegin());
    entity.setValidEnd(updateBucket.getValidEnd());
    return entity;
  }

  /**
   * Page variant. this::mapCustomerQEntity resolves to the QEntity overload because the page holds
   * QEntity elements.
   */
  @Nonnull
  public CustomerQEntitiesPageCommon mapCustomerQEntity(@NonNull final Page<QEntity> entities) {
    return BaseMapper.map(
        entities,
        this::mapCustomerQEntity,
        (pageNumber, pageSize, totalElements, totalPages, items) ->
            new CustomerQEntitiesPageCommon(pageNumber, pageSize, totalPages, totalElements, items));
  }

  /**
   * Maps a quotation entity for a customer's list, taking its state, prices, customer and
   * responsible user from the primary stage. Without a primary stage, every stage-derived field is
   * explicitly set to an empty string, a null id or zero.
   */
  @Nonnull
  public CustomerQEntityCommon mapCustomerQEntity(@NonNull final QEntity entity) {
    final CustomerQEntityCommon common = new CustomerQEntityCommon();
    BaseMapper.map(entity, common);
    common.setId(entity.getId());
    common.setQentityNumber(entity.getQNumber());
    common.setAlias(entity.getAlias());

    final Quotation primaryStage = entity.getPrimaryStage();
    if (null != primaryStage) {
      // The stage type has no UNKNOWN fallback, so the name() call below requires a primary stage
      // with a type set.
      final EQStageType stageType = primaryStage.getStageType();
      // The same stage state fills both the entity state and the primary stage state.
      final EQStageState stageState = MoreObjects.firstNonNull(
          primaryStage.getStageState(),
          EQStageState.UNKNOWN);
      common.setQentityState(stageState.name());
      common.setPrimaryStageId(primaryStage.getId());
      common.setPrimaryStageAlias(primaryStage.getAlias());
      common.setPrimaryStageType(stageType.name());
      common.setPrimaryStageState(stageState.name());

      // Missing sums become zero; for example, a stage without a stored discount sum reports 0
      // instead of null.
      final BigDecimal priceWithoutDiscountSum = MoreObjects.firstNonNull(
          primaryStage.getPriceWithoutDiscountSum(),
          BigDecimal.ZERO);
      common.setPriceWithoutDiscountSum(priceWithoutDiscountSum);

      final BigDecimal priceWithDiscountSum = MoreObjects.firstNonNull(
          primaryStage.getPriceWithDiscountSum(),
          BigDecimal.ZERO);
      common.setPriceWithDiscountSum(priceWithDiscountSum);

      // The customer is read from the primary stage, not from the entity. When it is absent, the
      // customer id and name are simply left unset rather than cleared as in the else branch.
      final Customer customer = primaryStage.getCustomer();
      if (null != customer) {
        common.setCustomerId(customer.getId());
        common.setCustomerName(customer.getName());
      }

      // Picks the first responsible entry that has a user; since this is a Set, which entry comes
      // first follows the set's iteration order. If no entry has a user, the responsible fields
      // stay unset.
      final Set<StageResponsibleUser> stageResponsibleUsers = MoreObjects.firstNonNull(
          primaryStage.getStageResponsibleUsers(),
          ImmutableSet.of());
      if (!stageResponsibleUsers.isEmpty()) {
        final Optional<StageResponsibleUser> firstResponsible = stageResponsibleUsers
            .stream()
            .filter(item -> null != item.getUser())
            .findFirst();
        if (firstResponsible.isPresent()) {
          final User firstResponsibleUser = firstResponsible
              .map(StageResponsibleUser::getUser)
              .orElse(null);
          if (null != firstResponsibleUser) {
            common.setResponsibleUserId(firstResponsibleUser.getId());
            common.setResponsibleUserFullName(firstResponsibleUser.getFullName());
          }
        }
      }
    } else {
      // No primary stage, so the stage fields get neutral values: for example, both sums become 0
      // and both ids become null.
      common.setQentityState("");
      common.setPrimaryStageId(null);
      common.setPrimaryStageAlias("");
      common.setPrimaryStageType("");
      common.setPrimaryStageState("");
      common.setPriceWithoutDiscountSum(BigDecimal.ZERO);
      common.setPriceWithDiscountSum(BigDecimal.ZERO);
      common.setCustomerId(null);
      common.setCustomerName("");
      common.setResponsibleUserId(null);
      common.setResponsibleUserFullName("");
    }

    // Set to -1 for every entity in both branches; this method computes no other value for it.
    common.setDegreeOfFulfilment(BigDecimal.ONE.negate());

    return common;
  }

  /**
   * Maps each customer of the page and re-sorts the results by display text, ignoring case, so the
   * query's order within the page is replaced; ordering across pages is not affected.
   * StringUtils.compareIgnoreCase puts a null text before any non-null one. The count given to the
   * response is the page's requested size from getSize(), not the number of items: a page of size
   * 20 holding 7 customers yields 20 and seven items.
   */
  @Nonnull
  public CustomerAutoCompleteResponse mapAutoComplete(@NonNull final Page<Customer> entities) {
    final ImmutableList<CustomerAutoCompleteItemCommon> common =
        entities
            .stream()
            .map(this::mapAutoComplete)
            .sorted((l, r) -> StringUtils.compareIgnoreCase(l.getText(), r.getText()))
            .collect(ImmutableList.toImmutableList());
    return new CustomerAutoCompleteResponse(entities.getSize(), common);
  }

  /**
   * Lighter form of map(Customer) without addresses, contact persons or sharepoint fields; null
   * state and type again become UNKNOWN, and name, debtor account number and remarks are trimmed
   * to empty.
   */
  @Nonnull
  public CustomerAutoCompleteItemCommon mapAutoComplete(@NonNull final Customer entity) {
    final CustomerAutoCompleteItemCommon common = new CustomerAutoCompleteItemCommon();
    final String textWithState = CustomerHelper.customerText(messageService, entity);
    common.setId(entity.getId());
    common.setText(textWithState);
    common.setName(StringUtils.trimToEmpty(entity.getName()));
    common.setDebtorAccountNumber(StringUtils.trimToEmpty(entity.getDebtorAccountNumber()));
    common.setRemarks(StringUtils.trimToEmpty(entity.getRemarks()));
    common.setFlagCompanyGroup(entity.getFlagCompanyGroup());
    common.setFlagSubContractorAsExternalServiceAccounting(
        entity.getFlagSubContractorAsExternalServiceAccounting());
    final ECustomerState customerState = MoreObjects.firstNonNull(entity.getCustomerState(),
        ECustomerState.UNKNOWN);
    common.setCustomerState(customerState.name());
    final ECustomerType customerType = MoreObjects.firstNonNull(entity.getCustomerType(),
        ECustomerType.UNKNOWN);
    common.setCustomerType(customerType.name());
    return common;
  }

  /**
   * Copies the address fields as stored, without trimming; only the text, the type and the end
   * date are derived.
   */
  @Nonnull
  public AddressCommon map(@NonNull final Address entity) {
    final AddressCommon common = new AddressCommon();
    BaseMapper.map(entity, common);
    common.setId(entity.getId());
    final String addressText = CustomerHelper.addressText(entity);
    common.setText(addressText);
    final EAddressType addressType = MoreObjects.firstNonNull(entity.getAddressType(),
        EAddressType.UNKNOWN);
    common.setAddressType(addressType.name());
    common.setName(entity.getName());
    common.setAddressSuffix(entity.getAddressSuffix());
    common.setPoBox(entity.getPoBox());
    common.setStreet(entity.getStreet());
    common.setStreetNo(entity.getStreetNo());
    common.setZipCode(entity.getZipCode());
    common.setCity(entity.getCity());
    common.setEmail(entity.getEmail());
    common.setPortal(entity.getPortal());
    common.setRemarks(entity.getRemarks());
    common.setValidBegin(entity.getValidBegin());
    final LocalDate validEnd = entity.getValidEnd();
    // For example, if the stored validEnd equals the configured default end date, the response has
    // validEnd null; any other value, including a stored null, is passed through unchanged.
    if (Objects.equals(applicationConfig.getDefaultEndDate(), validEnd)) {
      // the default end date is exposed as an open end
      common.setValidEnd(null);
    } else {
      common.setValidEnd(entity.getValidEnd());
    }
    // The customer id is set only when the address is linked to a customer; otherwise it stays at
    // the response's default.
    final Customer customer = entity.getCustomer();
    if (null != customer) {
      common.setCustomerId(customer.getId());
    }
    return common;
  }

  /**
   * Same shape as map(Address): raw field copies, text from CustomerHelper.contactPersonText with
   * false as its second argument, the default end date reported as null, and the customer id set
   * only when linked.
   */
  @Nonnull
  public ContactPersonCommon map(@NonNull final ContactPerson entity) {
    final ContactPersonCommon common = new ContactPersonCommon();
    BaseMapper.map(entity, common);
    common.setId(entity.getId());
    final String text = CustomerHelper.contactPersonText(entity, false);
    common.setText(text);
    common.setSalutation(entity.getSalutation());
    common.setTitle(entity.getTitle());
    common.setFirstName(entity.getFirstName());
    common.setLastName(entity.getLastName());
    common.setDepartment(entity.getDepartment());
    common.setPosition(entity.getPosition());
    common.setPhone(entity.getPhone());
    common.setCellular(entity.getCellular());
    common.setEmail(entity.getEmail());
    common.setRemarks(entity.getRemarks());
    common.setBirthDayDate(entity.getBirthDayDate());
    common.setValidBegin(entity.getValidBegin());

    final LocalDate validEnd = entity.getValidEnd();
    if (Objects.equals(applicationConfig.getDefaultEndDate(), validEnd)) {
      // the default end date is exposed as an open end
      common.setValidEnd(null);
    } else {
      common.setValidEnd(entity.getValidEnd());
    }

    final Customer customer = entity.getCustomer();
    if (null != customer) {
      common.setCustomerId(customer.getId());
    }
    return common;
  }

  /**
   * Same handling as the customer auto-complete: items are sorted by text, ignoring case, within
   * the page, and the response gets the page's requested size.
   */
  @Nonnull
  public AddressAutoCompleteResponse mapAddressAutoComplete(@NonNull final Page<Address> entities) {
    final ImmutableList<AddressAutoCompleteItemCommon> common =
        entities
            .stream()
            .map(this::mapAddressAutoComplete)
            .sorted((l, r) -> StringUtils.compareIgnoreCase(l.getText(), r.getText()))
            .collect(ImmutableList.toImmutableList());
    return new AddressAutoCompleteResponse(entities.getSize(), common);
  }

  /**
   * Auto-complete entry with the address text, the type (UNKNOWN when null) and the raw address
   * parts; email, portal, remarks and validity dates are left out.
   */
  @Nonnull
  public AddressAutoCompleteItemCommon mapAddressAutoComplete(@NonNull final Address entity) {
    final AddressAutoCompleteItemCommon common = new AddressAutoCompleteItemCommon();
    final String text = CustomerHelper.addressText(entity);
    common.setId(entity.getId());
    final Customer customer = entity.getCustomer();
    if (null != customer) {
      common.setCustomerId(customer.getId());
    }
    common.setText(text);
    final EAddressType addressType = MoreObjects.firstNonNull(entity.getAddressType(),
        EAddressType.UNKNOWN);
    common.setAddressType(addressType.name());
    common.setName(entity.getName());
    common.setAddressSuffix(entity.getAddressSuffix());
    common.setPoBox(entity.getPoBox());
    common.setStreet(entity.getStreet());
    common.setStreetNo(entity.getStreetNo());
    common.setZipCode(entity.getZipCode());
    common.setCity(entity.getCity());
    return common;
  }

  /**
   * Contact-person counterpart of the other two auto-complete page mappers, with the same in-page
   * sort by text and the same page-size count.
   */
  @Nonnull
  public ContactPersonAutoCompleteResponse mapContactPersonAutoComplete(
      @NonNull final Page<ContactPerson> entities) {
    final ImmutableList<ContactPersonAutoCompleteItemCommon> common =
        entities
            .stream()
            .map(this::mapContactPersonAutoComplete)
            .sorted((l, r) -> StringUtils.compareIgnoreCase(l.getText(), r.getText()))
            .collect(ImmutableList.toImmutableList());
    return new ContactPersonAutoCompleteResponse(entities.getSize(), common);
  }

  /**
   * Short entry carrying the id, the customer id when linked, the display text and the name,
   * department and position fields.
   */
  @Nonnull
  public ContactPersonAutoCompleteItemCommon mapContactPersonAutoComplete(
      @NonNull final ContactPerson entity) {
    final ContactPersonAutoCompleteItemCommon common = new ContactPersonAutoCompleteItemCommon();
    common.setId(entity.getId());
    final Customer customer = entity.getCustomer();
    if (null != customer) {
      common.setCustomerId(customer.getId());
    }
    final String text = CustomerHelper.contactPersonText(entity, false);
    common.setText(text);
    common.setDepartment(entity.getDepartment());
    common.setPosition(entity.getPosition());
    common.setFirstName(entity.getFirstName());
    common.setLastName(entity.getLastName());
    return common;
  }

  /**
   * Page variant for search results; the lambda reorders its arguments like the other page mappers
   * and builds a generic PageCommon.
   */
  @Nonnull
  public PageCommon<CustomerSearchItem> mapToSearchItem(
      @NonNull final Page<CustomerSearchItemBucket> buckets) {
    return BaseMapper.map(buckets, this::mapToSearchItem,
        (pageNumber, pageSize, totalElements, totalPages, items) ->
            new PageCommon<>(pageNumber, pageSize, totalPages, totalElements, items));
  }

  /**
   * Builds one search hit from an index entry and its highlights. The detail highlight must be
   * present, because its field supplies both the raw field name and, via messageService, a
   * localized label formatted with the company name and number prefix as arguments. Both values
   * are read anew for every item.
   */
  @Nonnull
  public CustomerSearchItem mapToSearchItem(@NonNull final CustomerSearchItemBucket bucket) {
    final CustomerIndexEntry customerIndexEntry = bucket.getCustomerIndexEntry();
    final String details = bucket.getDetails();
    final Highlight rootHighlight = bucket.getRootHighlight();
    final Highlight detailHighlight = bucket.getDetailHighlight();
    final String companyName = companyConfig.getCompanyName();
    final String stageOrEntityNumberPrefix = configService.getStageOrEntityNumberPrefix();
    final IndexField field = detailHighlight.getField();
    // Two names go into the result: field.fieldName() as the technical key and fieldName as the
    // translated label.
    final String fieldName = messageService.get(field, new Object[]{companyName, stageOrEntityNumberPrefix});

    final Iterable<HighlightCommon> rootHighlightCommon =
        highlightMapper.map(rootHighlight);
    final Iterable<HighlightCommon> detailHighlightCommon =
        highlightMapper.map(detailHighlight);
    return CustomerSearchItem.of(
        customerIndexEntry.getId(),
        customerIndexEntry.getName(),
        rootHighlightCommon,
        details,
        field.fieldName(),
        fieldName,
        detailHighlightCommon);
  }

  /**
   * Spring injects the collaborators through this sole constructor; none of them is checked for
   * null here.
   */
  public CustomerMapper(
      final ApplicationConfig applicationConfig,
      final ConfigService configService,
      final MessageService messageService,
      final AuthenticationHelper authenticationHelper,
      final EntityFactory entityFactory,
      final HighlightMapper highlightMapper,
      final CompanyConfig companyConfig) {
    this.applicationConfig = applicationConfig;
    this.configService = configService;
    this.messageService = messageService;
    this.authenticationHelper = authenticationHelper;
    this.entityFactory = entityFactory;
    this.highlightMapper = highlightMapper;
    this.companyConfig = companyConfig;
  }
}
