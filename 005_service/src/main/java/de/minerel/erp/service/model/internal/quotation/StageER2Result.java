/*
 * Reports the outcome of storing ER2 content: a stored flag, the time, full path and file name
 * when available, and an error message. It is built through of() and can be adjusted through the
 * setters. Lombok adds equals, hashCode and toString over all five fields.
 */
package de.minerel.erp.service.model.internal.quotation;

import java.time.LocalDateTime;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * Equality includes storedOn, so two results that differ only in their timestamp are unequal.
 */
@EqualsAndHashCode
@ToString
public class StageER2Result
{
    /**
     * This is a primitive boolean, so unlike the nullable fields it always holds a definite true
     * or false.
     */
    private boolean     stored;
    @Nullable
    private LocalDateTime   storedOn;
    @Nullable
    private String      fullPath;
    @Nullable
    private String      fileName;
    /**
     * Lombok checks on the constructor, on of() and on the setter throw NullPointerException for
     * null. A non-null message must therefore be supplied even when stored is true. The three
     * nullable fields carry no such check.
     */
    @NonNull
    private String      errorMessage;

    private StageER2Result(
            final boolean stored,
            @Nullable final LocalDateTime storedOn,
            @Nullable final String fullPath,
            @Nullable final String fileName,
            @NonNull final String errorMessage
    )
    {
        this.stored = stored;
        this.storedOn = storedOn;
        this.fullPath = fullPath;
        this.fileName = fileName;
        this.errorMessage = errorMessage;
    }

    public static StageER2Result of(
            final boolean stored,
            @Nullable final LocalDateTime storedOn,
            @Nullable final String fullPath,
            @Nullable final String fileName,
            @NonNull final String errorMessage )
    {
        return new StageER2Result( stored, storedOn, fullPath, fileName, errorMessage );
    }

    public boolean isStored()
    {
        return this.stored;
    }

    @Nullable
    public LocalDateTime getStoredOn()
    {
        return this.storedOn;
    }

    @Nullable
    public String getFullPath()
    {
        return this.fullPath;
    }

    @Nullable
    public String getFileName()
    {
        return this.fileName;
    }

    @NonNull
    public String getErrorMessage()
    {
        return this.errorMessage;
    }

    public void setStored( final boolean stored )
    {
        this.stored = stored;
    }

    public void setStoredOn( @Nullable final LocalDateTime storedOn )
    {
        this.storedOn = storedOn;
    }

    public void setFullPath( @Nullable final String fullPath )
    {
        this.fullPath = fullPath;
    }

    public void setFileName( @Nullable final String fileName )
    {
        this.fileName = fileName;
    }

    public void setErrorMessage( @NonNull final String errorMessage )
    {
        this.errorMessage = errorMessage;
    }
}
