/*
 * Names the service ids from None through Last; no values are given, so any numeric use depends on
 * declaration order.
 */
package com.dorderix.ProtoCodec.include;

/**
 * @ingroup ProtoCodec-include
 * Service IDs
 */
public enum ServiceId{
	None,
	CoreService,
	PapiService,
	VehicleService,
	ConnectionService,
	DataAcquisitionService,
	ConfigurationService,
	NtpService,
	GomService,
	SystemStateService,
	VdsDatTranslationService,
	PositionApplication,
	BendixSafetyApplication,
	CdsApplication,
	PanicApplication,
	Last
}
