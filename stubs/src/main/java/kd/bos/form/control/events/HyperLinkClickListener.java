// Host stand-in: HyperLinkClickListener, told of clicks on a hyperlink field or grid cell.
package kd.bos.form.control.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
