/*
 * Serializable holder for the inputs of one calculation. It carries the organisation and
 * cost-account names, system, policy, year and period, time window, gather id, and cost figures
 * with their currency and precisions. The cost figures are split into material, process and
 * sub-element parts. Every accessor only stores or returns a field, so the class does no
 * arithmetic or checks of its own.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CalculateInParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private String calOrgName;
	private String costaccountName;
	private String calsystem;
	private String calpolicy;
	/**
	 * Primitive ints, so year, period and both precisions read as 0 until set.
	 */
	private int year;
	private int period;
	/**
	 * The setters store the given Date references as they are.
	 */
	private Date startTime;
	private Date endTime;
	private String gatherID;

	/**
	 * The BigDecimal fields stay null until set. Nothing ties them together: actualCost need not
	 * equal unitActualCost times baseqty, and materialCost plus processCost need not equal
	 * actualCost.
	 */
	private BigDecimal unitActualCost;
	private BigDecimal actualCost;
	private DynamicObject currency;
	private int amtPrecision;
	private int pricePrecision;
	
	private BigDecimal baseqty;
	private BigDecimal unitMaterialCost;
	private BigDecimal materialCost;
	private BigDecimal unitProcessCost;
	private BigDecimal processCost;
	/**
	 * The setter keeps the caller's list and the getter returns that same list, so changes made
	 * through either are seen by all holders.
	 */
	private List<CostSubElementInfo> subElementInfoList;

	
	
	
	public String getGatherID() {
		return gatherID;
	}

	public void setGatherID(String gatherID) {
		this.gatherID = gatherID;
	}

	public BigDecimal getUnitActualCost() {
		return unitActualCost;
	}

	public void setUnitActualCost(BigDecimal unitActualCost) {
		this.unitActualCost = unitActualCost;
	}

	public BigDecimal getActualCost() {
		return actualCost;
	}

	public void setActualCost(BigDecimal actualCost) {
		this.actualCost = actualCost;
	}

	public String getCalOrgName() {
		return calOrgName;
	}

	public void setCalOrgName(String calOrgName) {
		this.calOrgName = calOrgName;
	}

	public String getCostaccountName() {
		return costaccountName;
	}

	public void setCostaccountName(String costaccountName) {
		this.costaccountName = costaccountName;
	}

	public String getCalsystem() {
		return calsystem;
	}

	public void setCalsystem(String calsystem) {
		this.calsystem = calsystem;
	}

	public String getCalpolicy() {
		return calpolicy;
	}

	public void setCalpolicy(String calpolicy) {
		this.calpolicy = calpolicy;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public DynamicObject getCurrency() {
		return currency;
	}

	public void setCurrency(DynamicObject currency) {
		this.currency = currency;
	}

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public void setAmtPrecision(int amtPrecision) {
		this.amtPrecision = amtPrecision;
	}

	public int getPricePrecision() {
		return pricePrecision;
	}

	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}

	public BigDecimal getBaseqty() {
		return baseqty;
	}

	public void setBaseqty(BigDecimal baseqty) {
		this.baseqty = baseqty;
	}

	public BigDecimal getUnitMaterialCost() {
		return unitMaterialCost;
	}

	public void setUnitMaterialCost(BigDecimal unitMaterialCost) {
		this.unitMaterialCost = unitMaterialCost;
	}

	public BigDecimal getMaterialCost() {
		return materialCost;
	}

	public void setMaterialCost(BigDecimal materialCost) {
		this.materialCost = materialCost;
	}

	public BigDecimal getUnitProcessCost() {
		return unitProcessCost;
	}

	public void setUnitProcessCost(BigDecimal unitProcessCost) {
		this.unitProcessCost = unitProcessCost;
	}

	public BigDecimal getProcessCost() {
		return processCost;
	}

	public void setProcessCost(BigDecimal processCost) {
		this.processCost = processCost;
	}

	public List<CostSubElementInfo> getSubElementInfoList() {
		return this.subElementInfoList;
	}

	public void setSubElementInfoList(List<CostSubElementInfo> subElementInfoList) {
		this.subElementInfoList = subElementInfoList;
	}

}
