/*
 * Carries the single date on which a user is to be disabled, on top of whatever UpdateRequest
 * provides.
 */
package de.minerel.erp.common.request.user;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import javax.annotation.Nullable;

@SuppressWarnings ( "FieldCanBeLocal" )
@Schema ( description = "User Disable Request" )
public class UserDisableRequest extends UpdateRequest
{

    // Nullable with no constraint, so a request without a date passes validation. What null means
    // is left to the code that handles the request.
    @Schema ( description = "Date at which the User gets disabled (DATE at UTC +/- 0)",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Nullable
    private LocalDate disableDate;

    @Nullable
    public LocalDate getDisableDate ()
    {
        return this.disableDate;
    }

    public void setDisableDate ( @Nullable final LocalDate disableDate )
    {
        this.disableDate = disableDate;
    }
}
