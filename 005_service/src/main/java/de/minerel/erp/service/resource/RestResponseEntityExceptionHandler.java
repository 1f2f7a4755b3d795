/*
 * Turns exceptions raised while handling REST requests into JSON ErrorResponse bodies. Each body
 * holds a numeric status, the status name, a message and a list of field details. Spring picks the
 * handler whose declared exception type is closest to the thrown one, so the RuntimeException
 * catch-all only answers what no narrower handler covers; the overridden base-class hooks cover
 * unreadable bodies and failed @Valid checks. Validation and lookup failures are localized through
 * MessageService: constraint codes become EMessageKey values via MESSAGE_CODES, field names and
 * messages are translated, and the first detail's text becomes the top-level message.
 * Authorization failures map to 401, access restrictions to 403 and missing resources to 404.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.minerel.erp.common.response.error.ErrorResponse;
import de.minerel.erp.service.model.exception.request.DuplicationException;
import de.minerel.erp.service.model.exception.request.EntityAccessRestrictionException;
import de.minerel.erp.service.model.exception.request.JwtTokenException;
import de.minerel.erp.service.model.exception.request.MissingPrivilegeException;
import de.minerel.erp.service.model.exception.request.NoDataException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.service.service.MessageService;

import jakarta.validation.ValidationException;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Extends ResponseEntityExceptionHandler so the standard Spring MVC exceptions keep the base
 * class's handling, except for the hooks overridden here.
 */
@ControllerAdvice
@RestControllerAdvice
public class RestResponseEntityExceptionHandler extends ResponseEntityExceptionHandler {

    private static final Logger log = LogManager.getLogger(RestResponseEntityExceptionHandler.class);

    /**
     * Resolves EMessageKey values and field paths into the texts sent to clients; set once by the
     * constructor and used by every translating handler.
     */
    private final MessageService messageService;

    /**
     * Keys are Bean Validation constraint names as reported by FieldError.getCode. NotBlank and
     * NotEmpty share NOT_EMPTY, and the Decimal variants share MAX and MIN; any other constraint,
     * such as Pattern, falls back to UNKNOWN at lookup time.
     */
    private static final Map<String, EMessageKey> MESSAGE_CODES =
            ImmutableMap.<String, EMessageKey>builder()
                    .put("NotBlank", EMessageKey.NOT_EMPTY)
                    .put("NotEmpty", EMessageKey.NOT_EMPTY)
                    .put("NotNull", EMessageKey.NOT_NULL)
                    .put("Size", EMessageKey.SIZE)
                    .put("Max", EMessageKey.MAX)
                    .put("Min", EMessageKey.MIN)
                    .put("DecimalMax", EMessageKey.MAX)
                    .put("DecimalMin", EMessageKey.MIN)
                    .build();

    /**
     * Runs when the request body cannot be read or parsed, e.g. malformed JSON. Answers 400 with
     * the exception's own message and an empty detail list, building its own response rather than
     * using the passed headers and status.
     */
    @Override
    protected ResponseEntity<Object> handleHttpMessageNotReadable(HttpMessageNotReadableException ex, HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        log.error("HttpMessageNotReadableException: {}", ex.getMessage());

        final String errorMessage = ex.getMessage();

        return ResponseEntity
                .status(HttpStatus.BAD_REQUEST)
                .contentType(MediaType.APPLICATION_JSON)
                .body(ErrorResponse.of(
                        HttpStatus.BAD_REQUEST.value(),
                        HttpStatus.BAD_REQUEST.name(),
                        errorMessage,
                        ImmutableList.of()
                ));
    }

    /**
     * Called by the base class when a response body cannot be serialized; builds its own JSON
     * ErrorResponse from the exception message instead of using the passed headers and status.
     */
    @Override
    protected ResponseEntity<Object> handleHttpMessageNotWritable(final HttpMessageNotWritableException ex, final HttpHeaders headers, final HttpStatusCode status, final WebRequest request) {
        log.error("HttpMessageNotWritableException: {}", ex.getMessage());

        final String errorMessage = ex.getMessage();

        return ResponseEntity
                .status(HttpStatus.BAD_REQUEST)
                .contentType(MediaType.APPLICATION_JSON)
                .body(ErrorResponse.of(
                        HttpStatus.INTERNAL_SERVER_ERROR.value(),
                        HttpStatus.INTERNAL_SERVER_ERROR.name(),
                        errorMessage,
                        ImmutableList.of()
                ));
    }

