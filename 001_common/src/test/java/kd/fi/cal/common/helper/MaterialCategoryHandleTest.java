/*
 * Checks how MaterialCategoryHandle fills the stocktype of cost-adjustment entry rows from
 * bd_materialcalinfo records looked up by material. setUp saves stock type 777 to serve as an
 * earlier value on rows. It also saves two material infos: material 41, created by org 1 with
 * group 501, and material 42, created by org 20 with group 502.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.DeleteVoucherValidHelperTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialCategoryHandleTest {

    private DynamicObject oldStockType;

    @BeforeEach
    public void setUp() {
        EntityStore.clear();
        oldStockType = save("cal_bd_stocktype", "id", 777L);
        save("bd_materialcalinfo", "status", "C", "masterid", 41L, "ctrlstrategy", "5", "createorg", 1L,
                "group", save("cal_bd_stocktype", "id", 501L));
        save("bd_materialcalinfo", "status", "C", "masterid", 42L, "ctrlstrategy", "7", "createorg", 20L,
                "group", save("cal_bd_stocktype", "id", 502L));
    }

    /**
     * Builds an unsaved bill with a new cost account and the given cal org id; rows are added
     * through row().
     */
    private DynamicObject bill(long calOrgId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        bill.set("costaccount", save("cal_bd_costaccount", "number", "CA01"));
        bill.set("calorg", calOrgId);
        return bill;
    }

    private static DynamicObject row(DynamicObject bill, long ownerId, long materialId, DynamicObject stockType) {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("owner", ownerId);
        row.set("material", materialId);
        row.set("stocktype", stockType);
        return row;
    }

    @Test
    public void handle4BillFallsBackToTheCalOrgCategory() {
        DynamicObject bill = bill(20L);
        // Material 42's info was created by org 20, the bill's cal org, so its group 502 replaces
        // the existing 777.
        DynamicObject byCalOrg = row(bill, 30L, 42L, oldStockType);
        // Material 43 has no info record, so the row gets no stock type and its id reads as 0.
        DynamicObject unknown = row(bill, 31L, 43L, null);
        // Material 41's info belongs to org 1 under control strategy "5", yet it still supplies
        // 501 to this bill of cal org 20.
        DynamicObject publicMaterial = row(bill, 31L, 41L, null);

        MaterialCategoryHandle.handle4Bill(new DynamicObject[]{bill});

        assertEquals(502L, byCalOrg.getLong("stocktype_id"));
        assertEquals(0L, unknown.getLong("stocktype_id"));
        assertEquals(501L, publicMaterial.getLong("stocktype_id"));
    }

    @Test
    public void handle4NullCategoryBillFillsOnlyBillsWithAnEmptyRow() {
        DynamicObject withEmptyRow = bill(20L);
        DynamicObject filled = row(withEmptyRow, 30L, 41L, oldStockType);
        DynamicObject empty = row(withEmptyRow, 30L, 41L, null);
        DynamicObject complete = bill(20L);
        DynamicObject untouched = row(complete, 30L, 41L, oldStockType);

        // Only a bill with at least one row lacking a stock type is processed, and then every row
        // in it is refilled, including the one already holding 777. The complete bill keeps its
        // value.
        MaterialCategoryHandle.handle4NullCategoryBill(new DynamicObject[]{withEmptyRow, complete});

        assertEquals(501L, filled.getLong("stocktype_id"));
        assertEquals(501L, empty.getLong("stocktype_id"));
        assertEquals(777L, untouched.getLong("stocktype_id"));
    }
}
