/*
 * Drives CopyDataListPlugin on a cal_copydata list. A copy-data setting names cal_costrecord as
 * its entity, billno as the dynamic field and CP as the fixed tag. Three cost records are saved,
 * and two of their bill numbers carry CP. The execute button should open the progress form
 * floating with the selected setting's id, and the delete button should remove the two tagged
 * records and report the count.
 */
package kd.fi.cal.formplugin.data;

import static kd.fi.cal.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class CopyDataListPluginTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @Test
    void executeOpensProgressFormAndDeleteRemovesTaggedRows() {
        DynamicObject meta = save("bos_entityobject", "number", "cal_costrecord");
        Object settingId = save("cal_copydata", "entitymeta", meta, "dynamicfield", "billno", "fixedtag", "CP").getPkValue();
        save("cal_costrecord", "billno", "CP001");
        save("cal_costrecord", "billno", "CP2");
        save("cal_costrecord", "billno", "X1");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cal_copydata");
        ListView view = (ListView) new ListView(p, new CopyDataListPlugin()).open();
        // Selects the only setting row; the execute action is expected to pass that setting's id
        // on.
        view.select(0);

        view.itemClick("toolbarap", "bar_execute");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cal_copydataprogresss", shown.getFormId());
        assertEquals(ShowType.Floating, shown.getOpenStyle().getShowType());
        // copyDataParam is an Object array of selected setting ids, here holding just the one.
        assertArrayEquals(new Object[] { settingId }, (Object[]) shown.getCustomParam("copyDataParam"));

        view.itemClick("toolbarap", "deletecpydata");
        // The success message reports 2 deleted rows, matching CP001 and CP2; X1 lacks the tag and
        // is the only record left.
        assertEquals("总共删除数据2条。", view.getSuccessNotifications().get(0));
        List<String> left = new ArrayList<>();
        QueryServiceHelper.query("cal_costrecord", "billno", null).forEach(r -> left.add(r.getString("billno")));
        assertEquals(Collections.singletonList("X1"), left);
    }
}
