/*
 * Holds the reply to one RPC request: the driver id, the id of the message being answered, the
 * called signature, a numeric error code, a status word and a result string. The constructor
 * derives the status from the code, with 0 giving "Success" and any other value giving "Failed".
 * The setters change single fields, so setResponseErrorCode does not update the status. The
 * constants supply form names, field names, status words, the error codes 0 to 3, and message
 * templates for String.format.
 */
package com.pelrarel.ignition.application.diagnostic.rpc;

/**
 * This class represents a known RPC call response that needs to be sent to XRS.
 * 
 * 
 */
public class RPCResponse
{
   public static final String FROM_NAME_SYSTEM_METHOD_CALL_RESPONSE = "SysRPCMethodCallResponse";
   public static final String FROM_NUMBER_SYSTEM_METHOD_CALL_RESPONSE = "Sys_1001";

   public static final String FORM_RESPONSE_FIELD_NAME_METHOD_CALLED = "MethodCalled";
   public static final String FORM_RESPONSE_FIELD_NAME_RESPONSE_STATUS = "ResponseStatus";
   public static final String FORM_RESPONSE_FIELD_NAME_RESPONSE_ERROR_CODE = "ResponseErrorCode";
   public static final String FORM_RESPONSE_FIELD_NAME_RESULT = "Result";

   public static final String RESPONSE_STATUS_SUCCESS = "Success";
   public static final String RESPONSE_STATUS_FAILED = "Failed";

   /**
    * Positional templates take the method signature as argument 1, and the parameter template also
    * takes the offending detail as argument 2.
    */
   public static final String RESPONSE_ERROR_MESSAGE_CLASS_NOT_FOUND = "Class Not Found for %1$s";
   public static final String RESPONSE_ERROR_MESSAGE_METHOD_NOT_FOUND = "Method Not Found for %1$s";
   public static final String RESPONSE_ERROR_MESSAGE_PARAMETER_NOT_CORRECT = "Parameter Not Correct for %1$s: %2$s";

   /**
    * The codes line up with the three parse failures in RPCRequest plus success.
    */
   public static final int RESPONSE_CODE_SUCCESS = 0;
   public static final int RESPONSE_CODE_ERROR_CLASS_NOT_FOUND = 1;
   public static final int RESPONSE_CODE_ERROR_METHOD_NOT_FOUND = 2;
   public static final int RESPONSE_CODE_ERROR_PARAMETER_NOT_CORRECT = 3;

   private String mDriverId;
   private String mRepliedMessageId;
   private String mMethodCalled;
   private String mResponseStatus = RESPONSE_STATUS_SUCCESS;
   private int mResponseErrorCode;
   private String mResult;

   public RPCResponse(String repliedMessageId, String driverId, String methodCalled,
            int responseErrorCode, String result)
   {
      mDriverId = driverId;
      mRepliedMessageId = repliedMessageId;
      mMethodCalled = methodCalled;
      mResponseErrorCode = responseErrorCode;
      // Only the exact success code counts as success; any other value, including undefined ones
      // such as 7 or -1, marks the response as failed.
      if (responseErrorCode == RESPONSE_CODE_SUCCESS)
      {
         mResponseStatus = RESPONSE_STATUS_SUCCESS;
      }
      else
      {
         mResponseStatus = RESPONSE_STATUS_FAILED;
      }
      mResult = result;
   }

   /**
    * Renders the method, status, code and result on four lines and leaves out both ids; a null
    * result prints as "null".
    */
   @Override
   public String toString()
   {
      StringBuilder buf = new StringBuilder();

      buf.append("Method Called=");
      buf.append(getMethodCalled());
      buf.append('\n');
      buf.append("Response Status=");
      buf.append(mResponseStatus);
      buf.append('\n');
      buf.append("Response Error Code=");
      buf.append(mResponseErrorCode);
      buf.append('\n');
      buf.append("Result=");
      buf.append(mResult);

      return buf.toString();
   }

   public String getMethodCalled()
   {
      return mMethodCalled;
   }

   public void setMethodCalled(String methodCalled)
   {
      mMethodCalled = methodCalled;
   }

   public String getResponseStatus()
   {
      return mResponseStatus;
   }

   public void setResponseStatus(String responseStatus)
   {
      mResponseStatus = responseStatus;
   }

   public int getResponseErrorCode()
   {
      return mResponseErrorCode;
   }

   /**
    * Gives the decimal text of the code, e.g. 3 becomes "3".
    */
   public String getResponseErrorCodeString()
   {
      return String.valueOf(mResponseErrorCode);
   }

   public void setResponseErrorCode(int responseErrorCode)
   {
      mResponseErrorCode = responseErrorCode;
   }

   public String getResult()
   {
      return mResult;
   }

   public void setResult(String result)
   {
      mResult = result;
   }

   public String getDriverId()
   {
      return mDriverId;
   }

   public void setDriverId(String driverId)
   {
      mDriverId = driverId;
   }

   /**
    * Reads the same field that setRepliedMessageId writes, even though the two names differ.
    */
   public String getRepliedRPCCallMessageId()
   {
      return mRepliedMessageId;
   }

   public void setRepliedMessageId(String repliedMessageId)
   {
      mRepliedMessageId = repliedMessageId;
   }
}
