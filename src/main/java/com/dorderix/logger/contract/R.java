package com.dorderix.logger.contract;

public final class R {
	private R() {}
}
