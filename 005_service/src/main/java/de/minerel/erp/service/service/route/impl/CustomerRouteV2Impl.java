/*
 * Serves customer read and write requests for a Spring application. Reads load entities through
 * the handlers and turn them into response types with CustomerMapperV2, while every bucket-based
 * write runs through one pipeline. getCustomerUpdateBucket compares the request's address and
 * contact person items with the stored records. Each edited stored record becomes two buckets: a
 * closed copy ending today and a successor that points at the first version of its chain.
 * mergeAndPersist then has the mapper merge the bucket into the customer, and updateAndEmitMessage
 * persists the result and publishes a CustomerChangeMessage, so each write runs build, merge,
 * persist, notify in that order.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.request.customer.v2.AddressUpdateItem;
import de.minerel.erp.common.request.customer.v2.ContactPersonUpdateItem;
import de.minerel.erp.common.request.customer.v2.CustomerUpdateRequest;
import de.minerel.erp.common.response.customer.AddressAutoCompleteResponse;
import de.minerel.erp.common.response.customer.AddressCommon;
import de.minerel.erp.common.response.customer.ContactPersonAutoCompleteResponse;
import de.minerel.erp.common.response.customer.CustomerAutoCompleteResponse;
import de.minerel.erp.common.response.customer.CustomerCommon;
import de.minerel.erp.common.response.customer.CustomerPageCommon;
import de.minerel.erp.common.response.customer.CustomerQEntitiesPageCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.model.internal.customer.AddressUpdateBucket;
import de.minerel.erp.service.model.internal.customer.ContactPersonUpdateBucket;
import de.minerel.erp.service.model.internal.customer.CustomerUpdateBucket;
import de.minerel.erp.service.model.internal.eventbus.CustomerChangeMessage;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.EAddressType;
import de.minerel.erp.service.model.jpa.customer.ECustomerState;
import de.minerel.erp.service.model.jpa.customer.ECustomerType;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.service.handler.AddressHandler;
import de.minerel.erp.service.service.handler.ContactPersonHandler;
import de.minerel.erp.service.service.handler.CustomerHandlerV2;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.EntityHandler;
import de.minerel.erp.service.service.mapper.CustomerMapperV2;
import de.minerel.erp.service.service.route.CustomerRouteV2;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring service bean and built through its single constructor, which Spring uses
 * for injection.
 */
