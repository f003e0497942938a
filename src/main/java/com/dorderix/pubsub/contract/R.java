package com.dorderix.pubsub.contract;

public final class R {
    private R() { }
}
