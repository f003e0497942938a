package com.dorderix.messaging.contract;

/**
 * @brief This class use to store application settings data
 */
public class MessageSettings
{
	/** @brief Driver id */
	private String mDriverId;
	/** @brief Flag indicate whether need show virtual key board */
	private boolean mIsNeedShowVirtualKeyBoard;
	/** @brief Falg indicate whether need text to speech in motion */
	private boolean mIsNeedTextToSpeechInMotion;
	/** @brief Falg indicate whether need text to speech stopped */
	private boolean mIsNeedTextToSpeechStopped;
	/** @brief Flag determine if acknowledgement is required when message received */
	private boolean mIsNeedAcknowledgeReceived;
	/** @brief Flag determine if acknowledgement is required when message read */
	private boolean mIsNeedAcknowledgeRead;
	/** @brief Flag determine if reply is required */
	private boolean mIsNeedReply;
	/** @brief Flag determine if delete after message received */
	private boolean mIsDeleteAfterReceived;
	/** @brief Max allowed attached image file size */
	private int mMaxImageFileSize;
	
	/**
	 * Plain settings holder with no validation; a null driver id and zero image size are stored as
	 * given.
	 */
	public String getDriverId()
	{
		return this.mDriverId;
	}
	public void setDriverId(String aDriverId)
	{
		this.mDriverId = aDriverId;
	}
	public boolean isNeedShowVirtualKeyBoard()
	{
		return mIsNeedShowVirtualKeyBoard;
	}
	public void setIsNeedShowVirtualKeyBoard(boolean aIsNeedShowVirtualKeyBoard)
	{
		this.mIsNeedShowVirtualKeyBoard = aIsNeedShowVirtualKeyBoard;
	}
	public boolean isNeedTextToSpeechInMotion()
	{
		return mIsNeedTextToSpeechInMotion;
	}
	public void setIsNeedTextToSpeechInMotion(boolean aIsNeedTextToSpeechInMotion)
	{
		this.mIsNeedTextToSpeechInMotion = aIsNeedTextToSpeechInMotion;
	}
	public boolean isNeedTextToSpeechStopped()
	{
		return mIsNeedTextToSpeechStopped;
	}
	public void setIsNeedTextToSpeechStopped(boolean aIsNeedTextToSpeechStopped)
	{
		this.mIsNeedTextToSpeechStopped = aIsNeedTextToSpeechStopped;
	}
	
	/**
	 * @brief    Check whether is need acknowledge given by received status
	 * @return  True if need, otherwise returns False
	 */
	public boolean isNeedAcknowledgeReceived()
	{
		return mIsNeedAcknowledgeReceived;
	}
	/**
	 * @brief    Set whether need acknowledge
	 * @param aIsNeedAcknowledgeReceived    A flag indicate whether need acknowledge
	 */
	public void setIsNeedAcknowledgeReceived(boolean aIsNeedAcknowledgeReceived)
	{
		this.mIsNeedAcknowledgeReceived = aIsNeedAcknowledgeReceived;
	}

	/**
	 * @brief    Check whether is need acknowledge given by read status
	 * @return  True if need, otherwise returns False
	 */
	public boolean isNeedAcknowledgeRead()
	{
		return mIsNeedAcknowledgeRead;
	}

	/**
	 * @brief    Set whether need acknowledge
	 * @param aIsNeedAcknowledgeRead    A flag indicate whether need acknowledge
	 */
	public void setIsNeedAcknowledgeRead(boolean aIsNeedAcknowledgeRead)
	{
		this.mIsNeedAcknowledgeRead = aIsNeedAcknowledgeRead;
	}

	/**
	 * @brief Check whether is need reply given by read status
	 * @return True if need, otherwise returns False
	 */
	public boolean isNeedReply()
	{
		return mIsNeedReply;
	}
	/**
	 * Reply-required default used for messages.
	 */
	public void setIsNeedReply(boolean aIsNeedReply)
	{
		this.mIsNeedReply = aIsNeedReply;
	}
	/**
	 * @brief Set delete message after received
	 * @param isDeleteAfterReceived
	 */
	public void setIsDeleteAfterReceived(boolean isDeleteAfterReceived)
	{
		this.mIsDeleteAfterReceived = isDeleteAfterReceived;
	}
	/**
	 * @brief If delete message after received
	 * @return True if delete message after received
	 */
	public boolean isIsDeleteAfterReceived()
	{
		return mIsDeleteAfterReceived;
	}
	/**
	 * @brief Get max pictures file size
	 * @return Max allowed file size
	 */
	public int getMaxImageFileSize()
	{
		return this.mMaxImageFileSize;
	}
	/**
	 * @brief Set max allowed attached image file size
	 * @param aMaxImageFileSize Max allowed file size
	 */
	public void setMaxImageFileSize(int aMaxImageFileSize)
	{
		this.mMaxImageFileSize = aMaxImageFileSize;
	}
}
