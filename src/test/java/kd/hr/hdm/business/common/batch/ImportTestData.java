/*
 * Builds inputs and reads outputs for the import tests. It makes JSON reference cells given by
 * number, copy-on-write batches of wrappers and the error-free subset of a batch. It also reads
 * back the id a build wrote into a cell and makes dates at midnight.
 */
package kd.hr.hdm.business.common.batch;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;


/** Cells shared by the import tests. */
public final class ImportTestData {

    private ImportTestData() {
    }

    /** An imported reference cell given by its number. */
    public static JSONObject number(String number) {
        JSONObject object = new JSONObject();
        object.put("number", number);
        return object;
    }

    /**
     * The rows are copied into a new list, the same list type errorFree returns.
     */
    public static CopyOnWriteArrayList<EntryImportWrapper> batch(EntryImportWrapper... rows) {
        return new CopyOnWriteArrayList<>(rows);
    }

    /**
     * A row counts as error-free when its validate result is empty. The result is a new list, and
     * the input list is left unchanged.
     */
    public static CopyOnWriteArrayList<EntryImportWrapper> errorFree(CopyOnWriteArrayList<EntryImportWrapper> rows) {
        return rows.stream().filter(row -> row.getValidateContext().getValidateResult().isEmpty())
                .collect(Collectors.toCollection(CopyOnWriteArrayList::new));
    }

    /** The id a build put on a reference cell. */
    public static long id(JSONObject row, String field) {
        // getLongValue gives 0 when the cell has no id. A missing cell makes getJSONObject return
        // null, so this throws.
        return row.getJSONObject(field).getLongValue("id");
    }

    /**
     * month is 1-based, so (2024, 3, 1) is the first of March. The result is a Timestamp at 00:00
     * local time.
     */
    public static Date day(int year, int month, int day) {
        return java.sql.Timestamp.valueOf(java.time.LocalDate.of(year, month, day).atStartOfDay());
    }
}
