/*
 * Shows or hides the multi-cost-element columns of the cost price scheme list according to a
 * calculation database parameter, evaluated when new data is created and again before data
 * binding. Both branches touch the same seven field keys, differing only in the visibility flag.
 */
package kd.fi.cal.formplugin.setting.costprice;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class CostPriceSchemeListPlugin	extends AbstractListPlugin
{
	public void afterCreateNewData(EventObject e)
	{
		super.afterCreateNewData(e);
		// 设置是否显示多成本要素控件
		setSublementPriceVisible();
	}

	public void beforeBindData(EventObject e)
	{
		super.beforeBindData(e);
		// 设置是否显示多成本要素控件
		setSublementPriceVisible();
	}

	private void setSublementPriceVisible()
	{
		// 设置是否显示多成本要素相关字段
		Boolean isShowSublement = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.COST_SHCEME_SHOW_SUBLEMENT);
		// A missing parameter is treated as false, so the columns stay hidden unless the parameter
		// is explicitly true.
		if (isShowSublement == null || !isShowSublement.booleanValue())
		{
			getView().setVisible(Boolean.valueOf(false), new String[]
			{ "mulsubelement.id" });
			getView().setVisible(Boolean.valueOf(false), new String[]
			{ "mulsubelement.number" });
			getView().setVisible(Boolean.valueOf(false), new String[]
			{ "mulsubelement.name" });

			getView().setVisible(Boolean.valueOf(false), new String[]
			{ "srcdisplay" });
			getView().setVisible(Boolean.valueOf(false), new String[]
			{ "destdisplay" });
			getView().setVisible(Boolean.valueOf(false), new String[]
			{ "srcprice" });
			getView().setVisible(Boolean.valueOf(false), new String[]
			{ "destprice" });
		} else
		{
			// Shows the same seven keys that the other branch hides; a key added to one branch
			// must also be added to the other.
			getView().setVisible(Boolean.valueOf(true), new String[]
			{ "mulsubelement.id" });
			getView().setVisible(Boolean.valueOf(true), new String[]
			{ "mulsubelement.number" });
			getView().setVisible(Boolean.valueOf(true), new String[]
			{ "mulsubelement.name" });

			getView().setVisible(Boolean.valueOf(true), new String[]
			{ "srcprice" });
			getView().setVisible(Boolean.valueOf(true), new String[]
			{ "destprice" });
			getView().setVisible(Boolean.valueOf(true), new String[]
			{ "srcdisplay" });
			getView().setVisible(Boolean.valueOf(true), new String[]
			{ "destdisplay" });
		}
	}
}
