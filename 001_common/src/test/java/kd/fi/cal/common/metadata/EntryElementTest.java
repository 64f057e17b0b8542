/*
 * Builds an opened form view of the cost update apply bill and checks that EntryElement.build adds
 * a text column and a base-data column to its entry entity. The entity store and two thread-cache
 * keys are reset first, and a bill and a supplier are saved before the view is opened and passed
 * to build. The assertions then read the entry type through the view's model and send a supplier
 * through a new entry row.
 */
package kd.fi.cal.common.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EntryElementTest {

    @Test
    public void buildRegistersTextAndBaseDataColumns() {
        EntityStore.clear();
        ThreadCache.put("calinentryapcal_costupdateapplybill", null);
        ThreadCache.put("entryapitemscal_costupdateapplybill", null);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costupdateapplybill");
        bill.getDynamicObjectCollection("entryentity").addNew().set("material", 55L);
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        supplier.set("name", "华东供应商");
        // The supplier is saved here so that its primary key can be resolved when the new row's
        // supplier value is set below.
        SaveServiceHelper.save(new DynamicObject[]{bill, supplier});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cal_costupdateapplybill");
        FormView view = new FormView(parameter).open();

        EntryElement entry = new EntryElement("entryentity", "cal_costupdateapplybill");
        entry.setItems(Arrays.asList(new TextElement("note", "备注"), new BaseDataElement("supplier", "供应商", "bd_supplier")));
        // build receives the opened view, and the checks below read the entity type through that
        // same view's model.
        entry.build(view);

        DataEntityPropertyCollection props = ((EntryType) view.getModel().getDataEntityType().getAllEntities().get("entryentity")).getProperties();
        assertTrue(props.get("note") instanceof TextProp);
        assertTrue(props.get("supplier") instanceof BasedataProp);
        // Besides the BasedataProp itself, the entry also gets a LongProp named supplier_id next
        // to it.
        assertTrue(props.get("supplier_id") instanceof LongProp);
        int row = view.getModel().createNewEntryRow("entryentity");
        // The value is set by primary key and read back as a DynamicObject, so the assertion
        // passes only if the key resolved to the saved supplier and its name.
        view.getModel().setValue("supplier", supplier.getPkValue(), row);
        assertEquals("华东供应商", ((DynamicObject) view.getModel().getValue("supplier", row)).getString("name"));
    }
}