    /**
     * Illegal arguments and states from controller code become 500 responses. The raw message
     * string is handed to the base class's handleExceptionInternal as the body, with new empty
     * headers, so this body is that plain string rather than an ErrorResponse.
     */
    @ExceptionHandler({IllegalArgumentException.class, IllegalStateException.class})
    protected ResponseEntity<Object> handleConflict(final RuntimeException ex, final WebRequest request) {
        log.error("IllegalArgumentException / IllegalStateException: {}", ex.getMessage(), ex);
        return handleExceptionInternal(ex, ex.getMessage(), new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR, request);
    }

    /**
     * Authentication, bad-credential, access-denied and JWT failures all answer 401 with the
     * exception message and no details; the logged label omits the JWT case but covers it too.
     */
    @ExceptionHandler({AuthenticationException.class, BadCredentialsException.class, AccessDeniedException.class, JwtTokenException.class})
    protected ResponseEntity<Object> handleAuthorization(final RuntimeException ex, final WebRequest request) {
        log.error("AuthenticationException / BadCredentialsException / AccessDeniedException: {}", ex.getMessage());

        final String errorMessage = ex.getMessage();

        final ErrorResponse errorResponse = ErrorResponse.of(
                HttpStatus.UNAUTHORIZED.value(),
                HttpStatus.UNAUTHORIZED.name(),
                errorMessage,
                ImmutableList.of()
        );

        return ResponseEntity
                .status(HttpStatus.UNAUTHORIZED)
                .contentType(MediaType.APPLICATION_JSON)
                .body(errorResponse);
    }

    /**
     * NoDataException carries a Message whose translation becomes the 400 response text; the
     * exception's own message is only logged.
     */
    @ExceptionHandler(NoDataException.class)
    protected ResponseEntity<Object> handleNoDataException(final NoDataException ex, final WebRequest request) {
        log.error("NoDataException: {}", ex.getMessage());

        final Message detail = ex.getDetail();
        final String message = translatedMessage(detail);

        final ErrorResponse errorResponse = ErrorResponse.of(
                HttpStatus.BAD_REQUEST.value(),
                HttpStatus.BAD_REQUEST.name(),
                message,
                ImmutableList.of()
        );

        return ResponseEntity
                .status(HttpStatus.BAD_REQUEST)
                .contentType(MediaType.APPLICATION_JSON)
                .body(errorResponse);
    }

    /**
     * Both branches answer 403. Measurement restrictions use a dedicated key filled only with the
     * id text meant for the message. Any other entity class uses the generic key with the class,
     * the numeric id and that id text, in that order.
     */
    @ExceptionHandler(EntityAccessRestrictionException.class)
    protected ResponseEntity<Object> handleAccess(final EntityAccessRestrictionException ex, final WebRequest request) {
        log.error("SecurityException: {}, Details: {}", ex.getMessage(), ex.toString());

        final EEntityClass clazz = ex.getClazz();
        final Long entityId = ex.getEntityId();
        final String entityIdForMessage = ex.getEntityIdForMessage();

        final String translatedMessage;
        if (clazz == EEntityClass.MEASUREMENT) {
            translatedMessage = messageService.get(EMessageKey.SECURITY__MEASUREMENT_ACCESS_RESTRICTION, entityIdForMessage);
        } else {
            translatedMessage = messageService.get(EMessageKey.SECURITY__GENERIC_ENTITY_ACCESS_RESTRICTION, clazz, entityId, entityIdForMessage);
        }

        final ErrorResponse errorResponse = ErrorResponse.of(
                HttpStatus.FORBIDDEN.value(),
                HttpStatus.FORBIDDEN.name(),
                translatedMessage,
                ImmutableList.of()
        );

        return ResponseEntity
                .status(HttpStatus.FORBIDDEN)
                .contentType(MediaType.APPLICATION_JSON)
                .body(errorResponse);
    }

    /**
     * Translates the Message carried by the exception and answers 403 with it and no details.
     */
    @ExceptionHandler(MissingPrivilegeException.class)
    protected ResponseEntity<Object> handleAccess(final MissingPrivilegeException ex, final WebRequest request) {
        log.error("SecurityException: {}, Details: {}", ex.getMessage(), ex.toString());

        final String translatedMessage = messageService.get(ex.getInternalMessage());

        final ErrorResponse errorResponse = ErrorResponse.of(
                HttpStatus.FORBIDDEN.value(),
                HttpStatus.FORBIDDEN.name(),
                translatedMessage,
                ImmutableList.of()
        );

        return ResponseEntity
                .status(HttpStatus.FORBIDDEN)
                .contentType(MediaType.APPLICATION_JSON)
                .body(errorResponse);
    }


