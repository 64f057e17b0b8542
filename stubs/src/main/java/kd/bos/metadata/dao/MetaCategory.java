// Stand-in for the platform class kd.bos.metadata.dao.MetaCategory: the kinds of designer metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
