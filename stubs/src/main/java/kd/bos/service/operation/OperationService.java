// Stand-in for the platform class kd.bos.service.operation.OperationService: only its name is used, as a service name.
package kd.bos.service.operation;

public class OperationService {
}
