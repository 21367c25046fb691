// Stand-in for the platform class kd.bos.dataentity.entity.OrmLocaleValue: a multi-language field value.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }
}
