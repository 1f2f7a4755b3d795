/*
 * Holds the header values of an x84 document as XStream reads and writes them, with each field
 * bound by its alias to a child element of GAEBInfo and exposed through plain getters and setters.
 * Date is the only field that names a converter and is marked nullable; the other five carry no
 * null annotation. equals, hashCode and toString all read the six fields through the getters in
 * the same order. A field added here must be added to both equals and hashCode, so that equal
 * objects keep hashing alike.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import de.minerel.erp.service.helper.xstream.NullableLocalDateConverter;

import java.time.LocalDate;
import java.time.LocalTime;

import javax.annotation.Nullable;

// VersDate	Datum des letzten Updates der Datei.
// Date !	Datum (TT.MM.JJJJ ).
// Time !	Zeit (HH:MM:SS)
// ProgSystem !		Kurzbezeichnung Software.
// ProgName !		Ausführlicher Programmname und Version.

@XStreamAlias("GAEBInfo")
public class GAEBInfo
{
	/**
	 * Stored as the element's raw text, so any content is carried through unchanged.
	 */
	@XStreamAlias("Version")
	private String version;

	/**
	 * Unlike date, VersDate is kept as a String, so its text is not parsed as a date.
	 */
	@XStreamAlias("VersDate")
	private String versionDate;

	@XStreamAlias("Date")
	@XStreamConverter(NullableLocalDateConverter.class)
	@Nullable
	private LocalDate date;

	/**
	 * No converter is named for Time, so its XML form depends on how the XStream instance in use
	 * handles LocalTime.
	 */
	@XStreamAlias("Time")
	private LocalTime time;

	/**
	 * ProgSystem and ProgName are plain text elements with no null marking and no checks.
	 */
	@XStreamAlias("ProgSystem")
	private String progSystem;

	@XStreamAlias("ProgName")
	private String progName;

	// =================================================================================================================

	@Nullable
	public LocalDate getDate()
	{
		// Returns the stored reference, which may be null as the annotation declares.
		return this.date;
	}

	// =================================================================================================================

	public String getProgName()
	{
		return this.progName;
	}

	// =================================================================================================================

	public String getProgSystem()
	{
		return this.progSystem;
	}

	// =================================================================================================================

	public LocalTime getTime()
	{
		return this.time;
	}

	// =================================================================================================================

	public String getVersion()
	{
		return this.version;
	}

	// =================================================================================================================

	public String getVersionDate()
	{
		return this.versionDate;
	}

	// =================================================================================================================

	public void setDate(@Nullable final LocalDate date)
	{
		// Accepts null, matching the field's @Nullable contract.
		this.date = date;
	}

	// =================================================================================================================

	public void setProgName(final String progName)
	{
		this.progName = progName;
	}

	// =================================================================================================================

	public void setProgSystem(final String progSystem)
	{
		this.progSystem = progSystem;
	}

	// =================================================================================================================

	public void setTime(final LocalTime time)
	{
		this.time = time;
	}

	// =================================================================================================================

	public void setVersion(final String version)
	{
		this.version = version;
	}

	// =================================================================================================================

	public void setVersionDate(final String versionDate)
	{
		this.versionDate = versionDate;
	}

	// =================================================================================================================

	@Override
	public boolean equals(final Object o)
	{
		// Compares the six fields in declaration order. Two nulls count as equal, and null against
		// a value counts as unequal. canEqual is asked of the other object, so a subclass that
		// overrides it can refuse equality in both directions and keep equals symmetric.
		if (o == this) return true;
		if (!(o instanceof GAEBInfo)) return false;
		final GAEBInfo other = (GAEBInfo) o;
		if (!other.canEqual(this)) return false;
		final Object this$version = this.getVersion();
		final Object other$version = other.getVersion();
		if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
		final Object this$versionDate = this.getVersionDate();
		final Object other$versionDate = other.getVersionDate();
		if (this$versionDate == null ? other$versionDate != null : !this$versionDate.equals(other$versionDate)) return false;
		final Object this$date = this.getDate();
		final Object other$date = other.getDate();
		if (this$date == null ? other$date != null : !this$date.equals(other$date)) return false;
		final Object this$time = this.getTime();
		final Object other$time = other.getTime();
		if (this$time == null ? other$time != null : !this$time.equals(other$time)) return false;
		final Object this$progSystem = this.getProgSystem();
		final Object other$progSystem = other.getProgSystem();
		if (this$progSystem == null ? other$progSystem != null : !this$progSystem.equals(other$progSystem)) return false;
		final Object this$progName = this.getProgName();
		final Object other$progName = other.getProgName();
		return this$progName == null ? other$progName == null : this$progName.equals(other$progName);
	}

	// =================================================================================================================

	protected boolean canEqual(final Object other)
	{
		// Accepts any GAEBInfo, so a subclass that adds fields needs its own override to avoid
		// comparing equal to a plain GAEBInfo.
		return other instanceof GAEBInfo;
	}

	// =================================================================================================================

	@Override
	public int hashCode()
	{
		// Each field multiplies the running value by 59 and adds its hash, or 43 for null. With
		// all fields null, the first five steps give 102, 6061, 357642, 21100921 and 1244954382,
		// and the sixth step wraps past Integer.MAX_VALUE, which int arithmetic allows silently.
		final int PRIME = 59;
		int result = 1;
		final Object $version = this.getVersion();
		result = (result * PRIME) + ($version == null ? 43 : $version.hashCode());
		final Object $versionDate = this.getVersionDate();
		result = (result * PRIME) + ($versionDate == null ? 43 : $versionDate.hashCode());
		final Object $date = this.getDate();
		result = (result * PRIME) + ($date == null ? 43 : $date.hashCode());
		final Object $time = this.getTime();
		result = (result * PRIME) + ($time == null ? 43 : $time.hashCode());
		final Object $progSystem = this.getProgSystem();
		result = (result * PRIME) + ($progSystem == null ? 43 : $progSystem.hashCode());
		final Object $progName = this.getProgName();
		result = (result * PRIME) + ($progName == null ? 43 : $progName.hashCode());
		return result;
	}

	// =================================================================================================================

	@Override
	public String toString()
	{
		// Null fields print as the text null, and date and time print in their own toString forms.
		return "GAEBInfo(version=" + this.getVersion() + ", versionDate=" + this.getVersionDate() + ", date=" + this.getDate()
				+ ", time=" + this.getTime() + ", progSystem=" + this.getProgSystem() + ", progName=" + this.getProgName() + ")";
	}
}
