/*
 * Contract with one no-argument close method, declared without checked exceptions.
 */
package com.dorderix.utility.contract;

public interface ICloseable
{
    void close();
}
