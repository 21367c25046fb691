// Stand-in for the platform class kd.bos.metadata.form.container.FlexPanelAp: flex panel layout metadata with its child items.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();
    private String justifyContent;
    private String alignItems;
    private String direction;
    private boolean wrap;

    public List<ControlAp> getItems() { return items; }
    public void setJustifyContent(String justifyContent) { this.justifyContent = justifyContent; }
    public void setAlignItems(String alignItems) { this.alignItems = alignItems; }
    public void setDirection(String direction) { this.direction = direction; }
    public void setWrap(boolean wrap) { this.wrap = wrap; }
}
