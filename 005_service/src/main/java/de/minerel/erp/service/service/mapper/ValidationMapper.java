/*
 * Turns an internal ValidationResult into its response form, keeping the success flag and
 * resolving each message through MessageService.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.common.response.validation.ValidationResultCommon;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.service.service.MessageService;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Log4j2
public class ValidationMapper {

    private final MessageService messageService;

    @NonNull
    public ValidationResultCommon map(
            @NonNull
            final ValidationResult validationResult
    ) {

        // Messages are resolved in the order the result returns them; the ImmutableList collector
        // throws NullPointerException if messageService.get returns null.
        final ImmutableList<String> messagesTxt =
                Streams.stream(validationResult.getMessages())
                        .map(messageService::get)
                        .collect(ImmutableList.toImmutableList());

        return ValidationResultCommon.of(validationResult.isSuccess(), messagesTxt);
    }

}
