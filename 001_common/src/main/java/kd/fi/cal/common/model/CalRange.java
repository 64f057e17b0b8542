/*
 * Holds one calculation range read from a DynamicObject: its id, account type, calculation
 * dimension and entries. Each entry maps every divide-basis field name to the id of the object
 * that field references, and builds a comma-joined display name. getValidCalRangeEntry compares
 * each entry's ids with the row's columns of the same names and returns the first entry that
 * matches fully.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class CalRange implements Serializable {

	private static final long serialVersionUID = 1073095421184222818L;
	private String[] dividebasis;
	private List<CalRangeEntry> entrys;
	private String caldimension;
	private Long rangeId;
	private String accountType;
	private Long calDimensionID;

	public CalRange(DynamicObject calRange, String[] dividebasis) {
		// Must be set before the entries are built, because each CalRangeEntry constructor reads
		// the outer dividebasis.
		this.dividebasis = dividebasis;
		this.entrys = new ArrayList<>();
		this.rangeId = calRange.getLong("id");
		this.accountType = calRange.getString("accounttype");
		DynamicObject caldimesion = calRange.getDynamicObject("caldimension");
		// A range without a dimension gets id 0 and an empty dimension string instead of nulls.
		if (caldimesion == null) {
			this.calDimensionID = 0L;
			this.caldimension = "";
		} else {
			this.calDimensionID = caldimesion.getLong("id");
			this.caldimension = caldimesion.getString("caldimension");
		}
		for (DynamicObject entry : calRange.getDynamicObjectCollection("entry")) {
			entrys.add(new CalRangeEntry(entry));
		}
	}

	/**
	 * Entries are tried in the order of the "entry" collection, so the first full match wins.
	 * Returns null when no entry matches, and also when there are no entries.
	 */
	public CalRangeEntry getValidCalRangeEntry(RowX row, RowMeta rowMeta) {
		for (CalRangeEntry rangeEntry : entrys) {
			if (rangeEntry.isMatchRow(row, rowMeta)) {
				return rangeEntry;
			}
		}
		return null;
	}

	public CalRangeEntry getValidCalRangeEntry(Row row, RowMeta rowMeta) {
		for (CalRangeEntry rangeEntry : entrys) {
			if (rangeEntry.isMatchRow(row, rowMeta)) {
				return rangeEntry;
			}
		}
		return null;
	}

	public boolean isEmpty() {
		return entrys.isEmpty();
	}

	public Long getRangeId() {
		return rangeId;
	}

	public String getCaldimension() {
		return caldimension;
	}

	public String getAccountType() {
		return accountType;
	}

	public Long getCalDimensionID() {
		return calDimensionID;
	}

	public List<CalRangeEntry> getEntrys() {
		return entrys;
	}

	public String[] getDividebasis() {
		return dividebasis;
	}

	/**
	 * Inner, non-static class, so each entry reads its outer range's divide basis, id and
	 * dimension.
	 */
	public class CalRangeEntry implements Serializable {

		private static final long serialVersionUID = -7628933563046841324L;
		private Map<String, Long> fieldValue = new HashMap<>();
		private String displayName;

		private CalRangeEntry(DynamicObject entry) {
			StringBuilder sb = new StringBuilder();
			for (String dividebasis : CalRange.this.dividebasis) {
				DynamicObject dimesionObj = entry.getDynamicObject(dividebasis);
				// A missing reference is stored as 0, so that entry matches rows whose column
				// holds 0 for that field.
				fieldValue.put(dividebasis, dimesionObj == null ? 0L : dimesionObj.getLong("id"));
				sb.append(dimesionObj == null ? ResManager.loadKDString("空", "CalRange_0", "fi-calx-algox", new Object[0])
						: dimesionObj.getString("name"));
				sb.append(',');
			}
			// Drops the trailing comma: names "A" and "B" give "A,B,", which becomes "A,B". An
			// empty divide basis gives "".
			displayName = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
		}

		private boolean isMatchRow(RowX row, RowMeta rowMeta) {
			for (Map.Entry<String, Long> entry : fieldValue.entrySet()) {
				String key = entry.getKey();
				Long value = entry.getValue();
				int index = rowMeta.getFieldIndex(key);
				// Long.equals compares the numeric value. A null cell, or a mismatch on any field,
				// fails the whole entry.
				if (!value.equals(row.getLong(index))) {
					return false;
				}
			}
			return true;
		}

		private boolean isMatchRow(Row row, RowMeta rowMeta) {
			for (Map.Entry<String, Long> entry : fieldValue.entrySet()) {
				String key = entry.getKey();
				Long value = entry.getValue();
				int index = rowMeta.getFieldIndex(key);
				if (!value.equals(row.getLong(index))) {
					return false;
				}
			}
			return true;
		}

		public String getDisplayName() {
			return this.displayName;
		}

		public Long getRangeId() {
			return CalRange.this.rangeId;
		}

		public String getCaldimension() {
			return CalRange.this.caldimension;
		}

		/**
		 * Returns the entry's own map, not a copy.
		 */
		public Map<String, Long> getFieldValue() {
			return fieldValue;
		}

	}

}
