// Stand-in for the platform class kd.bos.metadata.form.control.EntryFieldAp: the appearance of an entry column.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
    private static final long serialVersionUID = 1L;
}
