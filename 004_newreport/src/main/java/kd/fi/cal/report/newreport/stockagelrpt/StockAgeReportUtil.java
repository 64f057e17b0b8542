/*
 * Static helpers for the stock age report. One resets, row by row, the fields listed in a JSON
 * column; one gives the filter that keeps rows with any nonzero quantity or amount; one checks
 * that no accounting org allocates differences.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 库龄报表工具
 */
public class StockAgeReportUtil {

	/**
	 * 将noupdatecalfields中setnull记录的字段重置为类型默认值（逐行处理，行结构不变）。
	 * 没有noupdatecalfields字段或其值不是JSON对象时行不变。
	 */
	public static void setNoUpdateCalFields(RowMeta rowMeta, RowX rowX) {
		int noUpdateIndex = rowMeta.getFieldIndex("noupdatecalfields", false);
		if (noUpdateIndex < 0) {
			return;
		}
		// A null or empty column value parses to null and leaves the row unchanged, while text
		// that is not JSON makes parseObject throw.
		JSONObject jsonObject = JSON.parseObject(rowX.getString(noUpdateIndex));
		if (jsonObject == null || jsonObject.getJSONArray("setnull") == null) {
			return;
		}
		JSONArray noupdateFields = jsonObject.getJSONArray("setnull");
		for (Object noupdateField : noupdateFields) {
			if (noupdateField == null) {
				continue;
			}
			// Names that are not in the row are skipped, and so are fields of a type other than
			// the five handled below; those keep their value.
			int index = rowMeta.getFieldIndex(noupdateField.toString(), false);
			if (index < 0) {
				continue;
			}
			DataType dataType = rowMeta.getDataType(index);
			if (DataType.BigDecimalType.equals(dataType)) {
				rowX.set(index, BigDecimal.ZERO);
			} else if (DataType.StringType.equals(dataType)) {
				// Strings are reset to a single space, not an empty string.
				rowX.set(index, " ");
			} else if (DataType.LongType.equals(dataType)) {
				rowX.set(index, 0L);
			} else if (DataType.IntegerType.equals(dataType)) {
				rowX.set(index, 0);
			} else if (DataType.BooleanType.equals(dataType)) {
				rowX.set(index, false);
			}
		}
	}

	/**
	 * 不参与统计的数据的过滤条件：数量、实际金额、标准金额都为0的行不统计。
	 */
	public static String getNoStatisticalFilterStr(StockAgeReportBplatParam reportParam) {
		// The parameter is not read, so the filter is the same for every call.
		return "baseqty <> 0 or actualamount <> 0 or standardamount <> 0";
	}

	/**
	 * 是否所有核算组织都不分摊差异
	 */
	public static boolean isAllContainDifferFalseCalOrg(StockAgeReportBplatParam reportParam) {
		// An empty map, or one holding only false or null values, gives true; for example, two
		// orgs mapped to null and false give true.
		for (Boolean containDiffer : reportParam.getContainDiffermap().values()) {
			if (Boolean.TRUE.equals(containDiffer)) {
				return false;
			}
		}
		return true;
	}
}
