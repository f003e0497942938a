/*
 * Read-only view of a rule record: its operating zone and rule id.
 */
package com.pelrarel.ignition.session.model;

public interface IRuleHistory
{
    String getOperatingZone();
    String getRuleId();
}
