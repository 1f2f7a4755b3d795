/*
 * Holds the award's category, currency and label, and the construction start and end dates, read
 * from the AwardInfo element that Award names by field alias.
 */
package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import de.minerel.erp.service.helper.xstream.NullableLocalDateConverter;

import lombok.Data;

import java.time.LocalDate;

import javax.annotation.Nullable;

@Data
public class AwardInfo {

    @XStreamAlias("Cat")
    private String category;

    @XStreamAlias("Cur")
    private String currency;

    @XStreamAlias("CurLbl")
    private String currencyLabel;

    /**
     * Both dates pass through NullableLocalDateConverter and are marked nullable, so callers must
     * check for null before using them.
     */
    @Nullable
    @XStreamConverter(NullableLocalDateConverter.class)
    @XStreamAlias("CnstStart")
    private LocalDate cnstStart;

    @Nullable
    @XStreamConverter(NullableLocalDateConverter.class)
    @XStreamAlias("CnstEnd")
    private LocalDate cnstEnd;

}
