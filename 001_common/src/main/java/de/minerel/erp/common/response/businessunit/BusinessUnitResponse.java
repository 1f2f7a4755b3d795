/*
 * Business unit response with no fields of its own, so equality goes through the superclass and
 * the builder has nothing to set.
 */
package de.minerel.erp.common.response.businessunit;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@Builder
public class BusinessUnitResponse extends BusinessUnitCommon {

    public static BusinessUnitResponseBuilder builder()
    {
        return new BusinessUnitResponseBuilder(); // NOSONAR {java:S6207} lombok
    }

    private BusinessUnitResponse()
    {
        super();
    }

    /**
     * Every inherited field is left unset.
     */
    public static BusinessUnitResponse of()
    {
        return BusinessUnitResponse.builder().build();
    }

}
