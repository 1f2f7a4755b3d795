/*
 * Stands in for the request type of the outside Q1 service's client library (de.minerel.q1.common), which can't be
 * had here. Members are the ones Q1Mapper sets; Q1Service sends it as JSON.
 */
package de.minerel.q1.common.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Q1EmployeeSyncRequest {

    private String username;
    private String passwort;
    private String grpname;
    private Long anzpos;
    private Long kzBenutzerInfoAnzeige;
    private String phone;
    private String cellular;
    private String fax;
    private String socialSecurityNumber;
    private String email;
    private String anrede;
    private String sitz;
    private String lastName;
    private String firstName;
    private Integer personalNumber;
    private Integer squadLeaderPersonalNumber;
    private Integer managerPersonalNumber;
    private String managerFirstName;
    private String managerLastName;
    private List<Q1EmployeeCostCenterModificationItem> costCenters;
}
