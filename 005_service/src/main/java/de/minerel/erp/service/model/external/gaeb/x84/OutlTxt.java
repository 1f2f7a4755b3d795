/*
 * Models an OutlTxt element as the TextOutlTxt elements directly inside it, gathered in order into
 * one list. It is itself the element type of OutlineText's list, so it forms the middle level of
 * that nesting. equals, hashCode and toString rest on this single list and the element type's own
 * methods.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("OutlTxt")
public class OutlTxt
{
	/**
	 * Implicit collection: TextOutlTxt elements appear directly under OutlTxt, without an
	 * enclosing list element.
	 */
	@XStreamImplicit(itemFieldName = "TextOutlTxt")
	private List<TextOutlTxt> textOutlTxts;

	// =================================================================================================================

	/**
	 * Returns the textOutlTxts.
	 * 
	 * @return Value of textOutlTxts.
	 */
	public List<TextOutlTxt> getTextOutlTxts()
	{
		// Hands out the stored list rather than a copy, so changes through it are seen by this
		// object.
		return this.textOutlTxts;
	}

	// =================================================================================================================

	/**
	 * Sets a new value for textOutlTxts.
	 * 
	 * @param textOutlTxts New value of textOutlTxts.
	 */
	public void setTextOutlTxts(final List<TextOutlTxt> textOutlTxts)
	{
		this.textOutlTxts = textOutlTxts;
	}

	// =================================================================================================================

	@Override
	public boolean equals(final Object o)
	{
		// Equal only to another OutlTxt whose list is also null, or whose list holds equal
		// TextOutlTxt elements in the same order; an empty list and null differ.
		if (o == this) return true;
		if (!(o instanceof OutlTxt)) return false;
		final OutlTxt other = (OutlTxt) o;
		if (!other.canEqual(this)) return false;
		final Object this$textOutlTxts = this.getTextOutlTxts();
		final Object other$textOutlTxts = other.getTextOutlTxts();
		return this$textOutlTxts == null ? other$textOutlTxts == null : this$textOutlTxts.equals(other$textOutlTxts);
	}

	// =================================================================================================================

	protected boolean canEqual(final Object other)
	{
		return other instanceof OutlTxt;
	}

	// =================================================================================================================

	@Override
	public int hashCode()
	{
		// A null list hashes to 1 * 59 + 43 = 102; a present list adds its hash to 59.
		final int PRIME = 59;
		int result = 1;
		final Object $textOutlTxts = this.getTextOutlTxts();
		result = (result * PRIME) + ($textOutlTxts == null ? 43 : $textOutlTxts.hashCode());
		return result;
	}

	// =================================================================================================================

	@Override
	public String toString()
	{
		// Shows the list's own toString, or null when the field is unset.
		return "OutlTxt(textOutlTxts=" + this.getTextOutlTxts() + ")";
	}

	// =================================================================================================================

}
