package com.dorderix.hos.contract.ui;

/**
 * An interface that is used to generate log entry identifiers
 */
public interface ILogEntryIdGenerator
{
    /**
     * The length of the alphabet
     */
    int ALPHABET_LENGTH = 52;

    /**
     * Used to generate a Log Entry Identifier to fill in to the log entry ID of an IDriverLogEntry
     *
     * @param seqNum  The log identifier that is used to fill in to the index of special characters
     * @return  Returns the generated Log Entry Identifier
     */
    String generateLogEntryId( int seqNum );
}
