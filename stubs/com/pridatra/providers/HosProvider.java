package com.pridatra.providers;

/**
 * Stand-in for the Drive SDK's HOS provider (com.pridatra, an outside SDK that is not available):
 * the host app answers e-inspection requests through it.
 */
public interface HosProvider {
    /**
     * Sends the ELD file to the authority and returns the submission's GUID.
     */
    String sendEldFile(String fmcsaComment, String dwSubmissionId) throws Exception;

    String sendEldFile(String eldFileData) throws Exception;

    /**
     * Returns the HOS data of the given type as a JSON object text.
     */
    String getHosData(String dataType) throws Exception;
}
