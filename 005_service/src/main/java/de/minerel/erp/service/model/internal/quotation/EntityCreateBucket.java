/*
 * Immutable holder of everything needed to create a quotation entity. It carries the update
 * request, an optional sub-project, customer and responsible user, and a required number, state,
 * alias and commission type. It also carries the quotations to attach. Instances come only from
 * the static factory, which forwards its arguments unchanged to the private constructor.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.ECommissionType;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;

import javax.annotation.Nullable;

import lombok.NonNull;

public class EntityCreateBucket {

    /**
     * The only field without a nullness annotation, so Lombok adds no check and whatever the
     * caller passes is stored.
     */
    private final StageUpdateRequest stageUpdateRequest;
    /**
     * May be null; nothing checks it, so readers of getSubProject must handle its absence.
     */
    @Nullable
    private final SubProject subProject;
    @NonNull
    private final String entityNumber;
    @NonNull
    private final EQEntityState eqEntityState;
    @NonNull
    private final String alias;
    /**
     * May be null, like responsibleUser below; neither is checked on creation.
     */
    @Nullable
    private final Customer customer;
    @Nullable
    private final User responsibleUser;
    @NonNull
    private final ECommissionType commissionType;
    /**
     * Not final, but nothing here reassigns it after construction. The iterable is kept by
     * reference, not copied, so later changes to the caller's collection show through
     * getQuotationsToAttach.
     */
    @NonNull
    private Iterable<Quotation> quotationsToAttach;

    private EntityCreateBucket(final StageUpdateRequest stageUpdateRequest, @Nullable final SubProject subProject, @NonNull
                               final String entityNumber,
                               @NonNull final EQEntityState eqEntityState,
                               @NonNull final String alias,
                               @Nullable final Customer customer,
                               @Nullable final User responsibleUser,
                               @NonNull final ECommissionType commissionType,
                               @NonNull final Iterable<Quotation> quotationsToAttach) {
        this.stageUpdateRequest = stageUpdateRequest;
        this.subProject = subProject;
        this.entityNumber = entityNumber;
        this.eqEntityState = eqEntityState;
        this.alias = alias;
        this.customer = customer;
        this.responsibleUser = responsibleUser;
        this.commissionType = commissionType;
        this.quotationsToAttach = quotationsToAttach;
    }

    public static EntityCreateBucket of(final StageUpdateRequest stageUpdateRequest,
                                        @Nullable final SubProject subProject,
                                        @NonNull final String entityNumber,
                                        @NonNull final EQEntityState eqEntityState,
                                        @NonNull final String alias,
                                        @Nullable final Customer customer,
                                        @Nullable final User responsibleUser,
                                        @NonNull final ECommissionType commissionType,
                                        @NonNull final Iterable<Quotation> quotationsToAttach) {
        return new EntityCreateBucket(stageUpdateRequest, subProject, entityNumber, eqEntityState, alias, customer, responsibleUser, commissionType, quotationsToAttach);
    }

    public StageUpdateRequest getStageUpdateRequest() {
        return this.stageUpdateRequest;
    }

    @Nullable
    public SubProject getSubProject() {
        return this.subProject;
    }

    @NonNull
    public String getEntityNumber() {
        return this.entityNumber;
    }

    @NonNull
    public EQEntityState getEqEntityState() {
        return this.eqEntityState;
    }

    @NonNull
    public String getAlias() {
        return this.alias;
    }

    @Nullable
    public Customer getCustomer() {
        return this.customer;
    }

    @Nullable
    public User getResponsibleUser() {
        return this.responsibleUser;
    }

    @NonNull
    public ECommissionType getCommissionType() {
        return this.commissionType;
    }

    @NonNull
    public Iterable<Quotation> getQuotationsToAttach() {
        // Hands out the stored iterable itself rather than a copy.
        return this.quotationsToAttach;
    }
}
