/*
 * Built data file: its name, its lines, an authentication value and a separate list of
 * Canadian-format lines.
 */
package com.dorderix.xrselddatafile.contract;

import java.util.List;

public interface IEldDataFile
{
    String getEldDataFileName();

    List<String> getEldDataFileLines();

    String getEldAuthenticationValue();

    List<String> getCanadianEldDataFileLines();
}
