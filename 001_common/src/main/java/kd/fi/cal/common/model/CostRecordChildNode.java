package kd.fi.cal.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A root cost record entry with the entries split from it, grouped by write-off status: A children
 * and B children. The child lists are never null.
 */
public class CostRecordChildNode {

	private DynamicObject bill;
	private List<DynamicObject> billAList = new ArrayList<>(16);
	private List<DynamicObject> billBList = new ArrayList<>(16);

	public DynamicObject getBill() {
		return bill;
	}

	public void setBill(DynamicObject bill) {
		this.bill = bill;
	}

	public List<DynamicObject> getBillAList() {
		return billAList;
	}

	public void addBillA(DynamicObject billA) {
		billAList.add(billA);
	}

	public List<DynamicObject> getBillBList() {
		return billBList;
	}

	public void addBillB(DynamicObject billB) {
		billBList.add(billB);
	}
}