    @Override
    protected ResponseEntity<Object> handleMethodArgumentNotValid(@NonNull final MethodArgumentNotValidException ex, @Nullable final HttpHeaders headers, @Nullable final HttpStatusCode status, @Nullable final WebRequest request) {
        log.error("MethodArgumentNotValidException: {}", ex.getMessage());

        // Filled as a side effect inside the map step below and built only after the stream has
        // been collected.
        final ImmutableList.Builder<ErrorResponse.Detail> details = ImmutableList.builder();

        final String errorMessage;
        errorMessage = ex.getBindingResult()
                .getFieldErrors()
                .stream()
                .map(item -> {

                    // The field stays as the bound property path in the detail, while its
                    // translation is what fills the message.
                    final String field = item.getField();
                    final String defaultMessage = item.getDefaultMessage();
                    final String rejectedValue = rejectedValue(item.getRejectedValue());

                    // getCode returns the least specific code, which for Bean Validation errors is
                    // the constraint's simple name, e.g. "Size" for @Size, so it can be looked up
                    // in MESSAGE_CODES.
                    final String code = item.getCode();
                    // A constraint missing from the map yields UNKNOWN, so the detail still
                    // carries a key name and a translated text.
                    final EMessageKey messageKey = MESSAGE_CODES.getOrDefault(code, EMessageKey.UNKNOWN);

                    // The localized field name is the single argument of the message, so e.g. a
                    // SIZE message is filled with the translated label rather than the path.
                    final String translatedField = translatedField(field);
                    final String translatedMessage = translatedMessage(Message.of(messageKey, ImmutableList.of(translatedField)));

                    final List<String> allowedArguments = allowedArguments(item);

                    details.add(
                            ErrorResponse.Detail.of(
                                    field,
                                    translatedMessage,
                                    defaultMessage,
                                    rejectedValue,
                                    messageKey.name(),
                                    allowedArguments
                            )
                    );

                    // Every element is mapped before the first message is taken, so details holds
                    // one entry per field error.
                    return errorMessage(field, defaultMessage, rejectedValue);
                })
                .toList()
                .stream()
                .findFirst()
                .orElse(ex.getMessage());

        // badRequest fixes the status at 400, matching the code written into the body.
        return ResponseEntity.badRequest()
                .contentType(MediaType.APPLICATION_JSON)
                .body(
                        ErrorResponse.of(
                                HttpStatus.BAD_REQUEST.value(),
                                HttpStatus.BAD_REQUEST.name(),
                                errorMessage,
                                details.build()
                        )
                );
    }

    /**
     * Lists constraint parameters a client can show, e.g. the limits of a size rule. The first
     * argument is skipped because Spring's Bean Validation adapter puts a resolvable for the field
     * name itself there. Codes of any remaining MessageSourceResolvable arguments win; only when
     * there are none are plain java.lang values turned into strings. Both lists are sorted as
     * strings, so remaining arguments 10 and 2 give ["10", "2"].
     */
    @Nonnull
    private static List<String> allowedArguments(@NonNull final FieldError fieldError) {
        final Object[] arguments = fieldError.getArguments();

        if (null != arguments) {
            final List<String> argumentsFromMessageSource =
                    ImmutableList.copyOf(
                            Arrays.stream(arguments)
                                    .skip(1)
                                    .filter(Objects::nonNull)
                                    .filter(item -> item instanceof MessageSourceResolvable)
                                    .flatMap(item -> {
                                        // Each resolvable may carry several codes; all of them are
                                        // flattened into one list, and a null code array
                                        // contributes nothing.
                                        final MessageSourceResolvable messageSourceResolvable = (MessageSourceResolvable) item;
                                        final String[] codes = messageSourceResolvable.getCodes();
                                        if (null != codes) {
                                            return Arrays.stream(codes);
                                        } else {
                                            return Stream.empty();
                                        }
                                    })
                                    .sorted()
                                    .iterator()
                    );

            if (!argumentsFromMessageSource.isEmpty()) {
                return argumentsFromMessageSource;
            } else {
                // The package check keeps values of java.lang and its subpackages, such as
                // Integer, Long, Boolean or String, and drops others such as BigDecimal or enum
                // constants declared in application packages.
                return ImmutableList.copyOf(
                        Arrays.stream(arguments)
                                .skip(1)
                                .filter(Objects::nonNull)
                                .filter(item -> item.getClass().getPackage().getName().startsWith("java.lang"))
                                .map(Object::toString)
                                .sorted()
                                .iterator()
                );
            }
        } else {
            // A FieldError without arguments has nothing to report, so the detail gets an empty
            // list.
            return ImmutableList.of();
        }
    }

