// Stand-in for the platform class kd.hr.impt.common.dto.ImportLog: collects the row errors an import validator writes.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportLog {

    private final List<String> rowLogs = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowLogs.add(sheetName + "[" + startIndex + "-" + endIndex + "]: " + message);
    }

    public List<String> getRowLogs() {
        return rowLogs;
    }
}
