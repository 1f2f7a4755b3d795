/*
 * Serves customer reads and writes. Reads load customers, addresses, contact persons and QEntities
 * through the handlers and turn them into response objects with the mapper. Writes turn a
 * CustomerUpdateRequest into a CustomerUpdateBucket in getCustomerUpdateBucket, which decides for
 * each address and contact person whether the stored row can be merged in place or must be closed
 * with today's end date and replaced by a new row. mergeAndPersist then passes the bucket to the
 * mapper's merge, saves through the customer handler and publishes a CustomerChangeMessage via
 * updateAndEmitMessage, which updateStateForId uses too. Each route method runs in a Spring
 * transaction; the lookups run read-only.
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
import de.minerel.erp.common.response.customer.CustomerSharepointResponse;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.model.internal.customer.AddressUpdateBucket;
import de.minerel.erp.service.model.internal.customer.ContactPersonUpdateBucket;
import de.minerel.erp.service.model.internal.customer.CustomerUpdateBucket;
import de.minerel.erp.service.model.internal.eventbus.CustomerChangeMessage;
import de.minerel.erp.service.model.internal.sharepoint.ESharepointState;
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
import de.minerel.erp.service.service.handler.CustomerHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.EntityHandler;
import de.minerel.erp.service.service.mapper.CustomerMapper;
import de.minerel.erp.service.service.route.CustomerRoute;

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
 * Spring bean behind CustomerRoute. It keeps no per-request state, so one instance can serve
 * concurrent calls; all mutable data lives in the entities loaded inside each transaction.
 */
@Service
public class CustomerRouteImpl implements CustomerRoute {

    /**
     * Splits the comma-separated address type filter, trimming each part and dropping empty parts,
     * so "PRIMARY, ,SECONDARY" gives ["PRIMARY", "SECONDARY"] and an empty string gives an empty
     * list.
     */
    public static final Splitter COMMA_SPLITTER = Splitter.on( "," )
                                                          .trimResults()
                                                          .omitEmptyStrings();

