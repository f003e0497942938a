package com.pelrarel.ignition.application.login.view;

import android.os.Bundle;

import com.pelrarel.ignition.application.view.TitleBarActivity;

/**
 * This is the base Activity for all Logical IL Login activities.
 *
 */
public class BaseLoginTitleBarActivity extends TitleBarActivity
{
    /**
     * Adds nothing yet; login screens share one base so behaviour common to them can be put here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

}
