package kd.hr.hdm.business.domain.transfer.service;

/**
 * A function of three arguments, used for the form field checks that take the view, the model and
 * the row index.
 */
@FunctionalInterface
public interface HdmFunction<A, B, C, R> {

    R apply(A a, B b, C c);
}
