package kd.hr.hdm.business.common.batch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Turns the base-data numbers of imported rows into ids through a chain of handlers. Handlers are
 * registered in stages. Each stage runs phase by phase: cacheNumnbers of every handler on every
 * row, then listAllIdByNumber of every handler on the batch, then number2Id of every handler on
 * every row, handlers always in registration order. A later stage starts only when the stage
 * before it is complete, so its handlers can read the ids the earlier stage wrote.
 */
public abstract class EntryImportNumberToIdBO {

    private static final Log LOGGER = LogFactory.getLog(EntryImportNumberToIdBO.class);

    /**
     * Handlers by simple class name, in registration order.
     */
    private final Map<String, AbstractImportHandler> executeHandler = new LinkedHashMap<>(16);

    private final List<List<AbstractImportHandler>> stages = new ArrayList<>(2);

    /**
     * Opens a new stage; handlers registered after this call run in it.
     */
    protected void newStage() {
        stages.add(new ArrayList<>(8));
    }

    protected void registerHandler(AbstractImportHandler handler) {
        if (stages.isEmpty()) {
            newStage();
        }
        stages.get(stages.size() - 1).add(handler);
        executeHandler.put(handler.getClass().getSimpleName(), handler);
    }

    public Map<String, AbstractImportHandler> getExecuteHandler() {
        return Collections.unmodifiableMap(executeHandler);
    }

    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> number2Id() {
        return importSource -> {
            for (List<AbstractImportHandler> stage : stages) {
                LOGGER.info("EntryImportNumberToIdBO stage of {} handlers, {} rows", stage.size(), importSource.size());
                importSource.forEach(row -> stage.forEach(handler -> handler.cacheNumnbers(row)));
                stage.forEach(handler -> handler.listAllIdByNumber().apply(importSource));
                importSource.forEach(row -> stage.forEach(handler -> handler.number2Id(row)));
            }
            return importSource;
        };
    }
}
