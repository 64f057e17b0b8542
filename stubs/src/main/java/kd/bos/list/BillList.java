// Stand-in for the platform class kd.bos.list.BillList: the grid of a bill list; its rows are those of its ListView.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.mvc.list.ListView;

public class BillList extends AbstractGrid {
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((ListView) view).getCurrentListAllRowCollection();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) view).getSelectedRows();
    }
}
