/*
 * Reports how far the sending of an event got, from not sent to sent successfully.
 */
package com.pelrarel.ignition.notification;

public enum EventSendResult
{
  NotSent,
  SentButNotDisplayed,
  SentSuccessfully,
  Sending
}
