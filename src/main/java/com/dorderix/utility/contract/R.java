package com.dorderix.utility.contract;

public final class R
{
    private R()
    {
    }
}