    /**
     * Answers 400 for domain-level validation failures that already carry their own details.
     * Unlike handleMethodArgumentNotValid, each detail's Message is translated directly, its
     * allowed arguments are taken as given, and the top-level text is built from the first
     * detail's translated message rather than the original text. Without details it falls back to
     * the exception message.
     */
    @ExceptionHandler({DuplicationException.class, RequestValidationException.class})
    public ResponseEntity<?> handleRequestValidationException(final RequestValidationException requestValidationException, final WebRequest request) {
        log.error("RequestValidationException: {}", requestValidationException.getMessage(), requestValidationException);
        final ImmutableList.Builder<ErrorResponse.Detail> details = ImmutableList.builder();

        // As in handleMethodArgumentNotValid, every detail is added and the top-level message
        // comes from the first one.
        final String errorMessage = requestValidationException.getDetails()
                .stream()
                .map(item -> {
                    final String fieldName = item.getFieldName().path();

                    final String originalMessage = item.getMessageText();
                    final String rejectedValue = rejectedValue(item.getRejectedValue());

                    // The Message decides both the translated text and the key name reported in
                    // the detail.
                    final Message message = item.getMessage();
                    final EMessageKey messageKey = message.getMessageKey();

                    final String translatedMessage = translatedMessage(message);
                    // Allowed arguments come ready-made from the detail, unlike the FieldError
                    // path, which derives them from constraint arguments.
                    final List<String> allowedArguments = item.getAllowedArguments();

                    details.add(
                            ErrorResponse.Detail.of(
                                    fieldName,
                                    translatedMessage,
                                    originalMessage,
                                    rejectedValue,
                                    messageKey.name(),
                                    allowedArguments
                            )
                    );

                    return errorMessage(
                            fieldName,
                            translatedMessage,
                            rejectedValue
                    );
                })
                .toList()
                .stream()
                .findFirst()
                .orElse(
                        requestValidationException
                                .getMessage()
                );

        // The resolved top-level text is logged separately from the stack trace logged above.
        log.error("RequestValidationException: {}", errorMessage);

        return ResponseEntity.badRequest()
                .contentType(MediaType.APPLICATION_JSON)
                .body(
                        ErrorResponse.of(
                                HttpStatus.BAD_REQUEST.value(),
                                HttpStatus.BAD_REQUEST.name(),
                                errorMessage,
                                details.build()
                        )
                );
    }

    /**
     * Jakarta ValidationException answers 500 with the exception message and an empty detail list.
     */
    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<?> handlingModelError(final RuntimeException rte, final WebRequest request) {
        log.error("ValidationException: {}", rte.getMessage(), rte);

        final ImmutableList.Builder<ErrorResponse.Detail> details = ImmutableList.builder();
        final String errorMessage = rte.getMessage();

        return ResponseEntity
                .internalServerError()
                .contentType(MediaType.APPLICATION_JSON)
                .body(
                        ErrorResponse.of(
                                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                                HttpStatus.INTERNAL_SERVER_ERROR.name(),
                                errorMessage,
                                details.build()
                        )
                );
    }

    /**
     * The javax ValidationException is a distinct type from the jakarta one, so it needs its own
     * handler; it answers 400 rather than 500.
     */
    @ExceptionHandler(javax.validation.ValidationException.class)
    public ResponseEntity<?> handlingVE(final javax.validation.ValidationException rte, final WebRequest request) {
        log.error("ValidationException: {}", rte.getMessage(), rte);

        final ImmutableList.Builder<ErrorResponse.Detail> details = ImmutableList.builder();
        final String errorMessage = rte.getMessage();

        return ResponseEntity
                .badRequest()
                .contentType(MediaType.APPLICATION_JSON)
                .body(
                        ErrorResponse.of(
                                HttpStatus.BAD_REQUEST.value(),
                                HttpStatus.BAD_REQUEST.name(),
                                errorMessage,
                                details.build()
                        )
                );
    }

