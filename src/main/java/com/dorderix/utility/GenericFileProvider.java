/*
 * FileProvider subclass exposing a provider-name suffix constant for content URIs.
 */
package com.dorderix.utility;

import androidx.core.content.FileProvider;

public final class GenericFileProvider extends FileProvider
{
    public static final String URI_PROVIDER_NAME = ".utility.library.provider";
}
