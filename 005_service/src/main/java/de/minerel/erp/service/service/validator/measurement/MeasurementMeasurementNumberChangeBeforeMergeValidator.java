/*
 * Stops a merge from changing an existing measurement number unless the bucket allows it. The
 * stored and requested numbers are both trimmed, with null becoming empty, and compared ignoring
 * case; a blank stored number lets any request through. A mismatch throws
 * BusinessRuleValidationException with one detail naming both values.
 */
package de.minerel.erp.service.service.validator.measurement;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.SimpleFieldName;
import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.measurement.Measurement;

import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@SuppressWarnings ({"JavadocReference", "OverlyCoupledClass"})
@Service
@Order (value = -200)
public class MeasurementMeasurementNumberChangeBeforeMergeValidator extends MeasurementBeforeMergeValidator {

    private final ApplicationConfig applicationConfig;

    public MeasurementMeasurementNumberChangeBeforeMergeValidator(final ApplicationConfig applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean validate(@NonNull final MeasurementUpdateBucket measurementUpdateBucket) {

        final boolean updateMeasurementNumberAllowed =
                measurementUpdateBucket.isUpdateMeasurementNumberAllowed();

        // The requested number is taken from the bucket, not read from its request object.
        final String measurementNumber = measurementUpdateBucket.getMeasurementNumber();

        final Measurement measurement = measurementUpdateBucket.getEntity();

        final String measurementNumberInDatabase = StringUtils.trimToEmpty(measurement.getMeasurementNumber());

        // A null requested number becomes "", which differs from any non-blank stored number and
        // is therefore rejected.
        final String measurementNumberInRequest = StringUtils.trimToEmpty(measurementNumber);

        // When the bucket permits a number change, nothing is checked.
        if (!updateMeasurementNumberAllowed) {

            // Example: stored " M-1 " and requested "m-1" trim to values that match ignoring case,
            // so they pass. Stored "M-1" with requested "M-2" fails.
            if (StringUtils.isNotBlank(measurementNumberInDatabase) &&
                    !StringUtils
                            .equalsIgnoreCase(measurementNumberInDatabase,
                                              measurementNumberInRequest)) {

                final SimpleFieldName fieldName       = SimpleFieldName.of(EField.MEASUREMENT__MEASUREMENT_NUMBER);
                final String          fieldPath       = fieldName.path();
                final String          messageText     =
                        String.format("Field: %s cannot be changed, DB Value: %s, Request Value: %s", fieldPath,
                                      measurementNumberInDatabase, measurementNumberInRequest);
                final Message         message         = Message.of(EMessageKey.RULE_MEASUREMENT_NUMBER_PREVENT_UPDATE,
                                                                   ImmutableList.of(measurementNumberInDatabase,
                                                                                    measurementNumberInRequest));
                // The detail carries the trimmed request value as the rejected value, with an
                // empty argument list.
                final List<RequestValidationException.Detail> details         = ImmutableList.of(RequestValidationException.Detail
                        .of(fieldName,
                            measurementNumberInRequest,
                            messageText,
                            message,
                            ImmutableList.of()));

                throw new BusinessRuleValidationException("Business Rules Validation Error", details);

            }

        }

        // Returned when changes are allowed, when the stored number is blank, or when the numbers
        // match.
        return true;

    }

}
