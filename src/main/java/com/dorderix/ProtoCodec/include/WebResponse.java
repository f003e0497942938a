/*
 * Carries an HTTP status code, the body bytes and the id of the matching request, and converts
 * them to and from Java serialization bytes; both conversions return null on any exception.
 */
package com.dorderix.ProtoCodec.include;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 
 * @ingroup CloudService-include
 * @brief Class for constructing HTTP responses.
 */
@SuppressWarnings("serial")
public class WebResponse implements Serializable
{
	/**
	 * Extracts WebResponse object from array of bytes
	 */
	public static WebResponse FromBinary (byte[] data) {
		WebResponse result = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		
		try {
			// resolveClass lets only WebResponse and byte[] be loaded from the stream; any other
			// class name throws InvalidClassException, which the catch turns into a null result.
			ObjectInputStream objectInputStream  = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(WebResponse.class.getName()) && !name.equals(byte[].class.getName())) {
						throw new InvalidClassException(name, "Unexpected class");
					}
					return super.resolveClass(desc);
				}
			};
			result = (WebResponse) objectInputStream.readObject();
			objectInputStream.close();
			bais.close();
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * Converts the WebResponse into an array of bytes
	 */
	public static byte[] ToBinary (WebResponse response) {
		// A null response is written as a serialized null reference, so the result is a byte array
		// rather than null.
		byte[] result = null;

		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();

		try {
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(arrayOutputStream);
			objectOutputStream.writeObject(response);
			objectOutputStream.flush();
			result = arrayOutputStream.toByteArray();
		} catch (Exception e) {
		}
		
		return result;
	}	
	
	/**
	 * Value of the HTTP status code
	 */
	public int StatusCode;
	/**
	 * Data received from the server
	 */
	public byte[] Data;
	/**
	 * Indicates to which request this is the response
	 */
	public String MessageId;
}
