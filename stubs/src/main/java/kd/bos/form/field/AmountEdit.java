// Stand-in for the platform class kd.bos.form.field.AmountEdit: the edit control of an amount field.
package kd.bos.form.field;

public class AmountEdit extends DecimalEdit {
}
