/*
 * Turns an incoming form message into a call description: a module name, a method name, a declared
 * parameter count and eight positional parameter strings, kept together with the original message
 * and its driver id. The constructor runs parseRPCData once, and that reads every field through
 * getFieldData. Parsing throws if the count is present but not numeric, or if the module or the
 * method is empty, checked in that order. getRpcMethodCalled builds a signature such as
 * "Gps.Reset(1, 2)" that the parse exceptions also carry. getParameterStr joins the parameters
 * without separators.
 */
package com.pelrarel.ignition.application.diagnostic.rpc;

import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.diagnostic.exception.RPCClassNotFoundException;
import com.pelrarel.ignition.application.diagnostic.exception.RPCMethodNotFoundException;
import com.pelrarel.ignition.application.diagnostic.exception.RPCParameterNotCorrectException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a known RPC call that needs to be executed on XRS.
 * 
 * 
 */
public class RPCRequest
{
   public static final String FORM_FIELD_NAME_PARAMETER_COUNT = "ParameterCount";
   public static final String FORM_FIELD_NAME_PARAMETER_8 = "Parameter8";
   public static final String FORM_FIELD_NAME_PARAMETER_7 = "Parameter7";
   public static final String FORM_FIELD_NAME_PARAMETER_6 = "Parameter6";
   public static final String FORM_FIELD_NAME_PARAMETER_5 = "Parameter5";
   public static final String FORM_FIELD_NAME_PARAMETER_4 = "Parameter4";
   public static final String FORM_FIELD_NAME_PARAMETER_3 = "Parameter3";
   public static final String FORM_FIELD_NAME_PARAMETER_2 = "Parameter2";
   public static final String FORM_FIELD_NAME_PARAMETER_1 = "Parameter1";
   public static final String FORM_FIELD_NAME_PARAMETERS = "Parameters";
   public static final String FORM_FIELD_NAME_METHOD = "Method";
   public static final String FORM_FIELD_NAME_MODULE = "Module";

   public static final String FROM_NUMBER_SYSTEM_METHOD_CALL = "Sys_1000";

   private List<String> mParameterList;

   private String mModule;
   private String mMethod;
   private int mParameterCount;
   private String mDriverId;

   private IFormMessage mRawRPCCallFormMessage;

   public RPCRequest(IFormMessage formMessage) throws RPCClassNotFoundException, RPCMethodNotFoundException,
            RPCParameterNotCorrectException
   {
      // The raw message is stored before parsing, so it is set even on the path that ends in an
      // exception.
      mRawRPCCallFormMessage = formMessage;
      parseRPCData(formMessage);
   }

   private void parseRPCData(IFormMessage formMessage) throws RPCClassNotFoundException,
            RPCMethodNotFoundException, RPCParameterNotCorrectException
   {
      String parameter1 = null;
      String parameter2 = null;
      String parameter3 = null;
      String parameter4 = null;
      String parameter5 = null;
      String parameter6 = null;
      String parameter7 = null;
      String parameter8 = null;
      String parameterCountStr = null;

      // Fields are assigned one by one as they are read, so a later exception's signature already
      // reflects the module and method read here.
      mDriverId = formMessage.getDriverId();
      IFormMessageData formData = formMessage.getFormMessageData();

      mModule = getFieldData(formData, FORM_FIELD_NAME_MODULE);
      mMethod = getFieldData(formData, FORM_FIELD_NAME_METHOD);
      parameterCountStr = getFieldData(formData, FORM_FIELD_NAME_PARAMETER_COUNT);
      parameter1 = getFieldData(formData, FORM_FIELD_NAME_PARAMETER_1);
      parameter2 = getFieldData(formData, FORM_FIELD_NAME_PARAMETER_2);
      parameter3 = getFieldData(formData, FORM_FIELD_NAME_PARAMETER_3);
      parameter4 = getFieldData(formData, FORM_FIELD_NAME_PARAMETER_4);
      parameter5 = getFieldData(formData, FORM_FIELD_NAME_PARAMETER_5);
      parameter6 = getFieldData(formData, FORM_FIELD_NAME_PARAMETER_6);
      parameter7 = getFieldData(formData, FORM_FIELD_NAME_PARAMETER_7);
      parameter8 = getFieldData(formData, FORM_FIELD_NAME_PARAMETER_8);

      // After parsing, the list always holds exactly eight entries in field order, with null for
      // absent fields, whatever the declared count is.
      mParameterList = new ArrayList<String>();
      mParameterList.add(parameter1);
      mParameterList.add(parameter2);
      mParameterList.add(parameter3);
      mParameterList.add(parameter4);
      mParameterList.add(parameter5);
      mParameterList.add(parameter6);
      mParameterList.add(parameter7);
      mParameterList.add(parameter8);

      // A missing or empty count leaves mParameterCount at its default 0, so the signature then
      // lists no parameters.
      if (!StringUtils.isEmpty(parameterCountStr))
      {
         try
         {
            // "3" becomes 3; a value such as "x" throws, is caught below and is rethrown as a
            // parameter error with the field name and the raw text.
            mParameterCount = Integer.valueOf(parameterCountStr);
         }
         catch (Exception ex)
         {
            // mParameterCount is still 0 here, so the signature shows empty parentheses, e.g.
            // "Gps.Reset()".
            throw new RPCParameterNotCorrectException(getRpcMethodCalled(),
                     FORM_FIELD_NAME_PARAMETER_COUNT, parameterCountStr);
         }
      }

      // Module is checked before method, so a message missing both reports the class error; an
      // absent module appears as "null" in the signature because StringBuilder appends a null
      // String that way.
      if (StringUtils.isEmpty(mModule))
      {
         throw new RPCClassNotFoundException(getRpcMethodCalled(), "");
      }
      if (StringUtils.isEmpty(mMethod))
      {
         throw new RPCMethodNotFoundException(getRpcMethodCalled(), "");
      }
   }

