package com.dorderix.messaging.form;

import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

/**
 * class Image
 */
public class Image implements IImage
{
	// -------------------------------------------------------------------------
	// Member Variables
	// -------------------------------------------------------------------------
	@IgnitionSerializeIndexAnnotation( actualType = String.class,  index = 0, type = IgnitionSerializeType.String )
	private String mFieldName;
	/**
	 * The annotation declares Byte, and the stored value is a signed byte, so type codes above 127
	 * come back negative from getImageType and codes above 255 wrap.
	 */
	@IgnitionSerializeIndexAnnotation( actualType = Byte.class,  index = 1, type = IgnitionSerializeType.Byte )
	private byte mImageType;
	@IgnitionSerializeIndexAnnotation( actualType = String.class,  index = 2, type = IgnitionSerializeType.String )
	private String mFileName;
	/**
	 * The annotation marks this array as Byte at index 3, so the serializer sees the whole image
	 * payload under the same type tag as mImageType.
	 */
	@IgnitionSerializeIndexAnnotation( actualType = Byte.class,  index = 3, type = IgnitionSerializeType.Byte )
	private byte[] mImageData;
	/**
	 * The fields from here down carry no serialize annotation, so they are not part of the indexed
	 * stream and hold only what the setters put in.
	 */
	private String mLocalFileName;
	private int mAttachmentType = 0;
	private String mMessageId;
	private String mCheckSum;
	
	/**
	 * Constructor
	 */
	public Image()
	{
	}//end Image
	
	/**
	 * Constructor
	 * @param fieldName
	 * @param imageType
	 * @param imageData
	 */
	public Image(String fieldName, int imageType, byte[] imageData)
	{
		mFieldName = fieldName;
		// The int is narrowed to a byte, keeping only the low 8 bits; for example 260 is stored as
		// 4.
		mImageType = (byte)imageType;
		// The array reference is stored as given, so later changes by the caller to the array show
		// through this object.
		mImageData = imageData;
		
	}//end Image
	
	/**
	 * Get Field's Name
	 */
	@Override
	public String getFieldName()
	{
		return mFieldName;
		
	}//end getFieldName
	
	/**
	 * Set Field's Name
	 * @param name
	 */
	@Override
	public void setFieldName(String name)
	{
		mFieldName = name;
		
	}//end setFieldName
	
	/**
	 * Get Image's Type
	 */
	@Override
	public int getImageType()
	{
		return mImageType;
	}//end getImageType
	
	/**
	 * Set Image's Type, stored as a byte
	 * @param type
	 */
	@Override
	public void setImageType(int type)
	{
		mImageType = (byte)type;
		
	}//end setImageType
	
	/**
	 * Get Image Data
	 */
	@Override
	public byte[] getImageData()
	{
		// Returns the stored array itself, so callers that modify it change this image's data.
		return mImageData;
		
	}//end getImageData
	
	/**
	 * Set Image Data
	 * @param data
	 */
	@Override
	public void setImageData(byte[] data)
	{
		mImageData = data;
		
	}//end setImageData

	@Override
	public String getFileName()
	{
		return mFileName;
	}

	@Override
	public void setFileName(String FileName) 
	{
		mFileName = FileName;
	}

	@Override
	public String getLocalFileName()
	{
		return mLocalFileName;
	}

	@Override
	public void setLocalFileName(String LocalFileName)
	{
		mLocalFileName = LocalFileName;
	}

	@Override
	public int getAttachmentType() 
	{
		return mAttachmentType;
	}

	@Override
	public void setAttachmentType(int AttachmentType) 
	{
		mAttachmentType = AttachmentType;		
	}

	@Override
	public String getMessageId() 
	{
		return mMessageId;
	}

	@Override
	public void setMessageId(String sMessageId)
	{
		mMessageId = sMessageId;
	}
    
    @Override
	public String getCheckSum() {
		return mCheckSum;
	}

	@Override
	public void setCheckSum(String CheckSum) {
		mCheckSum = CheckSum;		
	}
}//end class Image
