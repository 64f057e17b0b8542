/*
 * Turns a copied balance row into a filler row for one target period. It stamps the period number,
 * derives year and month from it, sets endperiod to 0, carries the period-end quantity and amounts
 * into the begin fields, and zeroes every inflow and outflow field. Field indexes are looked up by
 * name on each map call. The result uses the same RowMeta it was given, so that meta must contain
 * every field named here.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class ChangeYearAndMonthMapFuction extends MapFunction{

	private static final long serialVersionUID = 1L;
	
	private RowMeta rowMeta;
	private int periodnumber;
	
	public ChangeYearAndMonthMapFuction(RowMeta rowMeta,int periodnumber){
		this.rowMeta=rowMeta;
		this.periodnumber=periodnumber;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
		int endperiodIndex = rowMeta.getFieldIndex("endperiod");
		int yearIndex = rowMeta.getFieldIndex("year");
		int monthIndex = rowMeta.getFieldIndex("month");
		
		rowX.set(periodnumberIndex, periodnumber);
		// Splits the period number as yyyymm: 202403 gives year 202403 / 100 = 2024 and month
		// 202403 % 100 = 3.
		rowX.set(yearIndex, periodnumber / 100);
		rowX.set(monthIndex, periodnumber % 100);
		rowX.set(endperiodIndex, 0);//新补充的期间标志
		
		int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
		int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
		int periodenddifferamountIndex = rowMeta.getFieldIndex("periodenddifferamount");
		int periodendstandardamountIndex = rowMeta.getFieldIndex("periodendstandardamount");
		
		//期初=上期期末
		int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
		// The begin fields are read from end fields that this method never changes, so the end
		// balance stays as it was and also becomes the opening balance of the filled period.
		rowX.set(periodbeginqtyIndex,rowX.getBigDecimal(periodendqtyIndex));
		int periodbeginamountIndex = rowMeta.getFieldIndex("periodbeginamount");
		rowX.set(periodbeginamountIndex,rowX.getBigDecimal(periodendamountIndex));
		
		int periodbegindifferamountIndex = rowMeta.getFieldIndex("periodbegindifferamount");
		rowX.set(periodbegindifferamountIndex,rowX.getBigDecimal(periodenddifferamountIndex));
		
		int periodbeginstandardamountIndex = rowMeta.getFieldIndex("periodbeginstandardamount");
		rowX.set(periodbeginstandardamountIndex,rowX.getBigDecimal(periodendstandardamountIndex));
		
		//本期收入
		int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
		int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
		int periodindifferamountdex = rowMeta.getFieldIndex("periodindifferamount");
		int periodinstandardamountIndex = rowMeta.getFieldIndex("periodinstandardamount");
		// With inflow and outflow set to zero, begin plus in minus out still equals end for the
		// filler row. For example, a begin of 10 plus 0 minus 0 gives an end of 10.
		rowX.set(periodinqtyIndex,BigDecimal.ZERO);
		rowX.set(periodinamountIndex,BigDecimal.ZERO);
		rowX.set(periodindifferamountdex,BigDecimal.ZERO);
		rowX.set(periodinstandardamountIndex,BigDecimal.ZERO);
		//本期发出
		int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
		int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");
		int periodoutdifferamountdex = rowMeta.getFieldIndex("periodoutdifferamount");
		int periodoutstandardamountIndex = rowMeta.getFieldIndex("periodoutstandardamount");
		rowX.set(periodoutqtyIndex,BigDecimal.ZERO);
		rowX.set(periodoutamountIndex,BigDecimal.ZERO);
		rowX.set(periodoutdifferamountdex,BigDecimal.ZERO);
		rowX.set(periodoutstandardamountIndex,BigDecimal.ZERO);
		
		return rowX;
	}

}
