package com.dorderix.obc.contract.rt2.response;

/**
 * Wraps the outcome of an RT2 greeting so that implementations can carry more detail than a bare
 * boolean.
 */
public interface ISendGreetingResult
{
    // <editor-fold defaultstate="collapsed" desc="Public Methods">

    /**
     * Gets the result of the greeting.
     *
     * @return True if the greeting succeeded, false otherwise.
     */
    public boolean getResult();

    // </editor-fold>

}