@Service
public class CustomerRouteV2Impl
    implements CustomerRouteV2
{

    /**
     * Stateless shared splitter for comma lists: it splits on every comma, trims each piece and
     * drops empty ones, so " PRIMARY, ,SECONDARY," yields the two entries "PRIMARY" and
     * "SECONDARY", and an empty input yields an empty list.
     */
    public static final Splitter COMMA_SPLITTER = Splitter.on(",")
                                                          .trimResults()
                                                          .omitEmptyStrings();

    /**
     * Receives one CustomerChangeMessage for every customer persisted through
     * updateAndEmitMessage; it is assigned once, in the constructor.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Read only for the default end date that fills in validEnd when an address or contact person
     * item leaves it unset.
     */
    private final ApplicationConfig    applicationConfig;
    /**
     * Loads existing addresses by id for the update comparison, and serves single-address lookups
     * and address autocomplete pages.
     */
    private final AddressHandler       addressHandler;
    /**
     * Loads existing contact persons by id for the update comparison and serves contact person
     * autocomplete pages.
     */
    private final ContactPersonHandler contactPersonHandler;
    /**
     * Converts entities and pages into response types, and merges update buckets into customer
     * entities.
     */
    private final CustomerMapperV2     mapper;
    /**
     * Loads and pages customers, and persists the finished customer in updateAndEmitMessage.
     */
    private final CustomerHandlerV2    handler;
    /**
     * Pages the QEntity records listed for a single customer.
     */
    private final EntityHandler        entityHandler;
    /**
     * Creates blank Customer, Address and ContactPerson entities for new records, and for item ids
     * that match no stored record.
     */
    private final EntityFactory        entityFactory;

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public CustomerCommon byId(final long id)
    {
        // Uses byIdFailing, so there is no null branch here; whatever that lookup does for an
        // unknown id decides the outcome.
        return this.mapper.map(this.handler.byIdFailing(id));
    }

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public CustomerQEntitiesPageCommon qEntitiesById(final long id)
    {
        // The customer is resolved first, so an unknown id reaches byIdFailing before any QEntity
        // query runs.
        final Customer customer = this.handler.byIdFailing(id);

        // The single customer is wrapped in a one-element set because the entity page query takes
        // its customer filter as a collection.
        final Iterable<Customer> customerIterable = ImmutableSet.of(customer);
        // Requests page 0 with size 100, an empty filter text, Range.all() for all three range
        // arguments, two empty sets and EQEntityState.ALL; the three trailing flags keep the
        // meaning EntityHandler.page gives them. A customer with more than 100 matching entries
        // gets only this first page.
        final Page<QEntity> qEntityPage = this.entityHandler.page(0,
                                                                  100,
                                                                  "",
                                                                  Range.all(),
                                                                  Range.all(),
                                                                  Range.all(),
                                                                  customerIterable,
                                                                  ImmutableSet.of(),
                                                                  ImmutableSet.of(),
                                                                  EQEntityState.ALL,
                                                                  false,
                                                                  true,
                                                                  true);

        // The whole Page is handed over, so the mapper sees the paging data as well as the
        // entries.
        return this.mapper.mapCustomerQEntity(qEntityPage);
    }

    @Nonnull
    @Transactional(readOnly = true)
    @Override
    public CustomerPageCommon page(final int page,
                                   final int size,
                                   @NonNull final String filterText,
                                   final boolean flagIncludeArchived)
    {
        // Lombok's @NonNull makes the method throw a NullPointerException before any query when
        // filterText is null; page, size and the archive flag pass through unchanged.
        return this.mapper.map(this.handler.page(page,
                                                 size,
                                                 filterText,
                                                 flagIncludeArchived));
    }

    @Nonnull
    @Transactional(readOnly = true)
    @Override
    public CustomerAutoCompleteResponse autoComplete(final boolean flagIncludeArchived,
                                                     @NonNull final String filterText)
    {
        // Autocomplete reuses the customer page query with a fixed first page of 100, so at most
        // 100 suggestions come back and no later page can be requested through this method.
        final Page<Customer> customersPage = this.handler.page(0,
                                                               100,
                                                               filterText,
                                                               flagIncludeArchived);

        return this.mapper.mapAutoComplete(customersPage);
    }

    @Nonnull
    @Override
    public AddressCommon addressById(@NonNull final Long id)
    {
        // Lombok rejects a null id before the lookup; an unknown id is left to byIdFailing.
        final Address address = this.addressHandler.byIdFailing(id);

        return this.mapper.map(address);
    }

    @Nonnull
    @Override
    public AddressAutoCompleteResponse addressAutoComplete(@Nullable final Long filterCustomerId,
                                                           @NonNull final String filterText,
                                                           @NonNull final String filterAddressTypeString)
    {
        // convert address type candidates to enum
        final List<String> filterAddressTypes = COMMA_SPLITTER.splitToList(filterAddressTypeString);
        // A set builder drops duplicate types and keeps first-seen order. A string that
        // EAddressType.lookup cannot resolve adds nothing, because only present Optionals are
        // added. So "PRIMARY,PRIMARY" contributes at most one type, and an empty or wholly
        // unresolvable filter gives an empty set.
        final ImmutableSet.Builder<EAddressType> addressTypeBuilder = ImmutableSet.builder();
        filterAddressTypes.forEach(item -> EAddressType.lookup(item)
                                                       .ifPresent(addressTypeBuilder::add));
        final Iterable<EAddressType> addressTypes = addressTypeBuilder.build();

        // Without a customer id the customer filter is an empty set; with one, the filter is
        // whatever allByIds returns for that single id.
        final Iterable<Customer> customers = null != filterCustomerId
                                             ? this.handler.allByIds(ImmutableSet.of(filterCustomerId))
                                             : ImmutableSet.of();
        // Fetches the first page of 100 addresses, narrowed by customers, the resolved address
        // types and the text; AddressHandler.page decides how empty filters are treated.
        final Page<Address> addressPage = this.addressHandler.page(0,
                                                                   100,
                                                                   customers,
                                                                   addressTypes,
                                                                   filterText);

        // The mapper receives the whole page, including its paging data.
        return this.mapper.mapAddressAutoComplete(addressPage);
    }

    @Nonnull
    @Override
    public ContactPersonAutoCompleteResponse contactPersonAutoComplete(@Nullable final Long filterCustomerId,
                                                                       @NonNull final String filterText)
    {
        // @todo addressType filter for contact person missing atm
        final Iterable<Customer> customers = null != filterCustomerId
                                             ? this.handler.allByIds(ImmutableSet.of(filterCustomerId))
                                             : ImmutableSet.of();
        // Uses the same customer-filter rule as addressAutoComplete but applies no type filter,
        // and returns at most the first 100 contact persons.
        final Page<ContactPerson> contactPersonPage = this.contactPersonHandler.page(0,
                                                                                     100,
                                                                                     customers,
                                                                                     filterText);

        // Mapped as a page, just like the address autocomplete.
        return this.mapper.mapContactPersonAutoComplete(contactPersonPage);
    }

    @Nonnull
    @Override
    @Transactional
    public CustomerCommon update(@NonNull final CustomerUpdateRequest updateRequest)
    {
        // A fresh factory entity serves as the target. getCustomerUpdateBucket treats a customer
        // whose id is null as new, and a new customer has every address take the default type.
        final Customer customer = this.entityFactory.customer();
        // modal is false, so requested address types would be honoured for an existing customer; a
        // new customer still gets the default type.
        final CustomerUpdateBucket customerUpdateBucket = this.getCustomerUpdateBucket(updateRequest,
                                                                                       customer,
                                                                                       false);

        // append is false, so the merge runs in its normal mode; only fromInquiry on an existing
        // customer passes true.
        return this.mergeAndPersist(customerUpdateBucket,
                                    false);
    }

    @Nonnull
    @Override
    @Transactional
    public CustomerCommon update(final long id,
                                 @NonNull final CustomerUpdateRequest updateRequest)
    {
        // The stored customer is loaded first so the bucket can compare request items with its
        // current addresses and its current PRIMARY state.
        final Customer customer = this.handler.byIdFailing(id);
        // modal is false here, so each item keeps its requested address type unless that type is
        // blank or unresolvable.
        final CustomerUpdateBucket customerUpdateBucket = this.getCustomerUpdateBucket(updateRequest,
                                                                                       customer,
                                                                                       false);

        // Persisted in the normal, non-append merge mode.
        return this.mergeAndPersist(customerUpdateBucket,
                                    false);
    }

    @Nonnull
    @Override
    @Transactional
    public CustomerCommon fromInquiry(@NonNull final CustomerUpdateRequest updateRequest)
    {
        // Works like creating a customer, but modal is true, so every address item takes the
        // default type whatever the request says.
        final Customer customer = this.entityFactory.customer();
        final CustomerUpdateBucket customerUpdateBucket = this.getCustomerUpdateBucket(updateRequest,
                                                                                       customer,
                                                                                       true);

        // append stays false for a new customer from an inquiry; only the existing-customer
        // inquiry path passes true.
        return this.mergeAndPersist(customerUpdateBucket,
                                    false);
    }

    @Nonnull
    @Override
    @Transactional
    public CustomerCommon fromInquiry(long id,
                                      @NonNull final CustomerUpdateRequest updateRequest)
    {
        // With modal true, this customer's current PRIMARY state decides the single default type
        // that every incoming address receives.
        final Customer customer = this.handler.byIdFailing(id);
        final CustomerUpdateBucket customerUpdateBucket = this.getCustomerUpdateBucket(updateRequest,
                                                                                       customer,
                                                                                       true);

        // existing customer from inquiry: merge in append mode
        return this.mergeAndPersist(customerUpdateBucket,
                                    true);
    }

    /**
     * Changes only the customer state and skips the bucket and merge pipeline, but the result is
     * still persisted and announced through updateAndEmitMessage.
     */
    @Nonnull
    @Override
    public CustomerCommon updateStateForId(final long id,
                                           @NonNull final String newStateCandidate)
    {
        // reject an invalid state before loading the customer
        final ECustomerState customerState = ECustomerState.lookupFailing(newStateCandidate);
        final Customer customer = this.handler.byIdFailing(id);
        // The new state is written onto the loaded entity, and handler.update in
        // updateAndEmitMessage stores it.
        customer.setCustomerState(customerState);

        // persist + notify
        final Customer customerUpdated = this.updateAndEmitMessage(customer);

        // The response is mapped from the entity that handler.update returned.
        return this.mapper.map(customerUpdated);
    }

    /**
     * Translates a request into a CustomerUpdateBucket and only builds buckets; persisting is left
     * to mergeAndPersist. Address and contact person items are processed in request order. Each
     * item produces one bucket, or two when a stored record was edited in a compared field. modal
     * forces the default address type onto every item, and an item id that matches no loaded
     * record gets a fresh factory entity instead.
     */
    @Nonnull
    private CustomerUpdateBucket getCustomerUpdateBucket(@NonNull final CustomerUpdateRequest updateRequest,
                                                         @NonNull final Customer customer,
                                                         final boolean modal)
    {
        // --- customer
        final String customerTypeString = StringUtils.trimToEmpty(updateRequest.getCustomerType());
        // A null or blank customer type is trimmed to "" first; ECustomerType.UNKNOWN is passed as
        // the fallback for any string the lookup cannot resolve.
        final ECustomerType customerType = ECustomerType.lookup(customerTypeString,
                                                                ECustomerType.UNKNOWN);

        // --- addresses
        final ImmutableList.Builder<AddressUpdateBucket> addressUpdateBucketBuilder = ImmutableList.builder();

        // A null address list counts as empty, so a request may leave addresses out entirely.
        final List<AddressUpdateItem> addressUpdateItems = MoreObjects.firstNonNull(updateRequest.getAddresses(),
                                                                                    ImmutableList.of());

        // Only items carrying an id refer to stored addresses. Null ids mark new addresses and are
        // dropped, and the set collapses repeated ids so each address is loaded once.
        final ImmutableSet<Long> addressIds = addressUpdateItems.stream()
                                                                .map(AddressUpdateItem::getId)
                                                                .filter(Objects::nonNull)
                                                                .collect(ImmutableSet.toImmutableSet());

        // those existing addresses that may change
        final Iterable<Address> addresses = this.addressHandler.allByIds(addressIds);
        // Indexes the loaded addresses by id. An id sent by the client that allByIds does not
        // return has no entry here and falls back to a fresh address below.
        final Map<Long, Address> addressById = MapsHelper.mapFirst(addresses,
                                                                   Address::getId);

        // The customer counts as new exactly when it has no id yet.
        final boolean isNewCustomer = null == customer.getId();
        // For inquiries and new customers the requested address types are ignored, and the default
        // computed below applies to every item.
        final boolean initAddressType = modal || isNewCustomer;

        // True if any stored address is PRIMARY and still valid, meaning its validEnd is today or
        // later. An address ending today counts; one that ended yesterday does not. A null address
        // collection counts as none, but every stored address must have a non-null validEnd here.
        final boolean hasPrimary = MoreObjects.firstNonNull(customer.getAddresses(), ImmutableSet.<Address>of())
                                              .stream()
                                              .anyMatch(item -> (
                                                                        item.getValidEnd()
                                                                            .isEqual(DateTimeHelper.today())
                                                                 || item.getValidEnd()
                                                                        .isAfter(DateTimeHelper.today())
                                                                )
                                                                && item.getAddressType() == EAddressType.PRIMARY);

        // Computed once per request, not per item. With no current PRIMARY the default is PRIMARY,
        // so two addresses sent for a new customer are both typed PRIMARY; a customer that already
        // has a current PRIMARY gets SECONDARY.
        final EAddressType addressTypeDefault = !hasPrimary
                                                ? EAddressType.PRIMARY
                                                : EAddressType.SECONDARY;

        // Items are handled in request order, and the bucket list keeps that order.
        for (final AddressUpdateItem addressUpdateItem : addressUpdateItems) {

            final Long addressId = addressUpdateItem.getId();

            final String addressTypeString = StringUtils.trimToEmpty(addressUpdateItem.getAddressType());
            // Blank or unresolvable types become UNKNOWN. The chosen type is the default when
            // initAddressType is set or the candidate is UNKNOWN, and otherwise the candidate. So
            // a normal update of an existing customer keeps a resolvable requested type, while an
            // unresolvable string falls back to the default.
            final EAddressType addressTypeCandidate = EAddressType.lookup(addressTypeString,
                                                                          EAddressType.UNKNOWN);

            // @todo fix me: can't set for new customers
            final EAddressType addressType = (initAddressType || EAddressType.UNKNOWN == addressTypeCandidate)
                                             ? addressTypeDefault
                                             : addressTypeCandidate;

            // An absent id, or an id not among the loaded addresses, yields a fresh factory
            // address; existingChanged reports a change only for an address that has an id.
            final Address address = null != addressId
                                    ?
                                    addressById.getOrDefault(addressId,
                                                             this.entityFactory.address())
                                    :
                                    this.entityFactory.address();

            // The resolved type is passed in, so a type imposed by the default can count as a
            // change on its own.
            final boolean changed = CustomerRouteV2Impl.existingChanged(addressUpdateItem,
                                                                        address,
                                                                        addressType);

            // A null validEnd in the item falls back to the configured default end date.
            final LocalDate validEnd = null != addressUpdateItem.getValidEnd()
                                       ? addressUpdateItem.getValidEnd()
                                       : this.applicationConfig.getDefaultEndDate();

            // An edited stored address yields a closing bucket with its id, stored values and
            // stored reference, followed by a successor with a null id and the request data. The
            // successor references the chain's first version: the stored reference if set,
            // otherwise the address itself. Editing A1 creates A2 referencing A1, and editing A2
            // later creates A3 that also references A1, not A2. Unchanged or new items get a
            // single bucket with the item's id and no reference.
            if (changed) {
                // in case of a changed existing address, we first close it with valid_end = today
                // ... and then add a successor with the new data, referencing the original address

                final Address reference = null != address.getReferenceAddress()
                                          ? address.getReferenceAddress()
                                          : address;

                // existing address is closed...
                addressUpdateBucketBuilder.add(AddressUpdateBucket.of(address.getId(),
                                                                      address,
                                                                      address.getReferenceAddress(),
                                                                      address.getAddressType(),
                                                                      address.getName(),
                                                                      address.getAddressSuffix(),
                                                                      address.getPoBox(),
                                                                      address.getStreet(),
                                                                      address.getStreetNo(),
                                                                      address.getZipCode(),
                                                                      address.getCity(),
                                                                      address.getEmail(),
                                                                      address.getPortal(),
                                                                      address.getRemarks(),
                                                                      address.getValidBegin(),
                                                                      DateTimeHelper.today()));
                // ... and the new data becomes the successor
                addressUpdateBucketBuilder.add(AddressUpdateBucket.of(null,
                                                                      address,
                                                                      reference,
                                                                      addressType,
                                                                      addressUpdateItem.getName(),
                                                                      addressUpdateItem.getAddressSuffix(),
                                                                      addressUpdateItem.getPoBox(),
                                                                      addressUpdateItem.getStreet(),
                                                                      addressUpdateItem.getStreetNo(),
                                                                      addressUpdateItem.getZipCode(),
                                                                      addressUpdateItem.getCity(),
                                                                      addressUpdateItem.getEmail(),
                                                                      addressUpdateItem.getPortal(),
                                                                      addressUpdateItem.getRemarks(),
                                                                      addressUpdateItem.getValidBegin(),
                                                                      validEnd));
            } else {
                // existing address unchanged, or new address
                addressUpdateBucketBuilder.add(AddressUpdateBucket.of(addressUpdateItem.getId(),
                                                                      address,
                                                                      null,
                                                                      addressType,
                                                                      addressUpdateItem.getName(),
                                                                      addressUpdateItem.getAddressSuffix(),
                                                                      addressUpdateItem.getPoBox(),
                                                                      addressUpdateItem.getStreet(),
                                                                      addressUpdateItem.getStreetNo(),
                                                                      addressUpdateItem.getZipCode(),
                                                                      addressUpdateItem.getCity(),
                                                                      addressUpdateItem.getEmail(),
                                                                      addressUpdateItem.getPortal(),
                                                                      addressUpdateItem.getRemarks(),
                                                                      addressUpdateItem.getValidBegin(),
                                                                      validEnd));
            }
        }

        // Address buckets in item order, with each closing bucket directly before its successor.
        final ImmutableList<AddressUpdateBucket> addressUpdateBuckets = addressUpdateBucketBuilder.build();

        // --- contact persons ---
        final ImmutableList.Builder<ContactPersonUpdateBucket> contactPersonUpdateBucketBuilder = ImmutableList.builder();

        // As with addresses, a null contact person list counts as empty.
        final List<ContactPersonUpdateItem> contactPersonUpdateItems = MoreObjects.firstNonNull(updateRequest.getContactPersons(),
                                                                                                ImmutableList.of());

        // Ids of contact persons that should already be stored; entries without an id are left
        // out, and repeated ids are loaded once.
        final ImmutableSet<Long> contactPersonIds = contactPersonUpdateItems.stream()
                                                                            .map(ContactPersonUpdateItem::getId)
                                                                            .filter(Objects::nonNull)
                                                                            .collect(ImmutableSet.toImmutableSet());

        // All referenced contact persons are loaded in one call before the loop, so the loop only
        // does map lookups.
        final Iterable<ContactPerson> contactPersons = this.contactPersonHandler.allByIds(contactPersonIds);
        final Map<Long, ContactPerson> contactPersonsById = MapsHelper.mapFirst(contactPersons,
                                                                                ContactPerson::getId);

        // Contact persons carry no type, so unlike addresses there is no default to resolve;
        // otherwise the loop follows the address loop.
        for (final ContactPersonUpdateItem contactPersonUpdateItem : contactPersonUpdateItems) {
            final Long contactPersonId = contactPersonUpdateItem.getId();

            // An absent or unknown id gives a fresh factory contact person, and existingChanged
            // treats any contact person without an id as unchanged.
            final ContactPerson contactPerson = null != contactPersonId
                                                ?
                                                contactPersonsById.getOrDefault(contactPersonId,
                                                                                this.entityFactory.contactPerson())
                                                :
                                                this.entityFactory.contactPerson();

            // Only the personal fields listed in the overload below decide whether a new version
            // is created.
            final boolean changed = CustomerRouteV2Impl.existingChanged(contactPersonUpdateItem,
                                                                        contactPerson);

            // Uses the same validEnd fallback to the configured default end date as addresses.
            final LocalDate validEnd = null != contactPersonUpdateItem.getValidEnd()
                                       ? contactPersonUpdateItem.getValidEnd()
                                       : this.applicationConfig.getDefaultEndDate();

            // Uses the same versioning as addresses. The successor points to the stored contact
            // person's own reference, or to that contact person when it has none, so every version
            // of a person shares one root.
            if (changed) {
                // in case of a changed existing contact person, we first close it with valid_end = today
                // ... and then add a successor with the new data, referencing the original contact person

                final ContactPerson reference = null != contactPerson.getReferenceContactPerson()
                                                ? contactPerson.getReferenceContactPerson()
                                                : contactPerson;

                // existing contact person is closed...
                contactPersonUpdateBucketBuilder.add(ContactPersonUpdateBucket.of(contactPerson.getId(),
                                                                                  contactPerson,
                                                                                  contactPerson.getReferenceContactPerson(),
                                                                                  contactPerson.getSalutation(),
                                                                                  contactPerson.getTitle(),
                                                                                  contactPerson.getFirstName(),
                                                                                  contactPerson.getLastName(),
                                                                                  contactPerson.getDepartment(),
                                                                                  contactPerson.getPosition(),
                                                                                  contactPerson.getPhone(),
                                                                                  contactPerson.getCellular(),
                                                                                  contactPerson.getEmail(),
                                                                                  contactPerson.getRemarks(),
                                                                                  contactPerson.getBirthDayDate(),
                                                                                  contactPerson.getValidBegin(),
                                                                                  DateTimeHelper.today()));
                // ... and the new data becomes the successor
                contactPersonUpdateBucketBuilder.add(ContactPersonUpdateBucket.of(null,
                                                                                  contactPerson,
                                                                                  reference,
                                                                                  contactPersonUpdateItem.getSalutation(),
                                                                                  contactPersonUpdateItem.getTitle(),
                                                                                  contactPersonUpdateItem.getFirstName(),
                                                                                  contactPersonUpdateItem.getLastName(),
                                                                                  contactPersonUpdateItem.getDepartment(),
                                                                                  contactPersonUpdateItem.getPosition(),
                                                                                  contactPersonUpdateItem.getPhone(),
                                                                                  contactPersonUpdateItem.getCellular(),
                                                                                  contactPersonUpdateItem.getEmail(),
                                                                                  contactPersonUpdateItem.getRemarks(),
                                                                                  contactPersonUpdateItem.getBirthDayDate(),
                                                                                  contactPersonUpdateItem.getValidBegin(),
                                                                                  validEnd));
            } else {
                // An unchanged or new contact person gets a single bucket with the request data,
                // the item's id and no reference, so fields that are not compared, such as
                // remarks, are passed on here.
                contactPersonUpdateBucketBuilder.add(ContactPersonUpdateBucket.of(contactPersonUpdateItem.getId(),
                                                                                  contactPerson,
                                                                                  null,
                                                                                  contactPersonUpdateItem.getSalutation(),
                                                                                  contactPersonUpdateItem.getTitle(),
                                                                                  contactPersonUpdateItem.getFirstName(),
                                                                                  contactPersonUpdateItem.getLastName(),
                                                                                  contactPersonUpdateItem.getDepartment(),
                                                                                  contactPersonUpdateItem.getPosition(),
                                                                                  contactPersonUpdateItem.getPhone(),
                                                                                  contactPersonUpdateItem.getCellular(),
                                                                                  contactPersonUpdateItem.getEmail(),
                                                                                  contactPersonUpdateItem.getRemarks(),
                                                                                  contactPersonUpdateItem.getBirthDayDate(),
                                                                                  contactPersonUpdateItem.getValidBegin(),
                                                                                  validEnd));
            }
        }

        // Contact person buckets in item order, closing buckets before their successors.
        final ImmutableList<ContactPersonUpdateBucket> contactPersonUpdateBuckets = contactPersonUpdateBucketBuilder.build();

        // Bundles the raw request with the target customer, the resolved type and both ordered
        // bucket lists; CustomerMapperV2.merge applies the bundle later.
        final CustomerUpdateBucket customerUpdateBucket = CustomerUpdateBucket.of(updateRequest,
                                                                                  customer,
                                                                                  customerType,
                                                                                  addressUpdateBuckets,
                                                                                  contactPersonUpdateBuckets);

        return customerUpdateBucket;
    }

    /**
     * Decides whether an item replaces a stored address with a new version; an address without an
     * id never counts, so new records stay single buckets. The resolved type and eight text fields
     * are compared. Portal, remarks and validity dates are not, so editing only those opens no new
     * version. Example: an inquiry on an existing customer that has a current PRIMARY gets the
     * default SECONDARY, so that stored PRIMARY address counts as changed by type alone.
     */
    @VisibleForTesting
    static boolean existingChanged(@NonNull final AddressUpdateItem addressUpdateItem,
                                   @NonNull final Address address,
                                   @NonNull final EAddressType addressTypeNew)
    {
        final Long id = address.getId();

        if (null == id) {
            return false;
        }

        final EAddressType addressTypeExisting = address.getAddressType();
        final String nameExisting = address.getName();
        final String cityExisting = address.getCity();
        final String zipCodeExisting = address.getZipCode();
        final String addressSuffixExisting = address.getAddressSuffix();
        final String poBoxExisting = address.getPoBox();
        final String streetExisting = address.getStreet();
        final String streetNoExisting = address.getStreetNo();
        final String emailExisting = address.getEmail();

        final String nameNew = addressUpdateItem.getName();
        final String cityNew = addressUpdateItem.getCity();
        final String zipCodeNew = addressUpdateItem.getZipCode();
        final String addressSuffixNew = addressUpdateItem.getAddressSuffix();
        final String poBoxNew = addressUpdateItem.getPoBox();
        final String streetNew = addressUpdateItem.getStreet();
        final String streetNoNew = addressUpdateItem.getStreetNo();
        final String emailNew = addressUpdateItem.getEmail();

        // Enum constants compare by identity, so this is plain inequality of the stored and
        // resolved types.
        final boolean addressTypeChanged = addressTypeExisting != addressTypeNew;

        // Text differs only beyond case and surrounding whitespace: " Main Street" against "main
        // street" is not a change.
        final boolean nameChanged = CustomerRouteV2Impl.changed(nameExisting,
                                                                nameNew);
        final boolean cityChanged = CustomerRouteV2Impl.changed(cityExisting,
                                                                cityNew);
        final boolean zipCodeChanged = CustomerRouteV2Impl.changed(zipCodeExisting,
                                                                   zipCodeNew);
        final boolean addressSuffixChanged = CustomerRouteV2Impl.changed(addressSuffixExisting,
                                                                         addressSuffixNew);
        final boolean poBoxChanged = CustomerRouteV2Impl.changed(poBoxExisting,
                                                                 poBoxNew);
        final boolean streetChanged = CustomerRouteV2Impl.changed(streetExisting,
                                                                  streetNew);
        final boolean streetNoChanged = CustomerRouteV2Impl.changed(streetNoExisting,
                                                                    streetNoNew);
        final boolean emailChanged = CustomerRouteV2Impl.changed(emailExisting,
                                                                 emailNew);

        // One differing field is enough; every comparison has already been evaluated before the
        // results are combined.
        return addressTypeChanged
               || nameChanged
               || cityChanged
               || zipCodeChanged
               || addressSuffixChanged
               || poBoxChanged
               || streetChanged
               || streetNoChanged
               || emailChanged;
    }

    /**
     * Counterpart for contact persons: no id means no change. Nine text fields use the trimmed,
     * case-insensitive comparison, the birth date uses exact equality, and remarks and validity
     * dates are not compared.
     */
    @VisibleForTesting
    static boolean existingChanged(@NonNull final ContactPersonUpdateItem contactPersonUpdateItem,
                                   @NonNull final ContactPerson contactPerson)
    {
        final Long id = contactPerson.getId();

        if (null == id) {
            return false;
        }

        final String titleExisting = contactPerson.getTitle();
        final String salutationExisting = contactPerson.getSalutation();
        final String firstNameExisting = contactPerson.getFirstName();
        final String lastNameExisting = contactPerson.getLastName();
        final String departmentExisting = contactPerson.getDepartment();
        final String positionExisting = contactPerson.getPosition();
        final String phoneExisting = contactPerson.getPhone();
        final String cellularExisting = contactPerson.getCellular();
        final String emailExisting = contactPerson.getEmail();
        final LocalDate birthDateExisting = contactPerson.getBirthDayDate();

        final String titleNew = contactPersonUpdateItem.getTitle();
        final String salutationNew = contactPersonUpdateItem.getSalutation();
        final String firstNameNew = contactPersonUpdateItem.getFirstName();
        final String lastNameNew = contactPersonUpdateItem.getLastName();
        final String departmentNew = contactPersonUpdateItem.getDepartment();
        final String positionNew = contactPersonUpdateItem.getPosition();
        final String phoneNew = contactPersonUpdateItem.getPhone();
        final String cellularNew = contactPersonUpdateItem.getCellular();
        final String emailNew = contactPersonUpdateItem.getEmail();
        final LocalDate birthDateNew = contactPersonUpdateItem.getBirthDayDate();

        final boolean titleChanged = CustomerRouteV2Impl.changed(titleExisting,
                                                                 titleNew);
        final boolean salutationChanged = CustomerRouteV2Impl.changed(salutationExisting,
                                                                      salutationNew);
        final boolean firstNameChanged = CustomerRouteV2Impl.changed(firstNameExisting,
                                                                     firstNameNew);
        final boolean lastNameChanged = CustomerRouteV2Impl.changed(lastNameExisting,
                                                                    lastNameNew);
        final boolean departmentChanged = CustomerRouteV2Impl.changed(departmentExisting,
                                                                      departmentNew);
        final boolean positionChanged = CustomerRouteV2Impl.changed(positionExisting,
                                                                    positionNew);
        final boolean phoneChanged = CustomerRouteV2Impl.changed(phoneExisting,
                                                                 phoneNew);
        final boolean cellularChanged = CustomerRouteV2Impl.changed(cellularExisting,
                                                                    cellularNew);
        final boolean emailChanged = CustomerRouteV2Impl.changed(emailExisting,
                                                                 emailNew);
        // The LocalDate overload applies here, so birth dates compare exactly and null equals only
        // null.
        final boolean birthDayChanged = CustomerRouteV2Impl.changed(birthDateExisting,
                                                                    birthDateNew);

        // Any single changed field makes the whole contact person count as edited.
        return titleChanged
               || salutationChanged
               || firstNameChanged
               || lastNameChanged
               || departmentChanged
               || positionChanged
               || phoneChanged
               || cellularChanged
               || emailChanged
               || birthDayChanged;
    }

    /**
     * Null and blank both become "" before comparing, so null against "   " is unchanged, and
     * "ABC" against "abc" is unchanged too; only trimmed text that differs apart from case counts.
     */
    @VisibleForTesting
    static boolean changed(@Nullable final String left,
                           @Nullable final String right)
    {
        return !StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(left),
                                             StringUtils.trimToEmpty(right));
    }

    /**
     * Exact date comparison: two nulls are equal, while null against a date, or two different
     * dates, count as a change.
     */
    @VisibleForTesting
    static boolean changed(@Nullable final LocalDate left,
                           @Nullable final LocalDate right)
    {
        return !Objects.equals(left,
                               right);
    }

    /**
     * Second half of every bucket-based write: the mapper merges the bucket into a Customer using
     * the append flag, and the merged entity is then persisted, announced and mapped back for the
     * response.
     */
    @Nonnull
    private CustomerCommon mergeAndPersist(@NonNull final CustomerUpdateBucket updateBucket,
                                           final boolean append)
    {
        // merge returns the entity to persist; the append flag reaches it unchanged from the
        // caller.
        final Customer customerMerged = this.mapper.merge(updateBucket,
                                                          append);

        final Customer customerUpdated = this.updateAndEmitMessage(customerMerged);

        // The response is built from the entity the handler returned, not from the merged one.
        return this.mapper.map(customerUpdated);
    }

    /**
     * Persists first and publishes afterwards, so listeners receive the entity that handler.update
     * returned, and no message is sent if update throws. The message names this route as its
     * source.
     */
    @Nonnull
    private Customer updateAndEmitMessage(@NonNull final Customer entity)
    {
        // persist + notify
        final Customer itemUpdated = this.handler.update(entity);
        this.applicationEventPublisher.publishEvent(CustomerChangeMessage.of(this,
                                                                             itemUpdated));
        // The caller receives the same persisted instance that was published.
        return itemUpdated;
    }

    /**
     * Spring injects all eight collaborators through this single constructor.
     */
    public CustomerRouteV2Impl(final ApplicationEventPublisher applicationEventPublisher,
                               final ApplicationConfig applicationConfig,
                               final AddressHandler addressHandler,
                               final ContactPersonHandler contactPersonHandler,
                               final CustomerMapperV2 mapper,
                               final CustomerHandlerV2 handler,
                               final EntityHandler entityHandler,
                               final EntityFactory entityFactory)
    {
        this.applicationEventPublisher = applicationEventPublisher;
        this.applicationConfig = applicationConfig;
        this.addressHandler = addressHandler;
        this.contactPersonHandler = contactPersonHandler;
        this.mapper = mapper;
        this.handler = handler;
        this.entityHandler = entityHandler;
        this.entityFactory = entityFactory;
    }
}
