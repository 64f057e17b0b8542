// Stand-in for the platform class kd.bos.algox.JoinDataSetX: a join of two DataSetX (on pairs, select items), usable as a DataSetX.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.Table;

public class JoinDataSetX extends DataSetX {
    private final Table left;
    private final Table right;
    private final boolean leftOuter;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;
    private Table result;

    JoinDataSetX(JobSession session, Table left, Table right, boolean leftOuter) {
        super(session, null);
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    @Override
    Table table() {
        if (result == null) {
            result = left.join(right, leftOuter, on, leftItems, rightItems);
        }
        return result;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        result = null;
        return this;
    }

    /** Fields of the left and of the right row; an unmatched left row gives nulls on the right. */
    public JoinDataSetX select(String[] leftItems, String[] rightItems) {
        this.leftItems = leftItems;
        this.rightItems = rightItems;
        result = null;
        return this;
    }
}
