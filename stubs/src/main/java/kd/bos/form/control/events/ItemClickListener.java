// Stand-in for the platform class kd.bos.form.control.events.ItemClickListener: told before and on a click of a
// toolbar or menu item.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
