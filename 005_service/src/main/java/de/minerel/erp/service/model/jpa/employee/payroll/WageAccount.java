/*
 * Entity for one employee's wage account, tied one-to-one to a user through user_id, storing a
 * limit and a balance as two-decimal amounts; this class only stores them and computes nothing
 * from them.
 */
package de.minerel.erp.service.model.jpa.employee.payroll;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The wage account of an employee: a balance that wage account payroll items draw from or pay
 * into, up to a limit.
 */
@Entity(name = "WageAccount")
@Table(name = "WAGE_ACCOUNT")
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class WageAccount extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "WAGE_ACCOUNT_SEQ")
    @SequenceGenerator(sequenceName = "WAGE_ACCOUNT_SEQ", allocationSize = 1, name = "WAGE_ACCOUNT_SEQ")
    private Long id;

    /**
     * Eager by JPA default and excluded from equals, hashCode and toString, so comparing or
     * printing an account never touches the user.
     */
    @OneToOne
    @JoinColumn(name = "user_id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private User user;

    /**
     * The field limit maps to column account_limit.
     */
    @Column(name = "account_limit", precision = 19, scale = 2)
    private BigDecimal limit;

    @Column(name = "balance", precision = 19, scale = 2)
    private BigDecimal balance;
}
