// Stand-in for the platform class kd.bos.metadata.entity.businessfield.BasedataField: a base-data field in the
// designer metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    private static final long serialVersionUID = 1L;

    public void setViewDetail(boolean viewDetail) {
    }
}
