/*
 * Hands out database ids one at a time from an in-memory buffer filled by DB.genLongIds for one
 * table. With a fixed size the whole amount is reserved on the first call, and asking for more
 * throws. Otherwise the buffer is refilled when empty in batches of 10, 20, 40 and so on, doubling
 * after each refill up to 5120.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public class IDGenerator {
    /**
     * Current refill size in growing mode; it changes after every refill, so each instance grows
     * on its own.
     */
    private int DEFAULT_BATCHSIZE = 10;
    /**
     * Zero selects growing mode.
     */
    private int fixedSize = 0;
    private List<Long> idList;
    private String tblName;

    public IDGenerator(String tblName, int size) {
        this.fixedSize = size;
        this.tblName = tblName;
    }

    public IDGenerator(String tblName) {
        this.tblName = tblName;
    }

    public Long getId() {
        if (idList == null) {
            if (fixedSize == 0) {
                idList = new ArrayList<>(DEFAULT_BATCHSIZE);
            }
            else {
                idList = new ArrayList<>(fixedSize);
                long[] ids = DB.genLongIds(tblName, fixedSize);
                for (long id : ids) {
                    idList.add(id);
                }
            }
        }
        if (idList.isEmpty()) {
            if (fixedSize != 0) {
                throw new KDBizException(ResManager.loadKDString("获取ID数量已超出预定上限。","IDGenerator_0","fi-cal-common",new Object[0]));
            }
            //扩容
            long[] ids = DB.genLongIds(tblName, DEFAULT_BATCHSIZE);
            //批量大小翻倍，超过5000后不再增加
            if (DEFAULT_BATCHSIZE <= 5000) {
                DEFAULT_BATCHSIZE = DEFAULT_BATCHSIZE * 2;
            }
            for (long id : ids) {
                idList.add(id);
            }
        }
        Iterator<Long> it = idList.iterator();
        // Taking from the front hands ids out in the order genLongIds returned them.
        Long id = it.next(); //select first one
        it.remove();
        return id;
    }
}
