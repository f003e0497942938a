/*
 * Final subclass adding no members to DriverLogEntrySection; only its type sets it apart.
 */
package com.dorderix.hos.ui.logview.holder;

import com.dorderix.hos.ui.logview.model.DriverLogEntrySection;

public final class EmptyDriverLogEntry extends DriverLogEntrySection
{
}
