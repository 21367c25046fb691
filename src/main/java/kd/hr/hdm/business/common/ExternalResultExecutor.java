package kd.hr.hdm.business.common;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;

/**
 * Reads the answer of an external call made for a batch of imported rows.
 */
public class ExternalResultExecutor {

    private static final Log LOGGER = LogFactory.getLog(ExternalResultExecutor.class);

    /**
     * The function answers the "data" of a successful result. For a missing result, or one whose
     * "success" is false, it records errMsg under the scene on every row the filter passes and
     * answers null.
     */
    public static BiFunction<List<EntryImportWrapper>, Map<String, Object>, Object> execute(
            Predicate<EntryImportWrapper> rowFilter, String scene, String errMsg) {
        return (importSource, invokeResult) -> {
            if (invokeResult == null || Boolean.FALSE.equals(invokeResult.get("success"))) {
                LOGGER.error("ExternalResultExecutor {} failed, result:{}", scene, invokeResult);
                importSource.stream().filter(rowFilter).forEach(temp -> temp.setCompleteValidResult(scene, errMsg));
                return null;
            }
            return invokeResult.get("data");
        };
    }
}
