package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.math.BigDecimal;

import lombok.Data;

/**
 * A total value of a BoQ body.
 */
@Data
@XStreamAlias("Total")
public class Total {

    /**
     * The field alias repeats the class alias, so the value is read from a Total element nested
     * inside Total.
     */
    @XStreamAlias("Total")
    private BigDecimal total;
}
