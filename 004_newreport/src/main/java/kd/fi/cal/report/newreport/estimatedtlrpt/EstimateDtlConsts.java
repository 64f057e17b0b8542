/*
 * Defines the fixed string tags written into the "blockflag" field of report rows, and the
 * localized captions for report columns and headers. Each caption comes from a getter that asks
 * ResManager for the text stored under a resource key in the "fi-cal-report" project, passing the
 * Chinese text as the default. A static LocaleString field wraps each getter's result. Static
 * fields are initialized once, when the class loads, so they keep the text resolved at that
 * moment. Calling a getter resolves the text again at the time of the call.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class EstimateDtlConsts {
	/**
	 * Tags for the row blocks. BeforePeriodOutMapFunction and BeforePeriodWFMapFunction receive
	 * one of these tags and stamp it on every row they map, so a changed value has to match
	 * whatever later filters on it.
	 */
	public static final String BLOCK_PERIOD_OUT = "periodOut";// 出库
	public static final String BLOCK_PERIOD_WF = "periodWF";// 核销
	public static final String BLOCK_PERIOD_NOT_WF = "periodNotWF";// 未核销
	public static final String BLOCK_PERIOD_SON_WF = "periodSonWF";
	public static final String BLOCK_BEFORE_PD_OUT = "beforePDOut";
	public static final String BLOCK_BEFORE_PD_WF = "beforePDWF";
	public static final String BLOCK_PERIOD_INIT= "periodInit";
	
	public static final String getLocal_periodIn() {
		String s = ResManager.loadKDString("入库", "EstimateDtlConsts_0", "fi-cal-report", new Object[0]);
		return s;
	}
	public static final LocaleString PERIOD_IN_NAME = new LocaleString(getLocal_periodIn());


	public static final String getLocal_periodOut() {
		// The resource key is shared with another plugin's resource set, so editing the text under
		// that key changes both places.
		String s = ResManager.loadKDString("出库", "SalesEstimateGroupQueryPlugin_2", "fi-cal-report", new Object[0]);
		return s;
	}
	public static final LocaleString PERIOD_OUT_NAME = new LocaleString(getLocal_periodOut());


	public static final String getLocal_periodWriteoff() {
		String s = ResManager.loadKDString("已核销", "SalesEstimateGroupQueryPlugin_3", "fi-cal-report", new Object[0]);
		return s;
	}
	public static final LocaleString PERIOD_WF_NAME = new LocaleString(getLocal_periodWriteoff());


	public static final String getLocal_periodNotWriteoff() {
		String s = ResManager.loadKDString("未核销", "SalesEstimateGroupQueryPlugin_4", "fi-cal-report", new Object[0]);
		return s;
	}
	public static final LocaleString PERIOD_NOTWF_NAME = new LocaleString(getLocal_periodNotWriteoff());


	public static final String getLocal_periodEnd() {
		String s = ResManager.loadKDString("结存", "SalesEstimateGroupQueryPlugin_5", "fi-cal-report", new Object[0]);
		return s;
	}
	public static final LocaleString PERIOD_END_NAME = new LocaleString(getLocal_periodEnd());



	public static final String getLocale_qty() {
		String s = ResManager.loadKDString("数量", "SalesEstimateGroupQueryPlugin_6", "fi-cal-report", new Object[0]);
		return s;
	}
	public static final LocaleString QTY_NAME = new LocaleString(getLocale_qty());


	public static final String getLocale_price() {
		String s = ResManager.loadKDString("单价", "SalesEstimateGroupQueryPlugin_7", "fi-cal-report", new Object[0]);
		return s;
	}
	public static final LocaleString PRICE_NAME = new LocaleString(getLocale_price());


	public static final String getLocale_amount() {
		String s = ResManager.loadKDString("金额", "SalesEstimateGroupQueryPlugin_8", "fi-cal-report", new Object[0]);
		return s;
	}
	public static final LocaleString AMOUNT_NAME = new LocaleString(getLocale_amount());

	/**
	 * A fixed width value, not localized text, wrapped in a LocaleString.
	 */
	public static final LocaleString WIDTH = new LocaleString("100px");// 宽度

	/**
	 * It is valid to call getlocal_group here, before its declaration, because static methods can
	 * be called from any static initializer.
	 */
	public static final LocaleString GROUP_NAME = new LocaleString(getlocal_group());
	public static final String getlocal_group() {
		String s = ResManager.loadKDString("物料分类", "SaleEstimateSumConsts_0", "fi-cal-report", new Object[0]);
		return s;
	}
}
