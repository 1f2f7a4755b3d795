/*
 * Resolves localized display text for keys and typed message codes by picking one of six injected
 * Spring MessageSources, chosen by the overload's argument type. Each lookup takes a locale from
 * the Spring request context, or fixes it to German or English. It formats a lookup code and asks
 * the chosen source for the message, passing any arguments. A null result becomes an empty string.
 * A missing key is logged as a warning, and the lookup code itself is returned, so callers always
 * get a non-null string and never see NoSuchMessageException.
 */
package de.minerel.erp.service.service.service;

import com.google.common.base.MoreObjects;

import de.minerel.erp.service.model.internal.history.HistoryField;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthMessageKeys;
import de.minerel.erp.service.model.jpa.quotation.EStagePrintBoilerPlate;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.search.IndexField;

import java.util.Locale;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Wrapper for the localized Message Sources
 */
@Component
@SuppressWarnings("unused")
public class MessageService {

    /**
     * Shared by every lookup path; it only receives warnings for keys the sources cannot resolve.
     */
    private static final Logger  log                    = LogManager.getLogger( MessageService.class );

    /**
     * Format used by translateField: field "name" becomes lookup key "entity.%s"-style
     * "field.name".
     */
    private static final String  ENTITY_PATTERN         = "entity.%s";

    private static final String  FIELD_PATTERN          = "field.%s";

    /**
     * One shared zero-length argument array, reused wherever a message takes no placeholder
     * arguments, so no new array is built per call.
     */
    private static final Object[] EMPTY                 = new Object[] {};

    // region bean declaration

    private final MessageSource messageSourceHistory;

    private final MessageSource messageSourceStandard;

    private final MessageSource messageSourcePayrollMonth;

    private final MessageSource messageSourcePrivileges;

    private final MessageSource messageSourcePrint;

    private final MessageSource messageSourceIndexFields;

    /**
     * Spring picks each source by bean qualifier; note that the general-purpose source is the bean
     * named "messageSource", stored as messageSourceStandard. Parameter order differs from field
     * order, so match by qualifier, not by position.
     */
    @Autowired
    public MessageService( @Qualifier( "messageSourceHistory" ) final MessageSource messageSourceHistory,
                           @Qualifier( "messageSourceIndexFields" ) final MessageSource messageSourceIndexFields,
                           @Qualifier( "messageSource" ) final MessageSource messageSourceStandard,
                           @Qualifier( "messageSourcePayrollMonth" ) final MessageSource messageSourcePayrollMonth,
                           @Qualifier( "messageSourcePrivileges" ) final MessageSource messageSourcePrivileges,
                           @Qualifier( "messageSourcePrint" ) final MessageSource messageSourcePrint ) {
        this.messageSourceHistory = messageSourceHistory;
        this.messageSourceIndexFields = messageSourceIndexFields;
        this.messageSourceStandard = messageSourceStandard;
        this.messageSourcePayrollMonth = messageSourcePayrollMonth;
        this.messageSourcePrivileges = messageSourcePrivileges;
        this.messageSourcePrint = messageSourcePrint;
    }
    // endregion

    @Nonnull
    public String translateField( @NonNull final String field ) {
        // Example: field "name" is looked up as "field.name"; if that key is missing, "field.name"
        // itself comes back rather than "name".
        return translatePattern( field, FIELD_PATTERN );
    }

    public String translateEnum( @NonNull final String prefix, @NonNull final String field ) {
        // The prefix becomes part of the format string given to String.format, so any '%' in it is
        // read as a format directive. Example: prefix "status." and field "OPEN" give the pattern
        // "status.%s" and the lookup key "status.open".
        final String pattern = prefix + "%s";
        return translatePattern( StringUtils.lowerCase( field ), pattern );
    }

    @Nonnull
    public String translatePattern( @NonNull final String field, @NonNull final String pattern ) {
        // Try to determine the Locale from Spring Context. If not, the Default Locale will be used!
        final Locale locale = LocaleContextHolder.getLocale();
        // The pattern must contain exactly one %s slot for the field. The formatted key is what is
        // searched for and also what is returned on a miss.
        final String lookupKey = String.format( pattern, field );

        try {
            // getMessage without a default message throws NoSuchMessageException instead of
            // returning null; firstNonNull still guards against a null result by mapping it to "".
            return MoreObjects.firstNonNull( messageSourceStandard.getMessage( lookupKey, EMPTY, locale ), "" );
        }
        catch ( final NoSuchMessageException nsme ) {
            log.warn( "Message Key not found for Field: {} and Locale: {}, returning Original; ErrorMsg: {}",
                      field, locale, nsme.getMessage() );
            // Falls back to the full formatted key, not the bare field, so callers can see which
            // key was missing.
            return lookupKey;
        }
    }

