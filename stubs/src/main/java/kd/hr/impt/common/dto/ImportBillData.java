// Stand-in for the platform class kd.hr.impt.common.dto.ImportBillData: one imported row, its data by entity and its sheet position.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, String sheetName, int startIndex, int endIndex) {
        this.data = data;
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /** The JSON of a base-data field, looked up in the row's data of each entity. */
    public Object getBaseDataJson(String field) {
        for (Object entityData : data.values()) {
            if (entityData instanceof JSONObject && ((JSONObject) entityData).containsKey(field)) {
                return ((JSONObject) entityData).get(field);
            }
        }
        return data.get(field);
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
