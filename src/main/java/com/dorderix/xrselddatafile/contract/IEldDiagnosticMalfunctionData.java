/*
 * ELD record that adds a single-character diagnostic or malfunction code.
 */
package com.dorderix.xrselddatafile.contract;

public interface IEldDiagnosticMalfunctionData extends IEldData
{
    char getDiagnosticMalfunctionCode();
}
