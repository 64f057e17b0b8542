// Stand-in for the platform class kd.bos.list.ListShowParameter: opens the list of a bill or base-data entity, also as
// F7. The display options (app, filter panels, approved/used rows, use org) have no effect here.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
    private boolean multiSelect;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setAppId(String appId) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }

    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIdCollection.addLinkQueryPkId(pkId);
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public void setShowApproved(boolean showApproved) {
    }

    public void setShowUsed(boolean showUsed) {
    }

    /**
     * This stub ignores the flag, while the platform's ListShowParameter keeps it for the F7 list
     * it opens.
     */
    public void setF7ClickByFilter(boolean f7ClickByFilter) {
    }

    public void setUseOrgId(long useOrgId) {
    }
}
