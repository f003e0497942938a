/*
 * Receives a HOSRulesResults through setRules.
 */
package com.pelrarel.ignition.application.hos.rule;

public interface iRulesInterface
{
  public void setRules(HOSRulesResults rulesResults);
}
