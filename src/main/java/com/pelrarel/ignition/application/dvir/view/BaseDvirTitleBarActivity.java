/*
 * Shared base class for the DVIR title-bar screens. Its onCreate only passes creation through to
 * TitleBarActivity.
 */
package com.pelrarel.ignition.application.dvir.view;

import android.os.Bundle;

import com.pelrarel.ignition.application.view.TitleBarActivity;

public class BaseDvirTitleBarActivity  extends TitleBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
