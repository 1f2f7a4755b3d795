/*
 * Holds the p elements of an OutlineAddText element as Paragraph objects in document order. Its
 * shape and equality rules match those of LblTx, but the two are separate types: the instanceof
 * check keeps an OutlineAddText from ever equaling an LblTx, even with the same paragraphs.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;

import java.util.List;

@XStreamAlias("OutlineAddText")
public class OutlineAddText
{
	/**
	 * Implicit collection: p elements are read straight from inside OutlineAddText, with no
	 * wrapper element around them.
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
		// Returns the same list instance the object holds, not a copy.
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
		// Keeps the caller's list as is, so later edits to it change this object.
		this.paragraphs = paragraphs;
	}

	// =================================================================================================================

	@Override
	public boolean equals(final Object o)
	{
		if (o == this) return true;
		if (!(o instanceof OutlineAddText)) return false;
		final OutlineAddText other = (OutlineAddText) o;
		if (!other.canEqual(this)) return false;
		final Object this$paragraphs = this.getParagraphs();
		final Object other$paragraphs = other.getParagraphs();
		// Two nulls compare equal and null never matches a list. Otherwise List.equals decides,
		// pairing paragraphs by position, so the same paragraphs in another order give false.
		return this$paragraphs == null ? other$paragraphs == null : this$paragraphs.equals(other$paragraphs);
	}

	// =================================================================================================================

	protected boolean canEqual(final Object other)
	{
		return other instanceof OutlineAddText;
	}

	// =================================================================================================================

	@Override
	public int hashCode()
	{
		final int PRIME = 59;
		int result = 1;
		final Object $paragraphs = this.getParagraphs();
		// For a null list this gives 102, from 1 * 59 + 43; otherwise 59 plus the list's hash,
		// wrapping if it overflows.
		result = (result * PRIME) + ($paragraphs == null ? 43 : $paragraphs.hashCode());
		return result;
	}

	// =================================================================================================================

	@Override
	public String toString()
	{
		// Relies on the list's toString, printing null when no list is set.
		return "OutlineAddText(paragraphs=" + this.getParagraphs() + ")";
	}

	// =================================================================================================================

}
