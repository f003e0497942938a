/*
 * Checked exception raised when an argument key lacks a recognised type prefix.
 */
package com.dorderix.platform.ot.logger.core.exceptions;

public class ArgumentException extends Exception {
}