   /**
    * Returns null when the form has no field of that name; otherwise it returns the field's text
    * passed through StringUtils.trimAll.
    */
   private String getFieldData(IFormMessageData formMessageData, String fieldName)
   {
      IFormFieldData fieldData = formMessageData.getFieldDataByFieldName(fieldName);
      if (fieldData != null)
      {
         return StringUtils.trimAll(fieldData.getFieldData());
      }

      return null;
   }

   public String getModule()
   {
      return mModule;
   }

   public void setModule(String module)
   {
      mModule = module;
   }

   public String getMethod()
   {
      return mMethod;
   }

   public void setMethod(String method)
   {
      mMethod = method;
   }

   public int getParameterCount()
   {
      return mParameterCount;
   }

   public void setParameterCount(int parameterCount)
   {
      mParameterCount = parameterCount;
   }

   public List<String> getParameterList()
   {
      return mParameterList;
   }

   public void setParameterList(List<String> parameterList)
   {
      mParameterList = parameterList;
   }

   /**
    * Concatenates only the non-empty entries with no separator and ignores mParameterCount, e.g.
    * ["a", null, "b", …] gives "ab"; a null or empty list gives "".
    */
   public String getParameterStr()
   {
      String parameterStr = "";

      if (mParameterList != null && !mParameterList.isEmpty())
      {
         StringBuilder strBuf = new StringBuilder();
         for (String param : mParameterList)
         {
            if (!StringUtils.isEmpty(param))
            {
               strBuf.append(param);
            }
         }

         parameterStr = strBuf.toString();
      }

      return parameterStr;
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
    * Lists the first mParameterCount entries, e.g. module "Gps", method "Reset", count 3 and
    * entries "1", "2", null give "Gps.Reset(1, 2, null)". A count above the list size pads with
    * empty strings, and a count of zero or below gives "()".
    */
   public String getRpcMethodCalled()
   {
      StringBuilder strBuf = new StringBuilder();
      strBuf.append(mModule);
      strBuf.append(".");
      strBuf.append(mMethod);
      strBuf.append("(");
      // Becomes true after the first parameter, so ", " is written before every later parameter
      // but never before the first.
      boolean firstOne = false;
      String parameter = "";
      for (int i = 0; i < mParameterCount; i++)
      {
         if (i < mParameterList.size())
         {
            parameter = mParameterList.get(i);
         }
         else
         {
            parameter = "";
         }

         if (firstOne)
         {
            strBuf.append(", ");
         }

         strBuf.append(parameter);
         firstOne = true;
      }
      strBuf.append(")");

      return strBuf.toString();
   }

   public IFormMessage getRawRPCCallFormMessage()
   {
      return mRawRPCCallFormMessage;
   }

   public void setRawRPCCallFormMessage(IFormMessage rawRPCCallFormMessage)
   {
      mRawRPCCallFormMessage = rawRPCCallFormMessage;
   }

}
