package kd.hr.hdm.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The start: does the platform's part for one scheduled task. It loads a JSON data file
 * ({"entity": [{field: value, ...}, ...]}, a reference given as the referenced id, an entry as a list of rows)
 * into the in-memory store, runs the named task as the scheduler would, and prints the rows of those entities.
 * Usage: ScheduleStart TASK_CLASS DATA_FILE
 */
public class ScheduleStart {

    public static void main(String[] args) throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        for (String entity : data.keySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject dy = helper.generateEmptyDynamicObject();
                fill(dy, (JSONObject) row);
                helper.saveOne(dy);
            }
        }
        AbstractTask task = (AbstractTask) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), new HashMap<>());
        for (String entity : data.keySet()) {
            System.out.println(entity + ":");
            for (DynamicObject row : new HRBaseServiceHelper(entity).query("", null, "id")) {
                System.out.println("  " + row.getValues());
            }
        }
    }

    private static void fill(DynamicObject dy, JSONObject row) {
        for (Map.Entry<String, Object> field : row.entrySet()) {
            if (field.getValue() instanceof JSONArray) {
                DynamicObjectCollection entries = dy.getDynamicObjectCollection(field.getKey());
                for (Object entry : (JSONArray) field.getValue()) {
                    fill(entries.addNew(), (JSONObject) entry);
                }
            } else if (field.getValue() instanceof Integer) {
                // whole numbers (ids, references) are held as long, as the platform holds them
                dy.set(field.getKey(), ((Integer) field.getValue()).longValue());
            } else {
                dy.set(field.getKey(), field.getValue());
            }
        }
    }
}
