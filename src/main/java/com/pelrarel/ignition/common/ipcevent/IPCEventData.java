package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.ByteConversion;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

/**
 * Base class of event data.
 */
public abstract class IPCEventData extends EventData
{
  //The event will be sent within send time +/- ElasticTime
  protected final static int ElasticTime = 1;
  //The timespan between two events
  protected final static int EventSendTimeSpan = 180;

  private static final long serialVersionUID = 5273633802747540239L;
  private static final String KEY_EVENT_NAME = "cmd";
  private static final String KEY_EVENT_VERSION = "version";

  /**
   * Constructor with event name and version.
   *
   * @param eventName
   * @param eventVersion
   */
  public IPCEventData(String eventName, int eventVersion)
  {
    super(eventName, eventVersion);
  }

  /**
   * Output format is "cmd" and "version" parameters, then ";body;".
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    StringUtils.appendParameter(sb, KEY_EVENT_NAME, getEventName());
    StringUtils.appendParameter(sb, KEY_EVENT_VERSION, getEventVersion());
    sb.append(";").append(getBodyString()).append(";");
    return sb.toString();
  }

  /**
   * Produces the data to be sent: a short length header followed by the string bytes.
   *
   * @return the bytes to send
   */
  public byte[] getSendBytes()
  {
    String stringData = this.toString();
    // Uses the platform default charset, so the byte count can differ from the character count.
    byte[] stringBytes = stringData.getBytes();

    // The header holds the character count, not the byte count, and is cast to short, so text over
    // 32767 characters overflows it.
    short stringBytesLen = (short)stringData.length();
    byte[] headBytes = ByteConversion.shortToByteArray(stringBytesLen);

    byte[] buffer = new byte[headBytes.length + stringBytesLen];
    System.arraycopy(headBytes, 0, buffer, 0, headBytes.length);
    // Copies stringBytesLen bytes; with multibyte characters this cuts off the tail of the text.
    System.arraycopy(stringBytes, 0, buffer, headBytes.length, stringBytesLen);
    return buffer;
  }

  /**
   * Override this in derived class to send proper body data.
   *
   * @return the body data
   */
  public abstract String getBodyString();

  /**
   * Return true if this callback event can be triggered, otherwise return false. Implemented by every child class
   * related to specific IPCEventData classes.
   *
   * @param callback
   *
   * @return true if the callback event can be triggered
   */
  public abstract boolean canBeTriggered(CallbackEvent callback);

}
