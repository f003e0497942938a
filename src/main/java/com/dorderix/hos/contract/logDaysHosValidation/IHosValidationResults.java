/*
 * Empty interface with no methods; implementers share only its type.
 */
package com.dorderix.hos.contract.logDaysHosValidation;

public interface IHosValidationResults {
}
