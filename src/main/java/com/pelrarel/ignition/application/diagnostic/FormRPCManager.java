/*
 * Runs diagnostic remote calls that arrive as form messages and sends back a reply form.
 * processFormRPC wraps the incoming message in an RPCRequest. reflectMethod then finds the handler
 * class named by the request's module and invokes the named method with the string parameters.
 * Failures come back as the three RPC exceptions, and processFormRPC turns each one into an error
 * reply through replyFormRPC. Handlers that succeed send their own reply by calling replyFormRPC
 * on the same shared instance, and the two dispatch methods are synchronized on that instance, so
 * one call runs at a time.
 */
package com.pelrarel.ignition.application.diagnostic;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.pelrarel.ignition.application.diagnostic.exception.RPCClassNotFoundException;
import com.pelrarel.ignition.application.diagnostic.exception.RPCMethodNotFoundException;
import com.pelrarel.ignition.application.diagnostic.exception.RPCParameterNotCorrectException;
import com.pelrarel.ignition.application.diagnostic.method.BaseMethod;
import com.pelrarel.ignition.application.diagnostic.rpc.RPCRequest;
import com.pelrarel.ignition.application.diagnostic.rpc.RPCResponse;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Contains process methods for RPC call.
 *
 */
public class FormRPCManager
{
    
    /**
     * Shared instance, created by the first getInstance call.
     */
    private static FormRPCManager mFromRPCManager;

    /**
     * get the instance
     * 
     * @return FormRPCManager
     *          returns RPC Manager
     */
    public static FormRPCManager getInstance()
    {
        // Created on the first call; every later call returns the same object.
        if (null == mFromRPCManager)
        {
            mFromRPCManager = new FormRPCManager();
        }
        return mFromRPCManager;
    }
    
    private FormRPCManager()
    {
        
    }

    /**
     * Processes the FormRPC message
     * 
     * @param pRPCCallMessage the msg to process
     */
    public synchronized void processFormRPC(final IFormMessage pRPCCallMessage)
    {
        // Only the three RPC exception types are answered here. A successful call gets its reply
        // from the handler itself, and an unchecked exception thrown while building the RPCRequest
        // is not caught.
        try
        {
        	reflectMethod(new RPCRequest(pRPCCallMessage));
        }
        catch (RPCClassNotFoundException e)
        {
            // The incoming message id is passed on, and replyFormRPC uses it as the reply id,
            // linking the error reply to the call.
            replyFormRPC(new RPCResponse(pRPCCallMessage.getMessageId(), pRPCCallMessage.getDriverId(), e.getRpcMethodCalled(), e.getErrorCode(), e.getErrorMessage()));
        }
        catch (RPCMethodNotFoundException e)
        {
            replyFormRPC(new RPCResponse(pRPCCallMessage.getMessageId(), pRPCCallMessage.getDriverId(), e.getRpcMethodCalled(), e.getErrorCode(), e.getErrorMessage()));
        }
        catch (RPCParameterNotCorrectException e)
        {
        	replyFormRPC(new RPCResponse(pRPCCallMessage.getMessageId(), pRPCCallMessage.getDriverId(), e.getRpcMethodCalled(), e.getErrorCode(), e.getErrorMessage()));
        }
    }