    /**
     * Publishes a CustomerChangeMessage after every customer save done through
     * updateAndEmitMessage.
     */
    private ApplicationEventPublisher applicationEventPublisher;
    /**
     * Supplies the default valid end date used when an address or contact person item in a request
     * has no end date of its own.
     */
    private final ApplicationConfig applicationConfig;
    private final AddressHandler addressHandler;
    private final ContactPersonHandler contactPersonHandler;
    private final CustomerMapper mapper;
    /**
     * Customer handler: it loads customers by ID, pages them with a filter and saves them in
     * updateAndEmitMessage.
     */
    private final CustomerHandler handler;
    private final EntityHandler entityHandler;
    /**
     * Creates fresh, unsaved Customer, Address and ContactPerson entities. Their missing ID is
     * what marks a customer or a child row as new further down.
     */
    private final EntityFactory entityFactory;

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional( readOnly = true )
    @Nonnull
    public CustomerCommon byId( final long id ) {

        // The customer is loaded first and mapped while the read-only transaction is still open,
        // so the mapper can reach its associations.
        final Customer entity = this.handler.byIdFailing( id );
        return this.mapper.map( entity );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional( readOnly = true )
    @Nonnull
    public CustomerQEntitiesPageCommon qEntitiesById( final long id ) {

        final Customer entity = this.handler.byIdFailing( id );

        // Only the first page of 100 QEntities is fetched, with the filter set to this one
        // customer. A customer with more QEntities is returned in part.
        final Page<QEntity> qEntityPage = this.entityHandler.page( 0, 100, "",
                                                                   Range.all(),
                                                                   Range.all(),
                                                                   Range.all(),
                                                                   ImmutableSet.of( entity ),
                                                                   ImmutableSet.of(),
                                                                   ImmutableSet.of(),
                                                                   EQEntityState.ALL,
                                                                   false, true,
                                                                   true );

        // The mapper turns the QEntity page into the customer's QEntities page response.
        return this.mapper.mapCustomerQEntity( qEntityPage );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional( readOnly = true )
    @Nonnull
    public CustomerPageCommon page( final int page, final int size, @NonNull final String filterText,
            final boolean flagIncludeArchived ) {

        // Paging and filtering are left entirely to the handler; flagIncludeArchived is passed
        // through unchanged.
        final Page<Customer> entityPage = this.handler.page( page, size, filterText, flagIncludeArchived );
        return this.mapper.map( entityPage );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional( readOnly = true )
    @Nonnull
    public CustomerAutoCompleteResponse autoComplete( final boolean flagIncludeArchived,
            @NonNull final String filterText ) {

        // Autocomplete always asks for the first 100 matches (page 0, size 100) and never pages
        // further.
        final Page<Customer> customersPage = this.handler.page( 0, 100, filterText, flagIncludeArchived );
        return this.mapper.mapAutoComplete( customersPage );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional( readOnly = true )
    @Nonnull
    public AddressCommon addressById( @NonNull final Long id ) {

        final Address address = this.addressHandler.byIdFailing( id );
        return this.mapper.map( address );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional( readOnly = true )
    @Nonnull
    public AddressAutoCompleteResponse addressAutoComplete( @Nullable final Long filterCustomerId,
            @NonNull final String filterText, @NonNull final String filterAddressTypeString ) {

        // Turns the comma-separated filter into address types. Parts that EAddressType.lookup does
        // not recognise are skipped without error, and the ImmutableSet drops duplicates. Example:
        // "PRIMARY,foo,PRIMARY" gives {PRIMARY}.
        final List<String> filterAddressTypes = CustomerRouteImpl.COMMA_SPLITTER.splitToList( filterAddressTypeString );
        final ImmutableSet.Builder<EAddressType> addressTypeBuilder = ImmutableSet.builder();
        filterAddressTypes.forEach( item -> EAddressType.lookup( item )
                                                        .ifPresent(
                                                                addressTypeBuilder::add ) );

        final Iterable<EAddressType> addressTypes = addressTypeBuilder.build();

        // With no customer ID the customer filter is an empty set; otherwise the handler resolves
        // the single ID into matching customers.
        final Iterable<Customer> customers = null != filterCustomerId ? this.handler.allByIds(
                ImmutableSet.of( filterCustomerId ) ) : ImmutableSet.of();

        // Like the other autocompletes, this returns at most the first 100 addresses.
        final Page<Address> addressPage = this.addressHandler.page( 0, 100, customers, addressTypes, filterText );
        return this.mapper.mapAddressAutoComplete( addressPage );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    @Transactional( readOnly = true )
    public ContactPersonAutoCompleteResponse contactPersonAutoComplete( @Nullable final Long filterCustomerId,
            @NonNull final String filterText ) {

        // Same customer resolution as in addressAutoComplete: a null ID gives an empty customer
        // filter.
        final Iterable<Customer> customers = null != filterCustomerId ? this.handler.allByIds(
                ImmutableSet.of( filterCustomerId ) ) : ImmutableSet.of();
        final Page<ContactPerson> contactPersonPage = this.contactPersonHandler.page( 0, 100, customers, filterText );
        return this.mapper.mapContactPersonAutoComplete( contactPersonPage );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @Nonnull
    public CustomerCommon update( @NonNull final CustomerUpdateRequest updateRequest ) {

        // Creating a customer starts from a fresh entity with no ID. getCustomerUpdateBucket
        // therefore sees it as new and assigns the default type to every address.
        final Customer customer = this.entityFactory.customer();
        final CustomerUpdateBucket customerUpdateBucket = this.getCustomerUpdateBucket(
                updateRequest, customer, false );

        // append is false here, so the mapper's merge runs in its non-append mode.
        return this.mergeAndPersist( customerUpdateBucket, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @Nonnull
    public CustomerCommon update( final long id,
            @NonNull final CustomerUpdateRequest updateRequest ) {

        // Updates an existing customer. modal and append are both false, so the address types from
        // the request are kept unless they resolve to UNKNOWN.
        final Customer customer = this.handler.byIdFailing( id );
        final CustomerUpdateBucket customerUpdateBucket = this.getCustomerUpdateBucket(
                updateRequest, customer, false );

        return this.mergeAndPersist( customerUpdateBucket, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @Nonnull
    public CustomerCommon fromInquiry( @NonNull final CustomerUpdateRequest updateRequest ) {

        // Inquiry variant for a new customer. It differs from update(request) only in modal =
        // true, which forces the default address type onto each address item.
        final Customer customer = this.entityFactory.customer();
        final CustomerUpdateBucket customerUpdateBucket = this.getCustomerUpdateBucket(
                updateRequest, customer, true );

        return this.mergeAndPersist( customerUpdateBucket, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @Nonnull
    public CustomerCommon fromInquiry( final long id,
            @NonNull final CustomerUpdateRequest updateRequest ) {

        // Inquiry variant for an existing customer. It is the only write that passes append = true
        // to the mapper's merge.
        final Customer customer = this.handler.byIdFailing( id );
        final CustomerUpdateBucket customerUpdateBucket = this.getCustomerUpdateBucket(
                updateRequest, customer, true );

        return this.mergeAndPersist( customerUpdateBucket, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @Nonnull
    public CustomerCommon updateStateForId( final long id,
            @NonNull final String newStateCandidate ) {
        // The state string is resolved before the customer is loaded, so a bad state string is
        // handled before any database read.
        final ECustomerState customerState = ECustomerState.lookupFailing( newStateCandidate );

        final Customer customer = this.handler.byIdFailing( id );
        // Only the state field is changed. Addresses and contact persons are left as they are, and
        // no update bucket is built.
        customer.setCustomerState( customerState );

        // Saving goes through the same path as the other writes, so a state change also publishes
        // a CustomerChangeMessage.
        final Customer customerUpdated = updateAndEmitMessage( customer );
        return this.mapper.map( customerUpdated );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    @Transactional( readOnly = true )
    public CustomerSharepointResponse sharepointById( final long customerId ) {
        final Customer customer = this.handler.byIdFailing( customerId );
        // A customer with no SharePoint state is reported as UNKNOWN, so name() below is never
        // called on null.
        final ESharepointState sharepointState = MoreObjects.firstNonNull( customer.getSharepointState(),
                                                                           ESharepointState.UNKNOWN
        );

        // The URL is passed on as stored and may be null.
        final String sharepointUrl = customer.getSharepointUrl();

        return CustomerSharepointResponse.of( customerId, sharepointState.name(), sharepointUrl );
    }

    /**
     * Builds the full update bucket for one customer. Each address and contact person in the
     * request becomes either one bucket (merge in place) or two buckets: the old values closed
     * with end date today, plus a new row linked to a reference. modal marks the inquiry paths and
     * makes every address take the computed default type.
     */
    @Nonnull
    private CustomerUpdateBucket getCustomerUpdateBucket( @NonNull final CustomerUpdateRequest updateRequest,
            @NonNull final Customer customer, final boolean modal ) {

        // resolve the customer type
        final String customerTypeString = StringUtils.trimToEmpty( updateRequest.getCustomerType() );
        // A customer type that is missing or unknown falls back to ECustomerType.UNKNOWN instead
        // of failing.
        final ECustomerType customerType = ECustomerType.lookup( customerTypeString, ECustomerType.UNKNOWN );

        // lookup references for the already mapped addresses
        // as we will create a new address for them if something changed
        final ImmutableList.Builder<AddressUpdateBucket> addressUpdateBucketBuilder = ImmutableList.builder();
        // A null address list is treated as empty, so a request without addresses produces no
        // address buckets.
        final List<AddressUpdateItem> addressUpdateItems = MoreObjects.firstNonNull( updateRequest.getAddresses(),
                                                                                     ImmutableList.of()
        );

        // Only items that carry an ID are looked up. Items without an ID are always built as new
        // entities.
        final ImmutableSet<Long> addressIds = addressUpdateItems.stream()
                                                                .map( AddressUpdateItem::getId )
                                                                .filter( Objects::nonNull )
                                                                .collect( ImmutableSet.toImmutableSet() );

        final Iterable<Address> addresses = this.addressHandler.allByIds( addressIds );
        // Map from ID to stored address, used to find the entity each request item refers to.
        final Map<Long, Address> addressById = MapsHelper.mapFirst( addresses, Address::getId );

        // check if we have a primary address, in case of the address is new because the customer is new
        // otherwise, simply check if there is a primary address
        final boolean isNewCustomer = null == customer.getId();
        // Type defaulting applies on the inquiry paths and for new customers; otherwise the item's
        // own type is kept.
        final boolean initAddressType = modal || isNewCustomer;

        // A primary address counts only while it is still valid: type PRIMARY and a validEnd of
        // today or later. A primary that ended yesterday does not count.
        final boolean hasPrimary = MoreObjects.firstNonNull( customer.getAddresses(), ImmutableSet.<Address>of() ).stream()
                                              .anyMatch( item -> (item.getValidEnd()
                                                                      .isEqual( DateTimeHelper.today()
                                                                      ) || item.getValidEnd()
                                                                               .isAfter( DateTimeHelper.today()
                                                                               )) && (item.getAddressType() ==
                                                                      EAddressType.PRIMARY));

        // With a valid primary already stored, new default-typed addresses become SECONDARY;
        // otherwise they become PRIMARY. Every item in the request gets the same default, so a new
        // customer sent with two addresses gets two PRIMARY addresses.
        final EAddressType addressTypeDefault = hasPrimary
                ? EAddressType.SECONDARY
                : EAddressType.PRIMARY;

        for ( final AddressUpdateItem addressUpdateItem : addressUpdateItems ) {

            // filter out values
            // addressType: we do not provide UNKNOWN address type, so UNKNOWN
            // automatically leads into the default address type on the customers side
            final Long addressId = addressUpdateItem.getId();
            final String addressTypeString = StringUtils.trimToEmpty( addressUpdateItem.getAddressType() );
            final EAddressType addressTypeCandidate = EAddressType.lookup( addressTypeString, EAddressType.UNKNOWN );

            // Example: existing customer, not modal, item type "secondary" resolves to SECONDARY
            // and is kept. Item type "" resolves to UNKNOWN and takes the default. On a modal or
            // new-customer path the default wins whatever the item says.
            final EAddressType addressType = initAddressType || EAddressType.UNKNOWN == addressTypeCandidate
                    ? addressTypeDefault
                    : addressTypeCandidate;

            // find existing address by its ID, in case we have one
            // in case we do not have an ID, simply create a new address entity
            final Address address = null != addressId
                    ? addressById.getOrDefault( addressId, this.entityFactory.address() )
                    : this.entityFactory.address();

            // check if something has changed for the existing address
            // in case something has changed, we need to create one new address and one change for the original to
            // update its end date
            final boolean changed = existingChanged( addressUpdateItem, address, addressType );

            // A missing end date in the request falls back to the configured default end date.
            // This applies to both the merged and the new row.
            final LocalDate validEnd = null != addressUpdateItem.getValidEnd()
                    ? addressUpdateItem.getValidEnd()
                    : this.applicationConfig.getDefaultEndDate();

            // Unchanged or new addresses produce a single bucket carrying the request's values and
            // no reference. Portal, remarks and validity dates are updated this way without a new
            // row.
            if ( !changed ) {
                // just put in the address, which can be update via merging and not by creating
                // a new address item
                addressUpdateBucketBuilder.add(
                        AddressUpdateBucket.of( addressUpdateItem.getId(), address, null, addressType,
                                                addressUpdateItem.getName(), addressUpdateItem.getAddressSuffix(),
                                                addressUpdateItem.getPoBox(), addressUpdateItem.getStreet(),
                                                addressUpdateItem.getStreetNo(), addressUpdateItem.getZipCode(),
                                                addressUpdateItem.getCity(), addressUpdateItem.getEmail(),
                                                addressUpdateItem.getPortal(), addressUpdateItem.getRemarks(),
                                                addressUpdateItem.getValidBegin(), validEnd
                        ) );
            } else {
                // catch here, if the address is a new address without reference address
                final Address reference = null != address.getReferenceAddress()
                        ? address.getReferenceAddress()
                        : address;

                // put the existing entity (matching by ID) in as a new item, but put in all
                // values as they were prior to the change
                addressUpdateBucketBuilder.add(
                        AddressUpdateBucket.of( address.getId(), address, address.getReferenceAddress(),
                                                address.getAddressType(), address.getName(),
                                                address.getAddressSuffix(), address.getPoBox(), address.getStreet(),
                                                address.getStreetNo(), address.getZipCode(), address.getCity(),
                                                address.getEmail(), address.getPortal(), address.getRemarks(),
                                                address.getValidBegin(), DateTimeHelper.today()
                        ) );

                // add the new address
                addressUpdateBucketBuilder.add(
                        AddressUpdateBucket.of( null, address, reference, addressType, addressUpdateItem.getName(),
                                                addressUpdateItem.getAddressSuffix(), addressUpdateItem.getPoBox(),
                                                addressUpdateItem.getStreet(), addressUpdateItem.getStreetNo(),
                                                addressUpdateItem.getZipCode(), addressUpdateItem.getCity(),
                                                addressUpdateItem.getEmail(), addressUpdateItem.getPortal(),
                                                addressUpdateItem.getRemarks(), addressUpdateItem.getValidBegin(),
                                                validEnd
                        ) );
            }
        }
        // Bucket order follows the request, with each closed row directly before its replacement.
        final ImmutableList<AddressUpdateBucket> addressUpdateBuckets = addressUpdateBucketBuilder.build();

        // lookup references for the already mapped contact persons
        // as we will create a new contact persons for them if something changed
        final ImmutableList.Builder<ContactPersonUpdateBucket> contactPersonUpdateBucketBuilder = ImmutableList.builder();
        // A null contact person list is treated as empty, just like addresses.
        final List<ContactPersonUpdateItem> contactPersonUpdateItems = MoreObjects.firstNonNull(
                updateRequest.getContactPersons(), ImmutableList.of() );

        final ImmutableSet<Long> contactPersonIds = contactPersonUpdateItems.stream()
                                                                            .map( ContactPersonUpdateItem::getId )
                                                                            .filter( Objects::nonNull )
                                                                            .collect(
                                                                                    ImmutableSet.toImmutableSet() );

        // Only contact persons referenced by ID are loaded. The map below resolves each request
        // item to its stored entity.
        final Iterable<ContactPerson> contactPersons = this.contactPersonHandler.allByIds( contactPersonIds );
        final Map<Long, ContactPerson> contactPersonsById = MapsHelper.mapFirst( contactPersons,
                                                                                ContactPerson::getId );

        for ( final ContactPersonUpdateItem contactPersonUpdateItem : contactPersonUpdateItems ) {

            final Long contactPersonId = contactPersonUpdateItem.getId();
            // As with addresses, an unknown or missing ID falls back to a fresh entity, which then
            // counts as unchanged.
            final ContactPerson contactPerson = null != contactPersonId
                    ? contactPersonsById.getOrDefault( contactPersonId, this.entityFactory.contactPerson() )
                    : this.entityFactory.contactPerson();

            // Contact persons have no type, so the comparison covers only the text fields and the
            // birth date.
            final boolean changed = existingChanged( contactPersonUpdateItem, contactPerson );
            final LocalDate validEnd = null != contactPersonUpdateItem.getValidEnd()
                    ? contactPersonUpdateItem.getValidEnd()
                    : this.applicationConfig.getDefaultEndDate();

            // Remarks and validity dates are not part of the change check, so edits to them alone
            // are merged into the existing contact person.
            if ( !changed ) {

                // just put in the contact person, which can be update via merging and not by creating
                // a new contact person item
                contactPersonUpdateBucketBuilder.add(
                        ContactPersonUpdateBucket.of( contactPersonUpdateItem.getId(), contactPerson, null,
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
                                                      contactPersonUpdateItem.getValidBegin(), validEnd
                        ) );
            } else {

                // catch here, if the contact person is a new contact person without a reference contact
                final ContactPerson reference = null != contactPerson.getReferenceContactPerson()
                        ? contactPerson.getReferenceContactPerson()
                        : contactPerson;

                // put the existing contact person entity (matching by ID) in as a new item, but put in all
                // values as they were prior to the change
                contactPersonUpdateBucketBuilder.add(
                        ContactPersonUpdateBucket.of( contactPerson.getId(), contactPerson, reference,
                                                      contactPerson.getSalutation(), contactPerson.getTitle(),
                                                      contactPerson.getFirstName(), contactPerson.getLastName(),
                                                      contactPerson.getDepartment(),
                                                      contactPerson.getPosition(), contactPerson.getPhone(),
                                                      contactPerson.getCellular(), contactPerson.getEmail(),
                                                      contactPerson.getRemarks(), contactPerson.getBirthDayDate(),
                                                      contactPerson.getValidBegin(), DateTimeHelper.today()
                        ) );

                // add the new contact person
                contactPersonUpdateBucketBuilder.add(
                        ContactPersonUpdateBucket.of( null, contactPerson, reference,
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
                                                      contactPersonUpdateItem.getValidBegin(), validEnd
                        ) );
            }
        }
        final ImmutableList<ContactPersonUpdateBucket> contactPersonUpdateBuckets = contactPersonUpdateBucketBuilder.build();

        // The bucket bundles the original request, the target customer, the resolved type and both
        // child lists. Merging it into the entity is left to the mapper.
        final CustomerUpdateBucket customerUpdateBucket = CustomerUpdateBucket.of( updateRequest, customer,
                                                                                   customerType, addressUpdateBuckets,
                                                                                   contactPersonUpdateBuckets
        );
        return customerUpdateBucket;
    }

    /**
     * an address without ID is new and therefore never counts as changed
     */
    @VisibleForTesting
    static boolean existingChanged( @NonNull final AddressUpdateItem addressUpdateItem,
            @NonNull final Address address, @NonNull final EAddressType addressTypeNew ) {

        // This is why the new-customer and unknown-ID cases above always take the single-bucket
        // path.
        final Long id = address.getId();
        if ( null == id ) {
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

        // Enum identity comparison: the type counts as changed whenever the resolved type differs
        // from the stored one, including when the stored type is null.
        final boolean addressTypeChanged = addressTypeExisting != addressTypeNew;
        final boolean nameChanged = changed( nameExisting, nameNew );
        final boolean cityChanged = changed( cityExisting, cityNew );
        final boolean zipCodeChanged = changed( zipCodeExisting, zipCodeNew );
        final boolean addressSuffixChanged = changed( addressSuffixExisting, addressSuffixNew );
        final boolean poBoxChanged = changed( poBoxExisting, poBoxNew );
        final boolean streetChanged = changed( streetExisting, streetNew );
        final boolean streetNoChanged = changed( streetNoExisting, streetNoNew );
        final boolean emailChanged = changed( emailExisting, emailNew );

        // Portal, remarks, validBegin and validEnd are not compared. Changes to those alone never
        // split the address into a closed row and a new row.
        return addressTypeChanged || nameChanged || cityChanged || zipCodeChanged || addressSuffixChanged
                || poBoxChanged || streetChanged || streetNoChanged || emailChanged;
    }

    /**
     * a contact person without ID is new and therefore never counts as changed
     */
    @VisibleForTesting
    static boolean existingChanged( @NonNull final ContactPersonUpdateItem contactPersonUpdateItem,
            @NonNull final ContactPerson contactPerson ) {

        final Long id = contactPerson.getId();
        if ( null == id ) {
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

        final boolean titleChanged = changed( titleExisting, titleNew );
        final boolean salutationChanged = changed( salutationExisting, salutationNew );
        final boolean firstNameChanged = changed( firstNameExisting, firstNameNew );
        final boolean lastNameChanged = changed( lastNameExisting, lastNameNew );
        final boolean departmentChanged = changed( departmentExisting, departmentNew );
        final boolean positionChanged = changed( positionExisting, positionNew );
        final boolean phoneChanged = changed( phoneExisting, phoneNew );
        final boolean cellularChanged = changed( cellularExisting, cellularNew );
        final boolean emailChanged = changed( emailExisting, emailNew );
        final boolean birthDayChanged = changed( birthDateExisting, birthDateNew );

        // Remarks and validity dates are not compared, so editing only those keeps the existing
        // row.
        return titleChanged || salutationChanged || firstNameChanged || lastNameChanged || departmentChanged
                || positionChanged || phoneChanged || cellularChanged || emailChanged || birthDayChanged;
    }

    /**
     * compares trimmed values, ignoring case; null counts as empty
     */
    @VisibleForTesting
    static boolean changed( @Nullable final String left, @Nullable final String right ) {
        // Example: " Berlin " against "berlin" trims and compares case-insensitively to equal, so
        // it is not a change. null against "" or "  " is not a change either; "Berlin" against
        // "Bonn" is.
        return !StringUtils.equalsIgnoreCase( StringUtils.trimToEmpty( left ), StringUtils.trimToEmpty( right ) );
    }

    @VisibleForTesting
    static boolean changed( @Nullable final LocalDate left, @Nullable final LocalDate right ) {
        // Exact date comparison: two nulls are equal, and null against any date counts as a
        // change.
        return !Objects.equals( left, right );
    }

    @Nonnull
    private CustomerCommon mergeAndPersist( @NonNull final CustomerUpdateBucket updateBucket,
            final boolean append ) {

        // append comes from the calling route method and is true only for fromInquiry on an
        // existing customer.
        final Customer customerMerged = this.mapper.merge( updateBucket, append );
        final Customer customerUpdated = updateAndEmitMessage( customerMerged );
        // The response is built from the entity the handler returned, not from the merged instance
        // passed in.
        return this.mapper.map( customerUpdated );
    }

    @Nonnull
    private Customer updateAndEmitMessage( @NonNull final Customer entity ) {

        // The event is published only after the handler returns, and it carries the saved entity.
        // A failing save therefore publishes nothing, and the event is raised inside the caller's
        // transaction.
        final Customer itemUpdated = this.handler.update( entity );
        this.applicationEventPublisher.publishEvent( CustomerChangeMessage.of( this, itemUpdated ) );
        return itemUpdated;
    }

    /**
     * Constructor injection: Spring supplies every collaborator when it creates the bean.
     */
    public CustomerRouteImpl( final ApplicationEventPublisher applicationEventPublisher,
            final ApplicationConfig applicationConfig, final AddressHandler addressHandler,
            final ContactPersonHandler contactPersonHandler, final CustomerMapper mapper,
            final CustomerHandler handler, final EntityHandler entityHandler, final EntityFactory entityFactory ) {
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
