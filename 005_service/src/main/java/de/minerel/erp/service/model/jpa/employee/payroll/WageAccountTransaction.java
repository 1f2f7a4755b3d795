/*
 * Entity for one wage account booking: it references the current and original accounts, sender and
 * recipient users and an original stage, and stores the amount, original amount and the balance
 * before and after. All five links are optional many-to-ones, eager by JPA default, so loading one
 * booking can pull two accounts, two users and a quotation.
 */
package de.minerel.erp.service.model.jpa.employee.payroll;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One booking on a wage account, made for a wage account payroll month item; a deleted booking
 * keeps its account in wageAccountOriginal and its amount in originalAmount.
 */
@Entity(name = "WageAccountTransaction")
@Table(name = "WAGE_ACCOUNT_TRANSACTION")
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class WageAccountTransaction extends EntityBase {

    /**
     * One sequence value per insert, as allocationSize is 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "WAGE_ACCOUNT_TRANSACTION_SEQ")
    @SequenceGenerator(sequenceName = "WAGE_ACCOUNT_TRANSACTION_SEQ", allocationSize = 1, name = "WAGE_ACCOUNT_TRANSACTION_SEQ")
    private Long id;

    @ManyToOne(optional = true)
    @JoinColumn(name = "wage_account_id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private WageAccount wageAccount;

    /**
     * A separate column from wage_account_id, so the original account stays readable after
     * wageAccount is changed or cleared.
     */
    @ManyToOne(optional = true)
    @JoinColumn(name = "wage_account_original_id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private WageAccount wageAccountOriginal;

    /**
     * Sender and recipient are independent user links, separate from the account's own user.
     */
    @ManyToOne(optional = true)
    @JoinColumn(name = "sender_id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private User sender;

    @ManyToOne(optional = true)
    @JoinColumn(name = "recipient_id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private User recipient;

    @ManyToOne(optional = true)
    @JoinColumn(name = "original_stage_id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Quotation originalStage;

    /**
     * Four numeric(19,2) amounts; nothing here derives balanceNew from balanceOld and amount, so
     * callers must keep them consistent.
     */
    @Column(name = "amount", precision = 19, scale = 2)
    private BigDecimal amount;

    @Column(name = "original_amount", precision = 19, scale = 2)
    private BigDecimal originalAmount;

    @Column(name = "balance_old", precision = 19, scale = 2)
    private BigDecimal balanceOld;

    @Column(name = "balance_new", precision = 19, scale = 2)
    private BigDecimal balanceNew;
}
