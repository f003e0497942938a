/*
 * Declares reading, writing and deleting named stores holding lists of text lines.
 */
package com.pelrarel.ignition.lib.util;

import java.util.List;

public interface IRecStoreUtils
{
  List<String> readTextStorage(String recStoreName);
  boolean writeTextStorage(String recStoreName, List<String> data);
  void deleteRecordStore(String recStoreName);
}
