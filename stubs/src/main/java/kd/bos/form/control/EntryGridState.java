// Stand-in for the platform class kd.bos.form.control.EntryGridState: paging and selection of a grid.
package kd.bos.form.control;

public class EntryGridState {
    private int pageRows = 20;
    private int currentPageIndex = 1;
    private int[] selectedRows = new int[0];

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
