// Stand-in for the platform enum kd.bos.lang.Lang: the user interface languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
