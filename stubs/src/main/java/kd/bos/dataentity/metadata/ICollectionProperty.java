// Stand-in for the platform class kd.bos.dataentity.metadata.ICollectionProperty: a property that holds rows (an entry).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
