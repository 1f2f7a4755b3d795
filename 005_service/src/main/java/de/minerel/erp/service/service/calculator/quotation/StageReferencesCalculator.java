/*
 * Builds three display texts for a stage from its notify, responsible and signature user links.
 * For each kind, a null link set counts as empty, links without a user are dropped, and the users
 * are deduplicated. The users are then sorted with UserComparator and their full names joined with
 * "; ". It carries only STANDARD and passes -2 as its ordering.
 */
package de.minerel.erp.service.service.calculator.quotation;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.UserComparator;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.StageNotifyUser;
import de.minerel.erp.service.model.jpa.quotation.StageResponsibleUser;
import de.minerel.erp.service.model.jpa.quotation.StageSignatureUser;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class StageReferencesCalculator extends StageCalculator {

    // Ordering of this calculator.
    static final int ORDERING = -2;

    static final Iterable< ECalculatorProperty > PROPERTIES = ImmutableSet.of( ECalculatorProperty.STANDARD );

    public StageReferencesCalculator() {

        super( PROPERTIES, ORDERING );
    }

    @Override
    void calculateAndApply( @NonNull final Quotation stage ) {

        // Let's calculate all texts that point to user

        final Set< StageNotifyUser > stageNotifyUsers =
                MoreObjects.firstNonNull( stage.getStageNotifyUsers(), ImmutableSet.of() );

        // Collecting into an ImmutableSet removes a user linked more than once; the set's order
        // does not matter because usersTxt sorts again.
        final ImmutableSet< User > notifyUsers = stageNotifyUsers.stream()
                .map( StageNotifyUser::getUser )
                .filter( Objects::nonNull )
                .collect( ImmutableSet.toImmutableSet() );

        // An empty user set yields an empty string, not null, so each text field is always
        // overwritten.
        final String stageNotifyUsersTxt = usersTxt( notifyUsers );
        stage.setStageNotifyUsersText( stageNotifyUsersTxt );

        final Set< StageResponsibleUser > stageResponsibleUsers =
                MoreObjects.firstNonNull( stage.getStageResponsibleUsers(), ImmutableSet.of() );

        final ImmutableSet< User > responsibleUsers = stageResponsibleUsers.stream()
                .map( StageResponsibleUser::getUser )
                .filter( Objects::nonNull )
                .collect( ImmutableSet.toImmutableSet() );

        final String stageResponsibleUsersTxt = usersTxt( responsibleUsers );
        stage.setStageResponsibleUsersText( stageResponsibleUsersTxt );

        final Set< StageSignatureUser > stageSignatureUsers =
                MoreObjects.firstNonNull( stage.getStageSignatureUsers(), ImmutableSet.of() );

        final ImmutableSet< User > signatureUsers = stageSignatureUsers.stream()
                .map( StageSignatureUser::getUser )
                .filter( Objects::nonNull )
                .collect( ImmutableSet.toImmutableSet() );

        final String stageSignatureUsersTxt = usersTxt( signatureUsers );
        stage.setStageSignatureUsersText( stageSignatureUsersTxt );
    }

    @Nonnull
    private String usersTxt( @NonNull final Iterable< User > users ) {

        // Sorting happens before names are mapped, and users whose full name is null are then
        // dropped, so they leave no empty entry: full names "A", null and "B" produce "A; B".
        return Streams.stream( users )
                .sorted( UserComparator.of() )
                .map( User::getFullName )
                .filter( Objects::nonNull )
                .collect( Collectors.joining( "; " ) );
    }

}
