/*
 * Declares a service type that requires no methods of its implementations.
 */
package gov.df.f_ebank.api.planagentenbillcreate;

public interface IPlanAgentenBillCreate {

}
