// Stand-in for the platform class kd.bos.form.ShowType: how a shown form is opened.
package kd.bos.form;

public enum ShowType {
    Floating, InContainer, MainNewTabPage, Modal
}
