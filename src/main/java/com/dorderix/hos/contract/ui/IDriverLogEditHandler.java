/*
 * Declares a callback invoked with the view, position and driver log entry to edit.
 */
package com.dorderix.hos.contract.ui;

import android.view.View;

import com.dorderix.driverlog.contract.IDriverLogEntry;

public interface IDriverLogEditHandler
{
    void onEdit( View view, int position, IDriverLogEntry logEntry );
}
