package example;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.setting.costprice.CostPricePlugin;

/**
 * Does the host's part for the cost price categories form: puts its record and a price scheme that uses
 * category A1 into the stand-in's store, opens CostPricePlugin in a bill view, types new numbers into the
 * entry, runs the save operation and prints what the view shows.
 */
public class CostPriceExample {

    public static void main(String[] args) {
        DynamicObject costPrice = BusinessDataServiceHelper.newDynamicObject("cal_costprice");
        costPrice.set("id", 752057291171328000L);
        for (int i = 1; i <= 2; i++) {
            DynamicObject row = costPrice.getDynamicObjectCollection("entry").addNew();
            row.set("seq", i);
            row.set("pricenum", "A" + i);
        }
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("cal_pricescheme");
        scheme.set("number", "S1");
        scheme.getDynamicObjectCollection("entry").addNew().set("costprice", "A1");
        SaveServiceHelper.save(new DynamicObject[] { costPrice, scheme });

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("cal_costprice");
        BillView view = (BillView) new BillView(parameter, new CostPricePlugin()).open();
        System.out.println("opened: name=" + view.getModel().getValue("name") + ", pricelib=" + view.getModel().getValue("pricelib"));

        System.out.println("row 1 pricenum A1 -> Z1 accepted: " + view.postBack("pricenum", "Z1", 0));
        System.out.println("row 2 pricenum A2 -> B2 accepted: " + view.postBack("pricenum", "B2", 1));
        System.out.println("tips: " + view.getTipNotifications());

        System.out.println("save succeeded: " + view.invokeOperation("save").isSuccess());
        System.out.println("stored: " + QueryServiceHelper.query("cal_costprice", "entry.seq, entry.pricenum", null, "entry.seq"));
    }
}
