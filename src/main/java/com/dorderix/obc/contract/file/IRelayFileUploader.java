package com.dorderix.obc.contract.file;

/**
 * Describes an interface that provides methods for uploading files to an XRS Relay.
 * 
 * File Upload Path: OBC to TE 
 */
public interface IRelayFileUploader extends IRtBaseFileUploader
{
}
