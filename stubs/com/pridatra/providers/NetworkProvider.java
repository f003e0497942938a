package com.pridatra.providers;

import com.pridatra.AbstractDriveManager;
import com.pridatra.model.Response;

import java.util.Map;

/**
 * Stand-in for the Drive SDK's network provider (com.pridatra, an outside SDK that is not
 * available): posts the engine's replication data to the partner's service.
 */
public interface NetworkProvider {
    void postAsync(String url, Map<String, String> headers, String body, String credentialId, String token,
                   AbstractDriveManager.AddReplResponse callback);

    Response postSync(String url, Map<String, String> headers, String body, String credentialId, String token);
}
