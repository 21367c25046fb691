// Stand-in for the platform class kd.bos.dataentity.exception.ORMDesignException: unchecked error about an entity's design (e.g. an unknown property).
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
    public ORMDesignException(String message) {
        super(message);
    }
}
