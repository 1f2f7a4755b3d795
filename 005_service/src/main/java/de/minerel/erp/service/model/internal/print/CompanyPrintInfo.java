/*
 * Mutable bean carrying a customer's address id, name lines, street, city, zip code and email for
 * printing; Lombok's @Data generates getters, setters, equals, hashCode and toString.
 */
package de.minerel.erp.service.model.internal.print;

import lombok.Data;

@SuppressWarnings("WeakerAccess")
@Data
public class CompanyPrintInfo {

    private Long   addressId;
    private String customerName1;
    private String customerName2;
    private String customerName3;
    private String customerStreet;
    private String customerStreetNo;
    private String customerCity;
    private String customerZipCode;
    private String customerEmail;

}
