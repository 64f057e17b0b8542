// Stand-in for the platform class kd.bos.metadata.entity.EntityMetadata: the designer metadata of an entity.
package kd.bos.metadata.entity;

public class EntityMetadata {
}
