/*
 * Runs a dialog where the user picks a price rule or opts for the default configuration, then
 * returns the choice to the opening page. On bind it builds the costprice list from the rules used
 * by enabled schemes that match a filter passed in by the caller. When OK is pressed, beforeClick
 * first requires a rule unless the default is chosen; click then returns costprice (empty when the
 * default is used) and the async flag, and closes the view.
 */
package kd.fi.cal.formplugin.setting.costprice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description ：取价参数设置界面插件，确定后把所选参数返回给父页面。
 */
public class ImportCostPriceSetPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click and beforeClick handle just that button.
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("isdefaultscheme".equals(key)) {
            boolean isDefaultScheme = (Boolean)this.getModel().getValue("isdefaultscheme");
            // Turning the default on clears the chosen rule; turning it off changes nothing.
            if (isDefaultScheme) {
                this.getModel().setValue("costprice", null);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starts with the default off, so OK needs a chosen rule until the user switches it on.
        this.getModel().setValue("isdefaultscheme", false);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control btn = (Control)evt.getSource();
        String key = btn.getKey();
        if ("btnok".equals(key)) {
            boolean isDefaultScheme = (Boolean)this.getModel().getValue("isdefaultscheme");
            // 未采用默认取价方案时，取价方案必填
            if (!isDefaultScheme) {
                String costPrice = (String)this.getModel().getValue("costprice");
                // Only null is checked here.
                if (costPrice == null) {
                    throw new KDBizException(ResManager.loadKDString("请选择取价规则，或者采用默认的取价配置。", "ImportCostPriceSetPlugin_0", "fi-cal-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control)evt.getSource();
        String key = btn.getKey();
        String costPriceNumber = "";
        Map<String, Object> param = new HashMap<>();
        if ("btnok".equals(key)) {
            boolean async = (Boolean)this.getModel().getValue("asyncgetprice");
            boolean isDefaultScheme = (Boolean)this.getModel().getValue("isdefaultscheme");
            // 未采用默认取价方案
            if (!isDefaultScheme) {
                // With the default on, costPriceNumber stays an empty string, so the returned
                // costprice is never null.
                costPriceNumber = (String)this.getModel().getValue("costprice");
            }
            param.put("costprice", costPriceNumber);
            param.put("async", async);
        }
        // The map is returned and the view closed for any key; for keys other than btnok the map
        // is empty.
        this.getView().returnDataToParent(param);
        this.getView().close();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The caller passes costpricefilter as a filter expression; enable = 1 is added to it.
        String qStr = (String)this.getView().getFormShowParameter().getCustomParam("costpricefilter");
        QFilter q = QFilter.of(qStr, new Object[0]);
        q.and("enable", "=", "1");
        initCostPrice(q);

    }

    private void initCostPrice(QFilter q) {
        // One row per scheme entry, so a rule used by several schemes repeats in cps; repeats make
        // no difference to the in filter.
        DynamicObjectCollection costPrices = QueryServiceHelper.query("cal_pricescheme", "entry.costprice", q.toArray());
        List<String> cps = new ArrayList<>();
        for (DynamicObject cp : costPrices) {
            cps.add(cp.getString("entry.costprice"));
        }
        // Same cal_costprice record that the scheme form reads; only its entries whose number was
        // collected above become items.
        QFilter qcostprice = new QFilter("id", "=", 752057291171328000L);
        qcostprice.and("entry.pricenum", "in", cps);
        DynamicObjectCollection costprices =
            QueryServiceHelper.query("cal_costprice", "entry.pricenum,entry.pricename,entry.entityobject.id",
                qcostprice.toArray());
        List<ComboItem> costPriceItems = new ArrayList<>();
        for (DynamicObject price : costprices) {
            costPriceItems
                .add(new ComboItem(new LocaleString(price.getString("entry.pricename")), price.getString("entry.pricenum")));
        }
        // Replaces the costprice combo items with the filtered list built above.
        Control control = this.getView().getControl("costprice");
        ((ComboEdit)control).setComboItems(costPriceItems);
    }

}
