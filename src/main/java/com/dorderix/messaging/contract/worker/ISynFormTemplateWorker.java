/*
 * Two string keys, one for a successful form template sync and one for an unavailable network.
 */
package com.dorderix.messaging.contract.worker;

public interface ISynFormTemplateWorker {
	public final static String SYN_FORM_TEMPLATE_WORKER = "com.dorderix.messaging.worker.success";
	public final static String SYN_FORM_TEMPLATE_WORKER_NETWORK_NOT_AVAILABLE = "com.dorderix.messaging.worker.network.not.available";
}
