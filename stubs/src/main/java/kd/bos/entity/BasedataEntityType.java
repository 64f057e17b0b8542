// Stand-in for the platform class kd.bos.entity.BasedataEntityType: the type of a base-data entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name, DataEntityPropertyCollection properties, String mainOrg, String alias) {
        super(name, properties, mainOrg, alias);
    }
}