    /**
     * reflects method
     * 
     * @param rpcRquest the rpc request
     * @throws RPCClassNotFoundException if class isn't found
     * @throws RPCMethodNotFoundException if method isn't found
     * @throws RPCParameterNotCorrectException if params are incorrect
     */
    public synchronized void reflectMethod(RPCRequest rpcRquest) throws RPCClassNotFoundException, RPCMethodNotFoundException, RPCParameterNotCorrectException
    {
        Class<?> calssObject;
        BaseMethod methodObject;
        
        //==============================================================//
        // First step reflect the Class in the Form RPC                 //
        //==============================================================//
        try
        {
            // The class name is the method package followed by the module name
        	calssObject = Class.forName( BaseMethod.class.getPackage().getName() + "." + rpcRquest.getModule());
        	
        	// The handler must be a BaseMethod subclass with a public constructor taking
        	// RPCRequest; for example, module "Configuration" resolves to the Configuration class
        	// in the method package. A new instance is built for every request.
        	methodObject = (BaseMethod) calssObject.getConstructor(RPCRequest.class).newInstance(rpcRquest);
        	
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure above becomes error code 1 naming the module: unknown class, missing
            // constructor, a class that is not a BaseMethod, or a constructor that throws.
            throw new RPCClassNotFoundException(rpcRquest.getRpcMethodCalled(), rpcRquest.getModule());
        }
        
        //==============================================================//
        // Second step reflect the Method in the Form RPC               //
        //==============================================================//
        try
        {
        	// Stays true until at least one candidate has been invoked.
        	boolean isMethodNotFound = true;
        	
        	List<String> parameterList = rpcRquest.getParameterList();
        	// Only methods declared in the handler class itself are searched, static ones
        	// included, so inherited methods never match.
        	Method[] methodArray = calssObject.getDeclaredMethods();
        	// The loop does not stop at the first match: every declared method with the requested
        	// name and parameter count is invoked, in the order returned.
        	for (int i = 0; i < methodArray.length; i++)
        	{
        		// Check if method Name and parameter count match
        		if (rpcRquest.getMethod().equals(methodArray[i].getName()) 
        				&& methodArray[i].getParameterTypes().length == rpcRquest.getParameterCount())
        		{
        			// The request's strings are passed as they are, so the target's parameter
        			// types must accept String, or invoke fails into the code 2 path. For example,
        			// setUseMonotonicClock with the single parameter "true" takes case 1.
        			switch (rpcRquest.getParameterCount())
        			{
        				case 1:
        					methodArray[i].invoke(methodObject, parameterList.get(0));
        					break;
        					
        				case 2:
        					methodArray[i].invoke(methodObject, parameterList.get(0), parameterList.get(1));
        					break;
        					
        				case 3:
        					methodArray[i].invoke(methodObject, parameterList.get(0), parameterList.get(1), parameterList.get(2));
        					break;
        					
        				case 4:
        					methodArray[i].invoke(methodObject, parameterList.get(0), parameterList.get(1), parameterList.get(2), parameterList.get(3));
        					break;
        					
        				case 5:
        					methodArray[i].invoke(methodObject, parameterList.get(0), parameterList.get(1), parameterList.get(2), parameterList.get(3), parameterList.get(4));
        					break;
        					
        				case 6:
        					methodArray[i].invoke(methodObject, parameterList.get(0), parameterList.get(1), parameterList.get(2), parameterList.get(3), parameterList.get(4),
        							parameterList.get(5));
        					break;
        					
        				case 7:
        					methodArray[i].invoke(methodObject, parameterList.get(0), parameterList.get(1), parameterList.get(2), parameterList.get(3), parameterList.get(4),
        							parameterList.get(5), parameterList.get(6));
        					break;
        					
        				case 8:
        					methodArray[i].invoke(methodObject, parameterList.get(0), parameterList.get(1), parameterList.get(2), parameterList.get(3), parameterList.get(4),
        							parameterList.get(5), parameterList.get(6), parameterList.get(7));
        					break;

        				// Reached for zero parameters. A method declaring more than eight would
        				// also land here, and invoking it with no arguments fails into the code 2
        				// path.
        				default:
        					methodArray[i].invoke(methodObject);
        					break;
        			}
        			
        			isMethodNotFound = false;
        		}
        	}
        	
        	
        	// This throw is caught by the generic handler below and rethrown as an equivalent
        	// RPCMethodNotFoundException.
        	if (isMethodNotFound)
        	{
        		throw new RPCMethodNotFoundException(rpcRquest.getRpcMethodCalled(), rpcRquest.getMethod());
        	}
        }
        catch(InvocationTargetException e)
        {
        	// The handler itself threw. Its own RPCParameterNotCorrectException is passed on
        	// unchanged; any other exception becomes code 3 carrying the whole parameter string.
        	if (e.getTargetException() instanceof RPCParameterNotCorrectException)
        	{
        		throw ((RPCParameterNotCorrectException)e.getTargetException());
        	}
        	else
        	{
        		throw new RPCParameterNotCorrectException(rpcRquest.getRpcMethodCalled(), "Parameters", rpcRquest.getParameterStr());
        	}
        }
        catch (Exception e)
        {
        	// Reflection failures, such as wrong argument types or an inaccessible method, are all
        	// answered as code 2.
        	throw new RPCMethodNotFoundException(rpcRquest.getRpcMethodCalled(), rpcRquest.getMethod());
        }
    }
    
