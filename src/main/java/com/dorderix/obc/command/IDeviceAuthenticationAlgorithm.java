package com.dorderix.obc.command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Authentication strategy used by the device authentication command: it builds the challenge
 * payload and checks the reply. The constants below are the protocol levels the command switches
 * on.
 */
public interface IDeviceAuthenticationAlgorithm {

    /** Android phone is not using Sha256 protocol. */
    int PROTOCOL_ERROR = -1;

    /** Using Sha256 protocol with default company ID. */
    int SHA_256_PROTOCOL_DEFAULT_ID = 4;

    /** Using Sha256 protocol with explicit company ID. */
    int SHA_256_PROTOCOL_COMPANY_ID = 5;


    /**
     * Authentication protocol level.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ProtocolLevel { }


    /**
     * Gets the payload for authentication challenge.
     * @return the payload.
     */
    byte[] getPayload();


    /**
     * Return true if challenge result is authenticated.
     * @param responsePayload response from authentication challenge.
     * @return true if authenticated, otherwise false.
     */
    boolean isAuthenticated(byte[] responsePayload);
}
