package com.dorderix.busevents.contract.application;

/**
 * Event signalling that archive sets need to be cleaned up.
 */
public class ArchiveSetCleanup { }
