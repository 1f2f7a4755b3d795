/*
 * Describes one Item element of an x84 document for XStream. ID and RNoPart are read as XML
 * attributes of Item, the quantity, unit and price figures as child elements, and any number of
 * Description elements are collected into a list. It extends WrappedItem, and equals and hashCode
 * fold in the inherited state through their super calls before adding the eleven fields declared
 * here. Getters return the stored references, so the descriptions list handed out is the one the
 * item holds. toString lists only the fields declared here.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.math.BigDecimal;
import java.util.List;

@XStreamAlias("Item")
public class Item extends WrappedItem
{

	/**
	 * Written as an attribute ID on the Item element rather than as a child element; RNoPart below
	 * is handled the same way.
	 */
	@XStreamAlias("ID")
	@XStreamAsAttribute
	private String id;

	/**
	 * The field keeps the XML spelling, and its getter and setter follow it as getRNoPart and
	 * setRNoPart.
	 */
	@XStreamAlias("RNoPart")
	@XStreamAsAttribute
	private String RNoPart;

	/**
	 * Provis is held as free text; it is not converted to a flag or number here.
	 */
	@XStreamAlias("Provis")
	private String provisional;

	/**
	 * Qty maps onto amount. As a BigDecimal it keeps the scale of the text it was read from, which
	 * matters for equals and hashCode below.
	 */
	@XStreamAlias("Qty")
	private BigDecimal amount;

	@XStreamAlias("QU")
	private String unit;

	/**
	 * UP and the three UPComp elements are stored independently of each other. Nothing here checks
	 * that the components add up to UP.
	 */
	@XStreamAlias("UP")
	private BigDecimal pricePerUnit;
	
	@XStreamAlias("UPComp1")
	private BigDecimal materialSellingPricePerUnit;
	
	@XStreamAlias("UPComp2")
	private BigDecimal companyWagePerUnit;

	@XStreamAlias("UPComp3")
	private BigDecimal externalServiceSellingPricePerUnit;

	/**
	 * IT is stored as given rather than computed from amount and pricePerUnit, so the class does
	 * not enforce that IT equals Qty times UP.
	 */
	@XStreamAlias("IT")
	private BigDecimal priceOverall;

	/**
	 * Implicit collection: Description elements sit directly inside Item with no wrapping element,
	 * and the list keeps them in document order.
	 */
	@XStreamImplicit(itemFieldName = "Description")
	private List<Description> descriptions;

	// =================================================================================================================

	@Override
	public boolean equals(final Object o)
	{
		// After the same-reference and type checks, canEqual is asked of the other object, and
		// super.equals must pass before the own fields are compared. Any difference that
		// super.equals detects therefore makes the items unequal. BigDecimal fields compare with
		// BigDecimal.equals, which counts scale: an amount of 1.0 against 1.00 makes two items
		// unequal. The descriptions compare element by element in order, so reordered descriptions
		// also differ, and a null list never equals an empty one.
		if (o == this) return true;
		if (!(o instanceof Item)) return false;
		final Item other = (Item) o;
		if (!other.canEqual(this)) return false;
		if (!super.equals(o)) return false;
		final Object this$id = this.getId();
		final Object other$id = other.getId();
		if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
		final Object this$RNoPart = this.getRNoPart();
		final Object other$RNoPart = other.getRNoPart();
		if (this$RNoPart == null ? other$RNoPart != null : !this$RNoPart.equals(other$RNoPart)) return false;
		final Object this$provisional = this.getProvisional();
		final Object other$provisional = other.getProvisional();
		if (this$provisional == null ? other$provisional != null : !this$provisional.equals(other$provisional)) return false;
		final Object this$amount = this.getAmount();
		final Object other$amount = other.getAmount();
		if (this$amount == null ? other$amount != null : !this$amount.equals(other$amount)) return false;
		final Object this$unit = this.getUnit();
		final Object other$unit = other.getUnit();
		if (this$unit == null ? other$unit != null : !this$unit.equals(other$unit)) return false;
		final Object this$pricePerUnit = this.getPricePerUnit();
		final Object other$pricePerUnit = other.getPricePerUnit();
		if (this$pricePerUnit == null ? other$pricePerUnit != null : !this$pricePerUnit.equals(other$pricePerUnit)) return false;
		final Object this$materialSellingPricePerUnit = this.getMaterialSellingPricePerUnit();
		final Object other$materialSellingPricePerUnit = other.getMaterialSellingPricePerUnit();
		if (this$materialSellingPricePerUnit == null ? other$materialSellingPricePerUnit != null
				: !this$materialSellingPricePerUnit.equals(other$materialSellingPricePerUnit)) return false;
		final Object this$companyWagePerUnit = this.getCompanyWagePerUnit();
		final Object other$companyWagePerUnit = other.getCompanyWagePerUnit();
		if (this$companyWagePerUnit == null ? other$companyWagePerUnit != null : !this$companyWagePerUnit.equals(other$companyWagePerUnit))
			return false;
		final Object this$externalServiceSellingPricePerUnit = this.getExternalServiceSellingPricePerUnit();
		final Object other$externalServiceSellingPricePerUnit = other.getExternalServiceSellingPricePerUnit();
		if (this$externalServiceSellingPricePerUnit == null ? other$externalServiceSellingPricePerUnit != null
				: !this$externalServiceSellingPricePerUnit.equals(other$externalServiceSellingPricePerUnit)) return false;
		final Object this$priceOverall = this.getPriceOverall();
		final Object other$priceOverall = other.getPriceOverall();
		if (this$priceOverall == null ? other$priceOverall != null : !this$priceOverall.equals(other$priceOverall)) return false;
		final Object this$descriptions = this.getDescriptions();
		final Object other$descriptions = other.getDescriptions();
		return this$descriptions == null ? other$descriptions == null : this$descriptions.equals(other$descriptions);
	}

	// =================================================================================================================

	protected boolean canEqual(final Object other)
	{
		// Accepts only Item instances, so a subclass of Item that adds fields should override this
		// in turn.
		return other instanceof Item;
	}

	// =================================================================================================================

	@Override
	public int hashCode()
	{
		final int PRIME = 59;
		// Starts from super.hashCode() instead of 1, so the inherited state that super.equals
		// checks also feeds the hash. Each own field then multiplies the running value by 59 and
		// adds its hash, or 43 for null. BigDecimal.hashCode also depends on scale, so 1.0 and
		// 1.00 hash differently, which stays consistent with equals.
		int result = super.hashCode();
		final Object $id = this.getId();
		result = (result * PRIME) + ($id == null ? 43 : $id.hashCode());
		final Object $RNoPart = this.getRNoPart();
		result = (result * PRIME) + ($RNoPart == null ? 43 : $RNoPart.hashCode());
		final Object $provisional = this.getProvisional();
		result = (result * PRIME) + ($provisional == null ? 43 : $provisional.hashCode());
		final Object $amount = this.getAmount();
		result = (result * PRIME) + ($amount == null ? 43 : $amount.hashCode());
		final Object $unit = this.getUnit();
		result = (result * PRIME) + ($unit == null ? 43 : $unit.hashCode());
		final Object $pricePerUnit = this.getPricePerUnit();
		result = (result * PRIME) + ($pricePerUnit == null ? 43 : $pricePerUnit.hashCode());
		final Object $materialSellingPricePerUnit = this.getMaterialSellingPricePerUnit();
		result = (result * PRIME) + ($materialSellingPricePerUnit == null ? 43 : $materialSellingPricePerUnit.hashCode());
		final Object $companyWagePerUnit = this.getCompanyWagePerUnit();
		result = (result * PRIME) + ($companyWagePerUnit == null ? 43 : $companyWagePerUnit.hashCode());
		final Object $externalServiceSellingPricePerUnit = this.getExternalServiceSellingPricePerUnit();
		result = (result * PRIME) + ($externalServiceSellingPricePerUnit == null ? 43 : $externalServiceSellingPricePerUnit.hashCode());
		final Object $priceOverall = this.getPriceOverall();
		result = (result * PRIME) + ($priceOverall == null ? 43 : $priceOverall.hashCode());
		final Object $descriptions = this.getDescriptions();
		result = (result * PRIME) + ($descriptions == null ? 43 : $descriptions.hashCode());
		return result;
	}

	// =================================================================================================================

	public String getId()
	{
		return this.id;
	}

	// =================================================================================================================

	public String getRNoPart()
	{
		return this.RNoPart;
	}

	// =================================================================================================================

	public String getProvisional()
	{
		return this.provisional;
	}

	// =================================================================================================================

	public BigDecimal getAmount()
	{
		return this.amount;
	}

	// =================================================================================================================

	public String getUnit()
	{
		return this.unit;
	}

	// =================================================================================================================

	public BigDecimal getPricePerUnit()
	{
		return this.pricePerUnit;
	}

	// =================================================================================================================

	public BigDecimal getMaterialSellingPricePerUnit()
	{
		return this.materialSellingPricePerUnit;
	}

	// =================================================================================================================

	public BigDecimal getCompanyWagePerUnit()
	{
		return this.companyWagePerUnit;
	}

	// =================================================================================================================

	public BigDecimal getExternalServiceSellingPricePerUnit()
	{
		return this.externalServiceSellingPricePerUnit;
	}

	// =================================================================================================================

	public BigDecimal getPriceOverall()
	{
		return this.priceOverall;
	}

	// =================================================================================================================

	public List<Description> getDescriptions()
	{
		// Returns the held list itself, not a copy. Changes made through it change this item, its
		// equality and its hash.
		return this.descriptions;
	}

	// =================================================================================================================

	public void setId(final String id)
	{
		this.id = id;
	}

	// =================================================================================================================

	public void setRNoPart(final String RNoPart)
	{
		this.RNoPart = RNoPart;
	}

	// =================================================================================================================

	public void setProvisional(final String provisional)
	{
		this.provisional = provisional;
	}

	// =================================================================================================================

	public void setAmount(final BigDecimal amount)
	{
		// Only stores the value; priceOverall and the other price fields are not recalculated.
		this.amount = amount;
	}

	// =================================================================================================================

	public void setUnit(final String unit)
	{
		this.unit = unit;
	}

	// =================================================================================================================

	public void setPricePerUnit(final BigDecimal pricePerUnit)
	{
		this.pricePerUnit = pricePerUnit;
	}

	// =================================================================================================================

	public void setMaterialSellingPricePerUnit(final BigDecimal materialSellingPricePerUnit)
	{
		this.materialSellingPricePerUnit = materialSellingPricePerUnit;
	}

	// =================================================================================================================

	public void setCompanyWagePerUnit(final BigDecimal companyWagePerUnit)
	{
		this.companyWagePerUnit = companyWagePerUnit;
	}

	// =================================================================================================================

	public void setExternalServiceSellingPricePerUnit(final BigDecimal externalServiceSellingPricePerUnit)
	{
		this.externalServiceSellingPricePerUnit = externalServiceSellingPricePerUnit;
	}

	// =================================================================================================================

	public void setPriceOverall(final BigDecimal priceOverall)
	{
		this.priceOverall = priceOverall;
	}

	// =================================================================================================================

	public void setDescriptions(final List<Description> descriptions)
	{
		// Stores the given list without copying, so later changes by the caller show up in this
		// item.
		this.descriptions = descriptions;
	}

	// =================================================================================================================

	@Override
	public String toString()
	{
		// super.toString() is not included, so inherited state is absent from this text. The
		// descriptions part uses the list's own toString, which prints each Description in order.
		return "Item(id=" + this.getId() + ", RNoPart=" + this.getRNoPart() + ", provisional=" + this.getProvisional()
				+ ", amount=" + this.getAmount() + ", unit=" + this.getUnit() + ", pricePerUnit=" + this.getPricePerUnit()
				+ ", materialSellingPricePerUnit=" + this.getMaterialSellingPricePerUnit() + ", companyWagePerUnit="
				+ this.getCompanyWagePerUnit() + ", externalServiceSellingPricePerUnit=" + this.getExternalServiceSellingPricePerUnit()
				+ ", priceOverall=" + this.getPriceOverall() + ", descriptions=" + this.getDescriptions() + ")";
	}

	// =================================================================================================================

}
