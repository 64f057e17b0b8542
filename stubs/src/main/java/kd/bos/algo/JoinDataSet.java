// Stand-in for the platform class kd.bos.algo.JoinDataSet: a join being built (on pairs, select items) until finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.Table;

public class JoinDataSet {
    private final Table left;
    private final Table right;
    private final boolean leftOuter;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(Table left, Table right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Items "expr [as] [alias]" evaluated on the left and on the right row; an unmatched left row gives nulls on the right. */
    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        this.leftItems = leftItems;
        this.rightItems = rightItems;
        return this;
    }

    public DataSet finish() {
        return new DataSet(left.join(right, leftOuter, on, leftItems, rightItems));
    }
}
