package com.dorderix.obc.contract.rt2.file;

import com.dorderix.obc.contract.file.IRtBaseFileUploader;

/**
 * Describes an interface that provides methods for uploading files to an RT2.
 * 
 * File Upload Path: OBC to TE 
 */
public interface IRt2FileUploader extends IRtBaseFileUploader
{
}
