/*
 * Appends the four unit-price columns, each starting at BigDecimal.ZERO, then runs
 * UpdateBeginInOutEndPriceMapFuction over every row to fill them.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.function.UpdateBeginInOutEndPriceMapFuction;

/**
 * 增加期初、收入、发出、期末单价字段(初始为0)，随后用map函数以行为单位更新单价
 *
 */
public class UpdateBeginInOutEndPriceDataxTransform implements IDataXTransform {
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		
		
		List<Field> newfields = new ArrayList<>(16);
		List<Object> fieldsValues = new ArrayList<>(16);

		newfields.add(new Field("periodbeginprice", DataType.BigDecimalType));
		fieldsValues.add(BigDecimal.ZERO);
		newfields.add(new Field("periodinprice", DataType.BigDecimalType));
		fieldsValues.add(BigDecimal.ZERO);
		newfields.add(new Field("periodoutprice", DataType.BigDecimalType));	
		fieldsValues.add(BigDecimal.ZERO);
		newfields.add(new Field("periodendprice", DataType.BigDecimalType));
		fieldsValues.add(BigDecimal.ZERO);
		

		srcData = srcData.addFields(newfields.toArray(new Field[0]), fieldsValues.toArray());
		// The row meta is read after addFields, so the map function is built with a meta that
		// includes the four price columns.
		srcData=srcData.map(new UpdateBeginInOutEndPriceMapFuction(srcData.getRowMeta()));
		
		return srcData;
	}

}