    /**
     * Catch-all for RuntimeException. More specific handlers in this class take precedence. Status
     * and body both report 500.
     */
    @ExceptionHandler(RuntimeException.class)
    public ResponseEntity<?> handlingRTE(final RuntimeException rte, final WebRequest request) {
        log.error("RuntimeException: {}", rte.getMessage(), rte);

        final ImmutableList.Builder<ErrorResponse.Detail> details = ImmutableList.builder();
        final String errorMessage = rte.getMessage();

        return ResponseEntity
                .internalServerError()
                .contentType(MediaType.APPLICATION_JSON)
                .body(
                        ErrorResponse.of(
                                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                                HttpStatus.INTERNAL_SERVER_ERROR.name(),
                                errorMessage,
                                details.build()
                        )
                );
    }

    /**
     * Answers 404 with one detail. The top-level text translates the generic not-found key filled
     * with class, field path and value. For clazz "Role", field "id" and value "42", the message
     * is Message.of(ENTITY_NOT_FOUND_GENERIC, [Role, id, 42]). The detail reports the
     * ENTITY_NOT_FOUND key name, the class as its only allowed argument and the looked-up value as
     * the rejected value.
     */
    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<?> handleEntityNotFoundException(final ResourceNotFoundException exception, final WebRequest request) {

        final String clazz = exception.getClazz();
        final String fieldName = exception.getFieldName().path();
        final String value = exception.getValue();

        final String originalMessage = exception.getMessage();

        final Message message = de.minerel.erp.service.model.internal.message.Message.of(EMessageKey.ENTITY_NOT_FOUND_GENERIC, ImmutableList.of(clazz, fieldName, value));
        final String translatedMessage = translatedMessage(message);

        log.error("ResourceNotFoundException: clazz: {}, fieldName: {}, value: {}, e.getMessage: {}, message: {}", clazz, fieldName, value, exception.getMessage(), message);

        return ResponseEntity
                .status(HttpStatus.NOT_FOUND)
                .contentType(MediaType.APPLICATION_JSON)
                .body(
                        ErrorResponse.of(
                                HttpStatus.NOT_FOUND.value(),
                                HttpStatus.NOT_FOUND.name(),
                                translatedMessage,
                                ImmutableList.of(
                                        ErrorResponse.Detail.of(
                                                fieldName,
                                                translatedMessage,
                                                originalMessage,
                                                value,
                                                EMessageKey.ENTITY_NOT_FOUND.name(),
                                                ImmutableList.of(clazz)
                                        )
                                )
                        )
                );

    }

    /**
     * java.text parse failures, such as from DateFormat.parse, that escape a controller answer 400
     * with the exception message and no details.
     */
    @ExceptionHandler(ParseException.class)
    public ResponseEntity<?> handleParseException(final ParseException exception, final WebRequest request) {
        log.error("ParseException: {}", exception.getMessage());

        return ResponseEntity
                .badRequest()
                .contentType(MediaType.APPLICATION_JSON)
                .body(ErrorResponse.of(HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.name(), exception.getMessage(), ImmutableList.of()));
    }

    /**
     * Fills FIELD_AND_REJECTED_VALUE with the field, the message and the rejected value. A null
     * rejected value is passed as the literal text "null", so firstNonNull here never sees two
     * nulls.
     */
    @NonNull
    private String errorMessage(@NonNull final String field, @NonNull final String defaultMessage, @Nullable final String rejectedValue) {
        return messageService.get(EMessageKey.FIELD_AND_REJECTED_VALUE, field, defaultMessage, MoreObjects.firstNonNull(rejectedValue, "null"));
    }

    /**
     * Converts via toString and keeps null as null, so errorMessage can substitute its
     * placeholder.
     */
    @Nullable
    private static String rejectedValue(@Nullable final Object rejectedValue) {
        return (null != rejectedValue) ? rejectedValue.toString() : null;
    }

    @Nonnull
    private String translatedField(@NonNull final String field) {
        return messageService.translateField(field);
    }

    @Nonnull
    private String translatedMessage(@NonNull final Message message) {
        return messageService.get(message);
    }

    /**
     * Spring injects the MessageService used by all translating handlers.
     */
    @Autowired
    public RestResponseEntityExceptionHandler(final MessageService messageService) {
        this.messageService = messageService;
    }

}
