// Stand-in for the platform class kd.bos.form.events.HyperLinkClickListener: told of hyperlink clicks in an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
