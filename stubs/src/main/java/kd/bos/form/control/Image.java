// Stand-in for the platform class kd.bos.form.control.Image: an image control that keeps its URL.
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public Image() {
    }

    public Image(String key) {
        super(key);
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
