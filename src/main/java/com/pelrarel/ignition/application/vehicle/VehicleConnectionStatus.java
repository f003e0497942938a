/*
 * Serializable holder for one connection's status code, begin time and error code, with the enums
 * for the possible codes.
 */
package com.pelrarel.ignition.application.vehicle;

import com.dorderix.utility.datetime.DTDateTime;

import java.io.Serializable;

/**
 * Stores information about a single vehicle connection.
 *
 */
public class VehicleConnectionStatus implements Serializable
{
  /**
   * A fixed serial version keeps serialized instances readable while the class stays compatible.
   */
  private static final long serialVersionUID = 2934085157830894010L;

  private StatusCode status;
  private DTDateTime beginTime;
  private ErrorCode errorCode;

  /**
   * Status starts as Unknown, while begin time and error code stay null until their setters are
   * called.
   */
  public VehicleConnectionStatus()
  {
    status = StatusCode.Unknown;
  }

  public StatusCode getStatus()
  {
    return status;
  }

  public void setStatus(StatusCode status)
  {
    this.status = status;
  }

  public DTDateTime getBeginTime()
  {
    return beginTime;
  }

  public void setBeginTime(DTDateTime beginTime)
  {
    this.beginTime = beginTime;
  }

  public ErrorCode getErrorCode()
  {
    return errorCode;
  }

  public void setErrorCode(ErrorCode errorCode)
  {
    this.errorCode = errorCode;
  }

  public enum StatusCode
  {
    Unknown,
    Success,
    Failure
  }

  public enum ErrorCode
  {
    Success,
    FailureToConnect,
    FailureOfProduceAVLS
  }
}
