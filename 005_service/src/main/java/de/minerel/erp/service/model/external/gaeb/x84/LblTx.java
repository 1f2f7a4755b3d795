/*
 * Models an LblTx element as the run of p elements it contains, each read into a Paragraph and
 * kept in document order in one list. equals, hashCode and toString depend only on that list, and
 * through it on Paragraph's own equals, hashCode and toString.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;

import java.util.List;

@XStreamAlias("LblTx")
public class LblTx
{
	/**
	 * Implicit collection: each p element sits directly inside LblTx with no wrapping list
	 * element.
	 */
	@XStreamImplicit(itemFieldName = "p")
	private List<Paragraph> paragraphs;

	// =================================================================================================================

	/**
	 * Returns the paragraphs.
	 * 
	 * @return Value of paragraphs.
	 */
	public List<Paragraph> getParagraphs()
	{
		// Returns the held list itself, so edits through it change this object and its hash.
		return this.paragraphs;
	}

	// =================================================================================================================

	/**
	 * Sets a new value for paragraphs.
	 * 
	 * @param paragraphs New value of paragraphs.
	 */
	public void setParagraphs(final List<Paragraph> paragraphs)
	{
		this.paragraphs = paragraphs;
	}

	// =================================================================================================================

	@Override
	public boolean equals(final Object o)
	{
		// A null list equals only another null list, an empty list is not equal to null, and two
		// lists with the same paragraphs in a different order are unequal.
		if (o == this) return true;
		if (!(o instanceof LblTx)) return false;
		final LblTx other = (LblTx) o;
		if (!other.canEqual(this)) return false;
		final Object this$paragraphs = this.getParagraphs();
		final Object other$paragraphs = other.getParagraphs();
		return this$paragraphs == null ? other$paragraphs == null : this$paragraphs.equals(other$paragraphs);
	}

	// =================================================================================================================

	protected boolean canEqual(final Object other)
	{
		return other instanceof LblTx;
	}

	// =================================================================================================================

	@Override
	public int hashCode()
	{
		// With a null list the result is 1 * 59 + 43 = 102; otherwise it is 59 plus the list's
		// hash, wrapping on int overflow.
		final int PRIME = 59;
		int result = 1;
		final Object $paragraphs = this.getParagraphs();
		result = (result * PRIME) + ($paragraphs == null ? 43 : $paragraphs.hashCode());
		return result;
	}

	// =================================================================================================================

	@Override
	public String toString()
	{
		// Prints the list through its toString, or null when no list is set.
		return "LblTx(paragraphs=" + this.getParagraphs() + ")";
	}

	// =================================================================================================================

}
