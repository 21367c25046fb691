// Stand-in for the platform class kd.bos.dataentity.entity.LocaleString: a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString implements java.io.Serializable {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
