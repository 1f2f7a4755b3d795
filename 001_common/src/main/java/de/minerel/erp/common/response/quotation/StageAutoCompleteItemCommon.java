/*
 * Carries one autocomplete suggestion for a quotation stage as a mutable bean: a stage id, display
 * text, number, alias and type, plus an optional addendum number and version and a sort option.
 * Jakarta Validation constraints and OpenAPI schema annotations describe the fields, but nothing
 * in the class enforces them, since every setter stores its argument unchanged. equals, hashCode
 * and toString all read the same eight fields through the getters, so two items with equal field
 * values compare equal and hash alike, and canEqual keeps that comparison symmetric when
 * subclasses exist.
 */
package de.minerel.erp.common.response.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@Schema(description = "An QStage Autocomplete Item")
public class StageAutoCompleteItemCommon {
    /**
     * Declared as a Long rather than a long so that an item without an id can hold null; equals
     * then matches it only against another null id.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id for this Entity")
    private Long stageId;
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Text of the AutoComplete Item")
    @Size(max = 250)
    @NotBlank
    private String text;
    @Size(max = 50)
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Number of the QEntity/Stage")
    private String qentityNumber;
    @Size(max = 250)
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Alias of the QEntity/Stage")
    private String alias;
    @Size(max = 250)
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Stage Type Enum")
    private String stageType;
    /**
     * Left null when there is no addendum, as with version below; hashCode maps each null to 43.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Addendum-Number if present, can be null")
    private Long addendumNumber;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Version-Number if present, can be null")
    private Integer version;
    /**
     * A plain String, so the allowable values listed here are documentation only and any text can
     * be set.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "QStage Position Sorting",
            allowableValues = "[NONE (AUTOMATIC), MANUAL, AUTOMATIC]")
    private String stagePositionSortOption;

    public Long getStageId() {
        return this.stageId;
    }

    public String getText() {
        return this.text;
    }

    public String getQentityNumber() {
        return this.qentityNumber;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getStageType() {
        return this.stageType;
    }

    public Long getAddendumNumber() {
        return this.addendumNumber;
    }

    public Integer getVersion() {
        return this.version;
    }

    public String getStagePositionSortOption() {
        return this.stagePositionSortOption;
    }

    public void setStageId(final Long stageId) {
        this.stageId = stageId;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public void setQentityNumber(final String qentityNumber) {
        this.qentityNumber = qentityNumber;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public void setStageType(final String stageType) {
        this.stageType = stageType;
    }

    public void setAddendumNumber(final Long addendumNumber) {
        this.addendumNumber = addendumNumber;
    }

    public void setVersion(final Integer version) {
        this.version = version;
    }

    public void setStagePositionSortOption(final String stagePositionSortOption) {
        this.stagePositionSortOption = stagePositionSortOption;
    }

    /**
     * Compares the numeric fields first and then the strings, returning false at the first
     * mismatch; each field pair is equal when both are null or when equals holds.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this)
            return true;
        if (!(o instanceof StageAutoCompleteItemCommon))
            return false;
        final StageAutoCompleteItemCommon other = (StageAutoCompleteItemCommon) o;
        // Asking the other object's canEqual lets a subclass that narrows canEqual refuse a base
        // instance, so a.equals(b) and b.equals(a) give the same answer.
        if (!other.canEqual(this))
            return false;
        final Object this$stageId = this.getStageId();
        final Object other$stageId = other.getStageId();
        if (this$stageId == null ? other$stageId != null : !this$stageId.equals(other$stageId))
            return false;
        final Object this$addendumNumber = this.getAddendumNumber();
        final Object other$addendumNumber = other.getAddendumNumber();
        if (this$addendumNumber == null ? other$addendumNumber != null : !this$addendumNumber.equals(
                other$addendumNumber)) return false;
        final Object this$version = this.getVersion();
        final Object other$version = other.getVersion();
        if (this$version == null ? other$version != null : !this$version.equals(other$version))
            return false;
        final Object this$text = this.getText();
        final Object other$text = other.getText();
        if (this$text == null ? other$text != null : !this$text.equals(other$text))
            return false;
        final Object this$qentityNumber = this.getQentityNumber();
        final Object other$qentityNumber = other.getQentityNumber();
        if (this$qentityNumber == null ? other$qentityNumber != null : !this$qentityNumber.equals(
                other$qentityNumber)) return false;
        final Object this$alias = this.getAlias();
        final Object other$alias = other.getAlias();
        if (this$alias == null ? other$alias != null : !this$alias.equals(other$alias))
            return false;
        final Object this$stageType = this.getStageType();
        final Object other$stageType = other.getStageType();
        if (this$stageType == null ? other$stageType != null : !this$stageType.equals(other$stageType))
            return false;
        final Object this$stagePositionSortOption = this.getStagePositionSortOption();
        final Object other$stagePositionSortOption = other.getStagePositionSortOption();
        if (this$stagePositionSortOption == null ? other$stagePositionSortOption != null : !this$stagePositionSortOption
                .equals(other$stagePositionSortOption)) return false;
        return true;
    }

    /**
     * Overriding subclasses should return true only for their own type, so that equality stays
     * symmetric across the hierarchy.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof StageAutoCompleteItemCommon;
    }

    /**
     * Uses the same fields in the same order as equals, so equal items always get equal hashes.
     * For example, with stageId and addendumNumber both null, result goes 1*59+43=102, then
     * 102*59+43=6061; int overflow in later steps just wraps.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $stageId = this.getStageId();
        result = result * PRIME + ($stageId == null ? 43 : $stageId.hashCode());
        final Object $addendumNumber = this.getAddendumNumber();
        result = result * PRIME + ($addendumNumber == null ? 43 : $addendumNumber.hashCode());
        final Object $version = this.getVersion();
        result = result * PRIME + ($version == null ? 43 : $version.hashCode());
        final Object $text = this.getText();
        result = result * PRIME + ($text == null ? 43 : $text.hashCode());
        final Object $qentityNumber = this.getQentityNumber();
        result = result * PRIME + ($qentityNumber == null ? 43 : $qentityNumber.hashCode());
        final Object $alias = this.getAlias();
        result = result * PRIME + ($alias == null ? 43 : $alias.hashCode());
        final Object $stageType = this.getStageType();
        result = result * PRIME + ($stageType == null ? 43 : $stageType.hashCode());
        final Object $stagePositionSortOption = this.getStagePositionSortOption();
        result = result * PRIME + ($stagePositionSortOption == null ? 43 : $stagePositionSortOption.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // super.toString() adds the class name and the hex form of this class's hashCode, so equal
        // items print identical strings.
        return "StageAutoCompleteItemCommon(super=" + super.toString() + ", stageId=" + this.getStageId() + ", text=" + this
                .getText() + ", qentityNumber=" + this.getQentityNumber() + ", alias=" + this.getAlias() + ", stageType=" + this
                .getStageType() + ", addendumNumber=" + this.getAddendumNumber() + ", version=" + this
                .getVersion() + ", stagePositionSortOption=" + this.getStagePositionSortOption() + ")";
    }
}
