/*
 * Builds display text for customers, contact persons and addresses, and picks the quotation or
 * primary address valid today from a customer's address set. Both address lookups treat a null set
 * as empty and ignore addresses that lack a begin or end date. The contact-person and address
 * texts trim each part and drop blank ones. The customer text joins its parts with " | ".
 */
package de.minerel.erp.service.helper;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.EAddressType;
import de.minerel.erp.service.model.jpa.customer.ECustomerState;
import de.minerel.erp.service.service.service.MessageService;

import java.time.LocalDate;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Range;

public final class CustomerHelper {

    /**
     * skipNulls removes only null parts and still joins empty strings. So an empty name with
     * account 123 gives " | 123".
     */
    public static final Joiner TEXT_JOINER = Joiner.on( " | " ).skipNulls();

    @Nonnull
    public static Optional< Address > firstActiveQuotationAddress( @NonNull final Customer customer ) {

        final Set< Address > addresses = MoreObjects.firstNonNull( customer.getAddresses(), ImmutableSet.of() );

        // Keeps QUOTATION addresses that begin on or before today and end strictly after today.
        // The reversed comparator makes min pick the latest begin date, so when addresses
        // beginning on the 1st and the 10th both qualify, the one from the 10th wins.
        return addresses.stream()
                .filter( i -> i.getAddressType() == EAddressType.QUOTATION )
                .filter( i -> ( null != i.getValidBegin() && null != i.getValidEnd() ) )
                .filter( i -> ( i.getValidBegin().isBefore( DateTimeHelper.today() ) || i.getValidBegin().isEqual( DateTimeHelper.today() ) ) && ( i.getValidEnd().isAfter( DateTimeHelper.today() ) ) )
                .min( ( l, r ) -> r.getValidBegin().compareTo( l.getValidBegin() ) );

    }

    @Nonnull
    public static String contactPersonText( @NonNull ContactPerson contactPerson, final boolean withTitle ) {

        final String salutation = StringUtils.trimToEmpty( contactPerson.getSalutation() );
        // With withTitle false the title is left out entirely, even when one is set.
        final String title = withTitle ? StringUtils.trimToEmpty( contactPerson.getTitle() ) : StringUtils.EMPTY;
        final String firstName = StringUtils.trimToEmpty( contactPerson.getFirstName() );
        final String lastName = StringUtils.trimToEmpty( contactPerson.getLastName() );

        // Blank parts are dropped so missing fields leave no double spaces. For example,
        // salutation "Mr", no title, first name F and last name L give "Mr F L".
        return ImmutableList.of( salutation, title, firstName, lastName )
                .stream()
                .filter( StringUtils::isNotBlank )
                .collect( Collectors.joining( " " ) );

    }

    @Nonnull
    public static Optional< Address > firstValidPrimaryAddress( @NonNull final Customer customer ) {

        final Set< Address > addresses = MoreObjects.firstNonNull( customer.getAddresses(), ImmutableSet.of() );

        // Both ends are inclusive here, so an address ending today still qualifies, unlike in the
        // quotation lookup. With several matches, the set's iteration order decides which one is
        // returned.
        return addresses.stream()
                .filter( i -> i.getAddressType() == EAddressType.PRIMARY )
                .filter( i -> ( null != i.getValidBegin() && null != i.getValidEnd() ) )
                .filter( i -> Range.closed( i.getValidBegin(), i.getValidEnd() ).contains( DateTimeHelper.today(), LocalDate::compareTo ) )
                .findFirst();

    }

    @Nonnull
    public static String customerText( @NonNull final MessageService messageService, @NonNull final Customer entity ) {

        // A null state counts as UNKNOWN, so the TEMPORARY check below never sees null.
        final ECustomerState customerState = MoreObjects.firstNonNull( entity.getCustomerState(), ECustomerState.UNKNOWN );
        final String text = TEXT_JOINER.join(
                StringUtils.trimToEmpty( entity.getName() ),
                StringUtils.trimToEmpty( entity.getDebtorAccountNumber() )
        );

        // Only TEMPORARY customers get a suffix, which is the state's message in parentheses, e.g.
        // "Name | 123 (text)".
        return customerState == ECustomerState.TEMPORARY
                ? text + " " + String.format( "(%s)", messageService.get( customerState ) )
                : text;

    }

    @Nonnull
    public static String addressText( @NonNull final Address address ) {

        final String name = StringUtils.trimToEmpty( address.getName() );
        // Street and number are joined and then trimmed again. A missing number leaves no trailing
        // space, and when both are missing the part becomes empty and is dropped below.
        final String street = StringUtils.trimToEmpty( StringUtils.trimToEmpty( address.getStreet() ) + " " + StringUtils.trimToEmpty( address.getStreetNo() ) );
        final String zipCode = StringUtils.trimToEmpty( address.getZipCode() );
        final String city = StringUtils.trimToEmpty( address.getCity() );

        return ImmutableList.of( name, street, zipCode, city )
                .stream()
                .filter( StringUtils::isNotBlank )
                .collect( Collectors.joining( " " ) );

    }


}
