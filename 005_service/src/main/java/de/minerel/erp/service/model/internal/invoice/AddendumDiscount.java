/*
 * Holds the discount values of one addendum, identified by quotation number, stage number and
 * addendum number, together with an id and a version. Values are set only through the
 * all-arguments constructor and read through getters, since the class has no setters.
 */
package de.minerel.erp.service.model.internal.invoice;

import java.math.BigDecimal;

public class AddendumDiscount {
    private Long id;
    private String quotationNumber;
    private String stageNumber;
    private Long addendumNumber;
    /**
     * Both discounts are kept as given; nothing here checks them for null or does arithmetic on
     * them.
     */
    private BigDecimal generalDiscount;
    private BigDecimal otherDiscount;
    private Integer version;

    /**
     * Leaves all seven fields null, and without setters an instance built here stays that way.
     */
    public AddendumDiscount() {
    }

    public AddendumDiscount(final Long id,
                            final String quotationNumber,
                            final String stageNumber,
                            final Long addendumNumber,
                            final BigDecimal generalDiscount,
                            final BigDecimal otherDiscount,
                            final Integer version) {
        this.id = id;
        this.quotationNumber = quotationNumber;
        this.stageNumber = stageNumber;
        this.addendumNumber = addendumNumber;
        this.generalDiscount = generalDiscount;
        this.otherDiscount = otherDiscount;
        this.version = version;
    }

    public Long getId() {
        return id;
    }

    public String getQuotationNumber() {
        return quotationNumber;
    }

    public String getStageNumber() {
        return stageNumber;
    }

    public Long getAddendumNumber() {
        return addendumNumber;
    }

    public BigDecimal getGeneralDiscount() {
        return generalDiscount;
    }

    public BigDecimal getOtherDiscount() {
        return otherDiscount;
    }

    public Integer getVersion() {
        return version;
    }
}
