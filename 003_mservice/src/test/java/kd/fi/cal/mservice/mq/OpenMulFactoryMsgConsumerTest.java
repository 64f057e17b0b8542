/*
 * Tests the consumer of the message that turns on multi-factory accounting for org 10. The book of
 * org 10 starts with entity cost-type rows for storage orgs 0 and 52, and t_cal_costtypeorg holds
 * one open row for that book and one for another book id. After onMessage the test expects the
 * message acked once, the book's open SQL row closed and the other left open. It also expects one
 * new entity row for storage org 51, which is among the orgs given to
 * OrgUnitServiceHelper.setToOrgs but had no row.
 */
package kd.fi.cal.mservice.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class OpenMulFactoryMsgConsumerTest {
    private static final DBRoute CAL = DBRoute.of("cal");
    /**
     * A row counts as open while its invalid date equals OPEN_TO; the assertions tell closed rows
     * from open ones by that value alone.
     */
    private static final Timestamp OPEN_FROM = Timestamp.valueOf("2000-01-01 00:00:00");
    private static final Timestamp OPEN_TO = Timestamp.valueOf("2999-12-31 23:59:59");

    @BeforeEach
    void clean() {
        EntityStore.clear();
        // Only the SQL table is emptied here; the entity records go with EntityStore.clear.
        DB.execute(CAL, "delete from t_cal_costtypeorg");
    }

    @Test
    void closesTheOpenRowAndAddsOneRowPerStorageOrgThenAcks() {
        DynamicObject costType = BusinessDataServiceHelper.newDynamicObject("cal_bd_costtype");
        SaveServiceHelper.save(new DynamicObject[]{costType});
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        book.set("calorg", 10L);
        book.set("costtype", costType);
        SaveServiceHelper.save(new DynamicObject[]{book});
        long bookId = book.getLong("id");
        typeOrg(bookId, costType, 0L);
        typeOrg(bookId, costType, 52L);
        OrgUnitServiceHelper.setOrgFunctions(10L, "10");
        OrgUnitServiceHelper.setToOrgs("10", "05", 10L, 51L, 52L);
        // The second row uses bookId + 1, a book the message is not about, so the test can tell
        // the closed row from the one left alone.
        DB.executeBatch(CAL, "insert into t_cal_costtypeorg values (?, ?, ?, ?, ?)", Arrays.asList(
                new Object[]{bookId, 10L, 0L, OPEN_FROM, OPEN_TO}, new Object[]{bookId + 1, 10L, 0L, OPEN_FROM, OPEN_TO}));
        Map<String, Object> message = new HashMap<>();
        message.put("orgId", 10L);
        message.put("data", "{\"multifactoryaccount\":true}");
        List<String> acked = new ArrayList<>();

        new OpenMulFactoryMsgConsumer().onMessage(message, "m1", false, acked::add);

        assertEquals(Arrays.asList("m1"), acked);
        assertEquals(Arrays.asList(bookId + 1), DB.query(CAL,
                "select fcostaccountid from t_cal_costtypeorg where finvaliddate = ?", new Object[]{OPEN_TO}, rs -> {
                    List<Long> open = new ArrayList<>();
                    while (rs.next()) {
                        open.add(rs.getLong(1));
                    }
                    return open;
                }));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : EntityStore.records("cal_bd_costtypeorg")) {
            rows.add(row.getLong("storageorgunit") + ":" + row.getLong("costtype") + ":" + row.getString("bizstatus")
                    + ":" + row.getDate("invaliddate").equals(OPEN_TO));
        }
        // The two existing rows keep their order and the new row for org 51 comes last; all three
        // have status "1" and run to OPEN_TO.
        assertEquals(Arrays.asList("0:" + costType.getLong("id") + ":1:true", "52:" + costType.getLong("id") + ":1:true",
                "51:" + costType.getLong("id") + ":1:true"), rows);
    }

    private static void typeOrg(long bookId, DynamicObject costType, long storageOrg) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cal_bd_costtypeorg");
        row.set("costaccount", bookId);
        row.set("calorg", 10L);
        row.set("costtype", costType);
        row.set("storageorgunit", storageOrg);
        row.set("bizstatus", "1");
        row.set("invaliddate", OPEN_TO);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