    /**
     * Key-Translator, returns the Key itself if no Translation is found
     *
     * @param key {@link String}
     */
    @Nonnull
    public String translate( @NonNull final String key ) {
        // Try to determine the Locale from Spring Context. If not, the Default Locale will be used!
        final Locale locale = LocaleContextHolder.getLocale();

        try {
            // Same lookup as translatePattern but with the key used verbatim; no pattern is
            // applied.
            return MoreObjects.firstNonNull( messageSourceStandard.getMessage( key, EMPTY, locale ), "" );
        }
        catch ( final NoSuchMessageException nsme ) {
            log.warn( "Translation not found for Key: {} and Locale: {}, returning Original; ErrorMsg: {}",
                      key, locale, nsme.getMessage() );
            return key;
        }
    }

    /**
     * {@link Message}-Translator
     *
     * @param message {@link Message}
     */
    @Nonnull
    public String get( @NonNull final Message message ) {
        // The message's values become the positional arguments for the placeholders in the
        // resolved text, in list order.
        return get( message.getMessageKey(), message.getValues().toArray() );
    }

    @Nonnull
    public String get( @NonNull final EMessageKey messageKey ) {
        // Delegates to the two-argument overload with no placeholder arguments.
        return get( messageKey, EMPTY );
    }

    @Nonnull
    public String get( @NonNull final Translatable translatable, @NonNull final Object... params ) {
        // Try to determine the Locale from Spring Context. If not, the Default Locale will be used!
        final Locale locale = LocaleContextHolder.getLocale();
        // Uses the locale bound to the current thread by Spring, which falls back to the default
        // locale when none is set.
        return getForLocale( translatable, locale, params );
    }

    @Nonnull
    public String getDE( @NonNull final Translatable translatable, @NonNull final Object... params ) {
        // Ignores the request locale; the result is always the German text, whatever the user's
        // context.
        final Locale locale = Locale.GERMAN;
        return getForLocale( translatable, locale, params );
    }

    @Nonnull
    public String getEN( @NonNull final Translatable translatable, @NonNull final Object... params ) {
        final Locale locale = Locale.ENGLISH;
        return getForLocale( translatable, locale, params );
    }

    @Nonnull
    private String getForLocale( @NonNull final Translatable translatable, @NonNull final Locale locale,
                                 @NonNull final Object[] params ) {
        final String messageCode = translatable.messageCode();

        try {
            // Translatable codes are all resolved against the standard source, the same one
            // translate and translatePattern use.
            return MoreObjects.firstNonNull(
                    messageSourceStandard.getMessage( messageCode, params, locale ), "" );
        }
        catch ( final NoSuchMessageException nsme ) {
            log.warn( "Message Key not found for Message Code: {} and Locale: {}, returning Original; Error: {}",
                      messageCode, locale, nsme.getMessage() );
            return messageCode;
        }
    }

    @Nonnull
    public String getDE( @NonNull final EPrivilege privilege ) {
        final Locale locale = Locale.GERMAN;
        // Privilege texts take no placeholder arguments and come only in fixed German or English;
        // there is no context-locale variant.
        return getForLocale( privilege, locale );
    }

    @Nonnull
    public String getEN( @NonNull final EPrivilege privilege ) {
        final Locale locale = Locale.ENGLISH;
        return getForLocale( privilege, locale );
    }

    @Nonnull
    private String getForLocale( @NonNull final EPrivilege privilege, @NonNull final Locale locale ) {
        final String messageCode = privilege.messageCode();

        try {
            // Privileges have their own source, so a privilege code placed only in the standard
            // source will not be found here.
            return MoreObjects.firstNonNull(
                    messageSourcePrivileges.getMessage( messageCode, new Object[] {}, locale ), "" );
        }
        catch ( final NoSuchMessageException nsme ) {
            log.warn( "Message Key not found for Message Code: {} and Locale: {}, returning Original; Error: {}",
                      messageCode, locale, nsme.getMessage() );
            return messageCode;
        }
    }

