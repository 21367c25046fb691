// Stand-in for the platform class kd.bos.metadata.form.control.ImageAp: image control metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {
    private String imageKey;

    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
}
