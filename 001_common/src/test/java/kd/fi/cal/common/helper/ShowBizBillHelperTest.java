/*
 * Checks ShowBizBillHelper.showForms, which takes business bill ids grouped by form id and opens
 * them from a cost record form view. A single found bill opens as a bill form in view status, and
 * several open as a list of the found ones. Ids missing from the store are reported by the bill
 * number from the billNos map, keyed formId#id. An empty request gives a single tip.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ShowBizBillHelperTest {

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void opensOneBillAsFormAndSeveralAsListAndNamesTheMissing() {
        save("im_purinbill", 1L);
        save("im_saloutbill", 2L);
        save("im_saloutbill", 3L);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cal_costrecord");
        FormView view = new FormView(param);
        Map<String, Set<Object>> bills = new HashMap<>();
        bills.put("im_purinbill", Collections.singleton(1L));
        // Id 4 is never saved, so it drops out of the list and is named in an error.
        bills.put("im_saloutbill", new HashSet<>(Arrays.asList(2L, 3L, 4L)));
        // An empty id set for a form opens nothing and reports nothing.
        bills.put("im_transbill", new HashSet<>());
        Map<String, String> billNos = new HashMap<>();
        billNos.put("im_purinbill#1", "P1");
        billNos.put("im_saloutbill#2", "S2");
        billNos.put("im_saloutbill#3", "S3");
        billNos.put("im_saloutbill#4", "S4");

        // The empty map produces the only tip asserted below; the second call adds none.
        ShowBizBillHelper.showForms(new HashMap<>(), view, billNos);
        ShowBizBillHelper.showForms(bills, view, billNos);

        assertEquals(Collections.singletonList("没有找到关联的业务单据。"), view.getTipNotifications());
        assertEquals(Collections.singletonList("单据“S4”没有找到关联的业务单据。"), view.getErrorNotifications());
        List<FormShowParameter> shown = view.getShownForms();
        // Two forms open: the single im_purinbill as a bill form and the im_saloutbill ids as a
        // list; the empty im_transbill entry adds none.
        assertEquals(2, shown.size());
        BillShowParameter bill = (BillShowParameter) shown.stream().filter(p -> p instanceof BillShowParameter)
                .findFirst().get();
        assertEquals(Arrays.asList("im_purinbill", 1L, OperationStatus.VIEW),
                Arrays.asList(bill.getFormId(), bill.getPkId(), bill.getStatus()));
        ListShowParameter list = (ListShowParameter) shown.stream().filter(p -> p instanceof ListShowParameter)
                .findFirst().get();
        Set<Object> listed = new HashSet<>();
        // The list page is fetched from the view by its page id, and its rows hold exactly the
        // found ids 2 and 3.
        for (ListSelectedRow row : ((ListView) view.getView(list.getPageId())).getCurrentListAllRowCollection()) {
            listed.add(row.getPrimaryKeyValue());
        }
        assertEquals(Arrays.asList("im_saloutbill", new HashSet<>(Arrays.asList(2L, 3L))),
                Arrays.asList(list.getBillFormId(), listed));
    }

    /**
     * The stored billno is B plus the id, which differs from the billNos values; the error's S4
     * comes from the map.
     */
    private static void save(String entity, Long id) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        record.set("id", id);
        record.set("billno", "B" + id);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