    @Nonnull
    public String get( @NonNull final EStagePrintBoilerPlate item ) {
        // Print boilerplate takes no arguments here; an empty array is passed so the varargs
        // overload below does the work.
        return get( item, new Object[] {} );
    }

    @Nonnull
    public String get( @NonNull final EStagePrintBoilerPlate item, @NonNull final Object... params ) {
        // Print boilerplate is always resolved in German; there is no English or context-locale
        // path for it.
        final Locale locale = Locale.GERMAN;
        return getForLocale( item, locale, params );
    }

    @Nonnull
    private String getForLocale( @NonNull final EStagePrintBoilerPlate item, @NonNull final Locale locale,
                                 @NonNull final Object[] params ) {
        final String messageCode = item.messageCode();

        try {
            // Uses the print source, with params filling the boilerplate's placeholders.
            return MoreObjects.firstNonNull(
                    messageSourcePrint.getMessage( messageCode, params, locale ), "" );
        }
        catch ( final NoSuchMessageException nsme ) {
            log.warn( "Message Key not found for Message Code: {} and Locale: {}, returning Original; Error: {}",
                      messageCode, locale, nsme.getMessage() );
            return messageCode;
        }
    }

    @Nonnull
    public String get( @NonNull final HistoryField item ) {
        // Try to determine the Locale from Spring Context. If not, the Default Locale will be used!
        final Locale locale = LocaleContextHolder.getLocale();

        // History field labels use the request locale and no arguments; getDE below is the only
        // way to pass arguments.
        return getForLocale( item, locale, EMPTY );
    }

    @Nonnull
    public String getDE( @NonNull final HistoryField item, @NonNull final Object... params ) {
        return getForLocale( item, Locale.GERMAN, params );
    }

    @Nonnull
    private String getForLocale( @NonNull final HistoryField item, @NonNull final Locale locale,
                                 @NonNull final Object[] params ) {
        final String messageCode = item.messageCode();

        try {
            // History fields resolve only against the history source.
            return MoreObjects.firstNonNull(
                    messageSourceHistory.getMessage( messageCode, params, locale ), "" );
        }
        catch ( final NoSuchMessageException nsme ) {
            log.warn( "Message Key not found for Message Code: {} and Locale: {}, returning Original; Error: {}",
                      messageCode, locale, nsme.getMessage() );
            return messageCode;
        }
    }

    @Nonnull
    public String get( @NonNull final IndexField item ) {
        // Try to determine the Locale from Spring Context. If not, the Default Locale will be used!
        final Locale locale = LocaleContextHolder.getLocale();

        // Same as the varargs overload with no arguments.
        return getForLocale( item, locale, EMPTY );
    }

    @Nonnull
    public String get( @NonNull final IndexField item, final Object... params ) {
        final Locale locale = LocaleContextHolder.getLocale();

        return getForLocale( item, locale, params );
    }

    @Nonnull
    private String getForLocale( @NonNull final IndexField item, @NonNull final Locale locale,
                                 @NonNull final Object[] params ) {
        final String messageCode = item.messageCode();

        try {
            // Index field codes resolve only against the index-fields source.
            return MoreObjects.firstNonNull(
                    messageSourceIndexFields.getMessage( messageCode, params, locale ), "" );
        }
        catch ( final NoSuchMessageException nsme ) {
            log.warn( "Message Key not found for Message Code: {} and Locale: {}, returning Original; Error: {}",
                      messageCode, locale, nsme.getMessage() );
            return messageCode;
        }
    }

    @Nonnull
    public String get( @NonNull final EPayrollMonthMessageKeys item ) {
        // Try to determine the Locale from Spring Context. If not, the Default Locale will be used!
        final Locale locale = LocaleContextHolder.getLocale();
        // Payroll month keys only get the request locale and no arguments.
        return getForLocale( item, locale, EMPTY );
    }

    @Nonnull
    private String getForLocale( @NonNull final EPayrollMonthMessageKeys item, @NonNull final Locale locale,
                                 @NonNull final Object[] params ) {
        final String messageCode = item.messageCode();

        try {
            // Uses the dedicated payroll-month source; a miss returns the raw message code.
            return MoreObjects.firstNonNull(
                    messageSourcePayrollMonth.getMessage( messageCode, params, locale ), "" );
        }
        catch ( final NoSuchMessageException nsme ) {
            log.warn( "Message Key not found for Message Code: {} and Locale: {}, returning Original; Error: {}",
                      messageCode, locale, nsme.getMessage() );
            return messageCode;
        }
    }
}
