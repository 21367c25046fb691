// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRExportDataHelper: gives a download URL for an export.
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class HRExportDataHelper {

    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> rows,
            List<HRExportHeadObject> heads) throws IOException {
        return "/export/" + fileName + ".xlsx";
    }
}
