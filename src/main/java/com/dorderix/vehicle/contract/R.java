package com.dorderix.vehicle.contract;

public final class R {
    private R() { }
}
