// Stand-in for the platform class kd.bos.form.control.events.ISuportClick: a source of click events.
package kd.bos.form.control.events;

public interface ISuportClick {
    void addClickListener(ClickListener listener);

    void addItemClickListener(ItemClickListener listener);

    void click();
}
