// Stand-in for the platform class kd.bos.algo.datatype.ObjectType: the Object column type (DataType.ObjectType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class ObjectType extends DataType {
    private static final long serialVersionUID = 1L;

    public ObjectType() {
        super("Object");
    }
}
