/*
 * Sits at the top of the outline text nesting shown here: it collects OutlTxt elements, each of
 * which collects TextOutlTxt elements. Reading and writing work purely through the XStream
 * aliases. Equality, hashing and the string form all rest on the one list held.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("OutlineText")
public class OutlineText
{
	/**
	 * Implicit collection: OutlTxt elements sit directly inside OutlineText and are collected in
	 * document order.
	 */
	@XStreamImplicit(itemFieldName = "OutlTxt")
	private List<OutlTxt> outlTxts;

	// =================================================================================================================

	/**
	 * Returns the outlTxts.
	 * 
	 * @return Value of outlTxts.
	 */
	public List<OutlTxt> getOutlTxts()
	{
		// The list returned is the one stored, so modifying it modifies this object.
		return this.outlTxts;
	}

	// =================================================================================================================

	/**
	 * Sets a new value for outlTxts.
	 * 
	 * @param outlTxts New value of outlTxts.
	 */
	public void setOutlTxts(final List<OutlTxt> outlTxts)
	{
		this.outlTxts = outlTxts;
	}

	// =================================================================================================================

	@Override
	public boolean equals(final Object o)
	{
		if (o == this) return true;
		if (!(o instanceof OutlineText)) return false;
		final OutlineText other = (OutlineText) o;
		if (!other.canEqual(this)) return false;
		final Object this$outlTxts = this.getOutlTxts();
		final Object other$outlTxts = other.getOutlTxts();
		// Equality cascades down the nesting: it holds only if the lists match in size and order
		// and each OutlTxt pair is equal by its own list of TextOutlTxt.
		return this$outlTxts == null ? other$outlTxts == null : this$outlTxts.equals(other$outlTxts);
	}

	// =================================================================================================================

	protected boolean canEqual(final Object other)
	{
		return other instanceof OutlineText;
	}

	// =================================================================================================================

	@Override
	public int hashCode()
	{
		final int PRIME = 59;
		int result = 1;
		final Object $outlTxts = this.getOutlTxts();
		// An unset list gives 1 * 59 + 43 = 102. A set list gives 59 plus a hash that itself
		// combines the nested OutlTxt hashes.
		result = (result * PRIME) + ($outlTxts == null ? 43 : $outlTxts.hashCode());
		return result;
	}

	// =================================================================================================================

	@Override
	public String toString()
	{
		// The printed form nests, since each OutlTxt prints its own TextOutlTxt list inside this
		// one.
		return "OutlineText(outlTxts=" + this.getOutlTxts() + ")";
	}

	// =================================================================================================================

}
