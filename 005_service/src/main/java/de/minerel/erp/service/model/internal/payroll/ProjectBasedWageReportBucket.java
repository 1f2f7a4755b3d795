/*
 * Holds one person's figures for a project-based wage report: identity, wage account balance and
 * limit, wage amounts keyed by stage and by project, incentive wage items, and a flag marking
 * snapshot data. Instances come only from the static factory of, which passes every argument
 * unchanged to the private constructor. Lombok adds null checks to both, so any null argument
 * other than the primitive flag fails with a NullPointerException before an object exists. The
 * class-level @Getter gives read access to every field, and nothing can set them afterwards.
 */
package de.minerel.erp.service.model.internal.payroll;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class ProjectBasedWageReportBucket {

    /**
     * Package-private and primitive, so it has no null check; Lombok still generates
     * isSnapShotData() for it.
     */
    final boolean snapShotData;

    @NonNull
    private final Integer personalNumber;

    @NonNull
    private final String firstName;

    @NonNull
    private final String lastName;

    @NonNull
    private final BigDecimal wageAccountBalance;

    @NonNull
    private final BigDecimal wageAccountLimit;

    /**
     * Not final, but no setter exists, so the constructor is the only place it is assigned. The
     * caller's map reference is stored as given, so later changes to that map show through the
     * getter.
     */
    @NonNull
    private Map<String, BigDecimal> wageInStages;

    @NonNull
    private Map<String, BigDecimal> wageInProjects;

    @NonNull
    private Iterable<ProjectBasedWageIncentiveWageItem> incentiveWages;

    private ProjectBasedWageReportBucket(final boolean snapShotData,
                                         @NonNull final Integer personalNumber,
                                         @NonNull final String firstName,
                                         @NonNull final String lastName,
                                         @NonNull final BigDecimal wageAccountBalance,
                                         @NonNull final BigDecimal wageAccountLimit,
                                         @NonNull final Map<String, BigDecimal> wageInStages,
                                         @NonNull final Map<String, BigDecimal> wageInProjects,
                                         @NonNull final Iterable<ProjectBasedWageIncentiveWageItem> incentiveWages) {
        this.snapShotData = snapShotData;
        this.personalNumber = personalNumber;
        this.firstName = firstName;
        this.lastName = lastName;
        this.wageAccountBalance = wageAccountBalance;
        this.wageAccountLimit = wageAccountLimit;
        this.wageInStages = wageInStages;
        this.wageInProjects = wageInProjects;
        this.incentiveWages = incentiveWages;
    }

    /**
     * Null checks run here and again in the constructor; for example, of(false, null, ...) throws
     * a NullPointerException naming personalNumber.
     */
    public static ProjectBasedWageReportBucket of(final boolean snapShotData,
                                                  @NonNull final Integer personalNumber,
                                                  @NonNull final String firstName,
                                                  @NonNull final String lastName,
                                                  @NonNull final BigDecimal wageAccountBalance,
                                                  @NonNull final BigDecimal wageAccountLimit,
                                                  @NonNull final Map<String, BigDecimal> wageInStages,
                                                  @NonNull final Map<String, BigDecimal> wageInProjects,
                                                  @NonNull final Iterable<ProjectBasedWageIncentiveWageItem> incentiveWages) {
        return new ProjectBasedWageReportBucket(snapShotData,
                                                personalNumber,
                                                firstName,
                                                lastName,
                                                wageAccountBalance,
                                                wageAccountLimit,
                                                wageInStages,
                                                wageInProjects,
                                                incentiveWages);
    }
}
