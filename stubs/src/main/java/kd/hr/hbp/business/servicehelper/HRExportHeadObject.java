// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRExportHeadObject: one column (key and title) of an export.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {

    private final String key;
    private final String title;

    public HRExportHeadObject(String key, String title) {
        this.key = key;
        this.title = title;
    }
}
