/*
 * Copies a row's keycol value into materialstandkeycol when keycol is present and not blank. All
 * other rows, and the layout, are left unchanged.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 计算物料标准成本keycol：行上有keycol时取它，否则保留默认值
 */
public class StandardCostPriceMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public StandardCostPriceMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		// The two-argument lookup is checked for a negative index, so a layout without a keycol
		// column passes every row through untouched.
		int keycolIndex = rowMeta.getFieldIndex("keycol", false);
		if (keycolIndex >= 0) {
			String keycol = rowX.getString(keycolIndex);
			// A value made only of spaces counts as blank, so the default in materialstandkeycol
			// stays.
			if (StringUtils.isNotEmpty(keycol) && !keycol.trim().isEmpty()) {
				rowX.set(rowMeta.getFieldIndex("materialstandkeycol"), keycol);
			}
		}
		return rowX;
	}
}