    /**
     * Form message (reply) construction.
     * @param rpcResponse the response to send
     */
    public void replyFormRPC(RPCResponse rpcResponse)
    {
        // Not synchronized, so handlers can call it while processFormRPC still holds the lock.
        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
    
        // The template is looked up for the driver of the current login session, not for the
        // driver id carried in the response.
        IFormTemplate form1001 = messaging.getFormTemplateByFormNumber("Sys_1001", LoginApplication.getInstance().getDriverSession().getDriverId());
        
        IMessage msg;
        
        // Construct a form 1001
        if (null != form1001)
        {
            IFormMessage formMessage = messaging.getNewFormMessage();
            msg = formMessage;
            formMessage.setFormTemplate(form1001);
            // The body is first set to the form number, then replaced by the form title once the
            // field data is attached.
            String body = form1001.getFormNumber();
            formMessage.setMessageBody(body);
            
            String messageTitle = form1001.getFormTitle();
            formMessage.setMessageTitle(messageTitle);
            
            // Set the field data of the form 1001
            
            IFormFieldData	methodCalledFieldData = messaging.getNewFormFieldData("MethodCalled"
            		, rpcResponse.getMethodCalled());	
            
            IFormFieldData	errorCodeFieldData = messaging.getNewFormFieldData("ResponseErrorCode"
            		, rpcResponse.getResponseErrorCodeString());
            
            IFormFieldData	statusFieldData = messaging.getNewFormFieldData("ResponseStatus"
            		, rpcResponse.getResponseStatus());
            
            IFormFieldData	resultFieldData = messaging.getNewFormFieldData("Result"
            		, rpcResponse.getResult());
            
            // Four fields in a fixed order: the method called, the error code as a string, the
            // status and the result.
            IFormMessageData formMessageData = messaging.getNewFormMessageData();
            formMessageData.addToFieldDataList(methodCalledFieldData);
            formMessageData.addToFieldDataList(errorCodeFieldData);
            formMessageData.addToFieldDataList(statusFieldData);
            formMessageData.addToFieldDataList(resultFieldData);
            formMessage.setFormMessageData(formMessageData);
            body = form1001.getFormTitle();
            formMessage.setMessageBody(body);
        }
        else
        {
            // Without the template, the reply is a plain message titled Sys_1001 whose body is the
            // response's toString text.
            msg = messaging.getNewBaseMessage();
            msg.setMessageTitle("Sys_1001");
            msg.setMessageBody(rpcResponse.toString());
        }
        
        // The header values below are applied unchanged in both branches.
        msg.setFunctionType(7);
        // Links the reply to the RPC call message it answers.
        msg.setReplyMessageID(rpcResponse.getRepliedRPCCallMessageId());
        msg.setSendStatus(286261249);
        
        msg.setNeedAcknowledgeReceived(false);
        msg.setNeedAcknowledgeRead(false);
        msg.setNeedReplied(false);
        
        msg.setMessagePriority(3);
        msg.setMessageBox(268435472);
        // The response's driver id is used here, which may differ from the one used for the
        // template lookup.
        msg.setDriverId(rpcResponse.getDriverId());
        
        // Saved before it is queued for sending.
        messaging.save(msg);
            
        messaging.enqueue(msg, 286327041);
    }
}
