/*
 * Provides endpoints for exercising the service's error handling. The root GET assembles a
 * range-violation detail for one position field and throws it instead of returning a value. Each
 * POST endpoint binds a small JSON request, lets bean validation check it and echoes its value
 * back when it passes. No state is shared between the handlers.
 */
package de.minerel.erp.service.resource;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import de.minerel.erp.common.request.error.DecimalNumericRequest;
import de.minerel.erp.common.request.error.NotBlankRequest;
import de.minerel.erp.common.request.error.NotEmptyRequest;
import de.minerel.erp.common.request.error.NumericRequest;
import de.minerel.erp.common.request.error.SizeRequest;
import de.minerel.erp.common.response.error.ErrorResponse;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.exception.request.ValueRangeException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldName;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.math.BigDecimal;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(description = "Error Resource",
     name = "ErrorResource")
@OpenAPIDefinition(tags = @Tag(name = "ErrorResource",
                               description = "All Operations around Errors"))
@RestController
@RequestMapping("/api/v1/erp/errors")
public class ErrorResource {

  private static final Logger log = LogManager.getLogger(ErrorResource.class);

  @Operation(summary = "Default")
  @GetMapping("/")
  public ErrorResponse exampleExceptionHandler() {
    // always throws an example range violation to expose the error response structure
    final BigDecimal        value        = BigDecimal.valueOf(100.01);
    // 100.01 lies above the closed range's upper bound of 99.5, so the example always describes a
    // value outside the range.
    final Range<BigDecimal> valueInRange = Range.closed(BigDecimal.valueOf(1.5),
                                                        BigDecimal.valueOf(99.5));
    // Field name for the child at position index 10; its path() string is used in both the
    // explanation text and the message arguments.
    final FieldName         fieldName    = FieldNamesFactory.measurementPositionChild(10, EField.POSITION_FACTOR_1);
    final String            frontendPath = fieldName.path();
    // With Guava's range formatting, the text after the field path reads "has value: 100.01 and is
    // supposed to be in range: [1.5..99.5], Explain: Position Index: 10". toPlainString keeps the
    // value free of exponent notation.
    final String            explain      = String.format(
        "Field: %s has value: %s and is supposed to be in range: %s, Explain: Position Index: %s",
        frontendPath,
        value.toPlainString(),
        valueInRange,
        10);
    // The same four values, in the same order as in the explanation text, become the arguments of
    // the RANGE message key.
    final Message message = Message.of(EMessageKey.RANGE,
        ImmutableList.of(frontendPath,
                         value,
                         valueInRange,
                         10));
    // The final list carries the range bounds as plain strings, "1.5" and "99.5", next to the
    // field name, explanation and message.
    final List<RequestValidationException.Detail> details = ImmutableList.of(RequestValidationException.Detail.of(fieldName,
                                                                                                                  100,
                                                                                                                  explain,
                                                                                                                  message,
                                                                                                                  ImmutableList.of(valueInRange.lowerEndpoint().toPlainString(),
                                                                                                                                   valueInRange.upperEndpoint().toPlainString())));
    // Control never reaches a return, so the declared ErrorResponse is never built by this method;
    // anything the client receives comes from the handling of this exception.
    throw new ValueRangeException("Positions contain Validation Errors",
                                  details);
  }

  /**
   * Echoes the value back only when NotEmptyRequest passes validation. A failing body is rejected
   * by Spring before the method runs, which makes the endpoint a probe for that rejection.
   */
  @Operation(summary = "Invalid Param Test Endpoint")
  @PostMapping(value = "/_notempty/",
               consumes = MediaType.APPLICATION_JSON_VALUE,
               produces = MediaType.APPLICATION_JSON_VALUE)
  public String notEmpty(@Valid @RequestBody final NotEmptyRequest request)
  {
    return request.getValue();
  }

  /**
   * The same echo pattern, guarded by the constraints on NotBlankRequest.
   */
  @Operation(summary = "Invalid Param Test Endpoint")
  @PostMapping(value = "/_notblank/",
               consumes = MediaType.APPLICATION_JSON_VALUE,
               produces = MediaType.APPLICATION_JSON_VALUE)
  public String notBlank(@Valid @RequestBody final NotBlankRequest request)
  {
    return request.getValue();
  }

  /**
   * The same echo pattern, guarded by the size constraint on SizeRequest.
   */
  @Operation(summary = "Invalid Param Test Endpoint")
  @PostMapping(value = "/_maxsize/",
               consumes = MediaType.APPLICATION_JSON_VALUE,
               produces = MediaType.APPLICATION_JSON_VALUE)
  public String maxSize(@Valid @RequestBody final SizeRequest request)
  {
    return request.getValue();
  }

  /**
   * Returns the validated BigDecimal as it was bound from the JSON body.
   */
  @Operation(summary = "Invalid Number Test Endpoint")
  @PostMapping(value = "/_numeric/",
               consumes = MediaType.APPLICATION_JSON_VALUE,
               produces = MediaType.APPLICATION_JSON_VALUE)
  public BigDecimal numeric(@Valid @RequestBody final NumericRequest request)
  {
    return request.getValue();
  }

  /**
   * Second method named numeric: Java distinguishes it by the DecimalNumericRequest parameter and
   * Spring by the /_decimalnumeric/ path.
   */
  @Operation(summary = "Invalid Number Test Endpoint")
  @PostMapping(value = "/_decimalnumeric/",
               consumes = MediaType.APPLICATION_JSON_VALUE,
               produces = MediaType.APPLICATION_JSON_VALUE)
  public BigDecimal numeric(@Valid @RequestBody final DecimalNumericRequest request)
  {
    return request.getValue();
  }

}
