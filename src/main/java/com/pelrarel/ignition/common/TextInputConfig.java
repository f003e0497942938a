/*
 * Carries the settings of a text input dialog as a Parcelable, so they can be passed between
 * Android components. The settings are title, prompt, hint, default text, length limits, input
 * type, button captions, character rules and button-permission flags. writeToParcel and the
 * private Parcel constructor must handle fields in exactly the same sequence. Five flags travel
 * together as one boolean array, and allowedCharacters comes after it. CREATOR is the entry point
 * Android uses to rebuild an instance from a Parcel.
 */
package com.pelrarel.ignition.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Configuration for a text input dialog
 */

@SuppressWarnings("unused")
public class TextInputConfig implements Parcelable{

	 /**
	  * The Parcelable contract requires a public static CREATOR. Both of its methods delegate to
	  * the private constructor or plain array allocation.
	  */
	 public static final Parcelable.Creator<TextInputConfig> CREATOR = new Parcelable.Creator<TextInputConfig>() {
	        public TextInputConfig createFromParcel(Parcel in) {
	        	return new TextInputConfig(in); 
	        }

	        public TextInputConfig[] newArray(int size) {
	        	return new TextInputConfig[size];
	        }
	 };
	
	private String m_title;
	private String m_prompt;
	private String m_hint;
	private String m_default;
	/**
	 * Unset limits default to a range of 0 to 255 characters.
	 */
	private int m_minLength = 0;
	private int m_maxLength = 255;
	/**
	 * Stays -1 until setMixedInputType is called.
	 */
	private int m_inputType = -1;
	private String m_selectCaption;
	private String m_cancelCaption;
	private boolean m_allowCharacters = true;
	private boolean m_cancelAllowed = true;
	private boolean m_allowAllCharacters = false;  // take all characters from client
	/**
	 * Null until set.
	 */
	private String m_allowedCharacters = null;
	private boolean m_skipAllowed = false;
	private boolean m_OkAllowed = true;

	public TextInputConfig() {
	}
	
	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(m_title);
		out.writeString(m_prompt);
		out.writeString(m_hint);
		out.writeString(m_default);
		out.writeInt(m_minLength);
		out.writeInt(m_maxLength);
		out.writeInt(m_inputType);
		out.writeString(m_selectCaption);
		out.writeString(m_cancelCaption);
		// Index mapping: 0 allowCharacters, 1 cancelAllowed, 2 allowAllCharacters, 3 skipAllowed,
		// 4 OkAllowed.
		boolean bArray[] = new boolean[5];
		bArray[0] = m_allowCharacters;
		bArray[1] = m_cancelAllowed;
		bArray[2] = m_allowAllCharacters;
		bArray[3] = m_skipAllowed;
		bArray[4] = m_OkAllowed;
		
		out.writeBooleanArray(bArray);
		
		out.writeString(m_allowedCharacters);
		
	}
	 
	/**
	 * Reads fields in the same order writeToParcel wrote them. A mismatch would shift every
	 * following value.
	 */
	private TextInputConfig(Parcel in) {
		m_title = in.readString();
		m_prompt = in.readString();
		m_hint = in.readString();
		m_default = in.readString();
		m_minLength = in.readInt();
		m_maxLength = in.readInt();
		m_inputType = in.readInt();
		m_selectCaption = in.readString();
		m_cancelCaption = in.readString();
		// The length must equal the five written flags, and the indexes must follow the same
		// mapping used when writing.
		boolean bArray[] = new boolean[5];
		in.readBooleanArray(bArray);
		m_allowCharacters = bArray[0];
		m_cancelAllowed = bArray[1];
		m_allowAllCharacters = bArray[2];
		m_skipAllowed = bArray[3];
		m_OkAllowed = bArray[4];
		m_allowedCharacters = in.readString();
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String title) {
		this.m_title = title;
	}

	public String getPrompt() {
		return m_prompt;
	}

	public void setPrompt(String prompt) {
		this.m_prompt = prompt;
	}

	public String getHint() {
		return m_hint;
	}

	public void setHint(String hint) {
		this.m_hint = hint;
	}

	public String getDefault() {
		return m_default;
	}

	public void setDefault(String default1) {
		this.m_default = default1;
	}


	public int getMinLength() {
		return m_minLength;
	}

	public void setMinLength(int minLength) {
		this.m_minLength = minLength;
	}

	public int getMaxLength() {
		return m_maxLength;
	}

	/**
	 * Stores the value in m_inputType, which is also written to and read from the parcel.
	 */
	public void setMixedInputType(int type) {
		this.m_inputType = type;
	}

	public int getMixedInputType() {
		return m_inputType;
	}

	/**
	 * The value is stored as given, with no check against the minimum length.
	 */
	public void setMaxLength(int maxLength) {
		this.m_maxLength = maxLength;
	}
	
	public String getSelectCaption() {
		return m_selectCaption;
	}

	public void setSelectCaption(String selectCaption) {
		this.m_selectCaption = selectCaption;
	}

	public String getCancelCaption() {
		return m_cancelCaption;
	}

	public void setCancelCaption(String m_cancelCaption) {
		this.m_cancelCaption = m_cancelCaption;
	}

	public boolean isAllowCharacters() {
		return m_allowCharacters;
	}

	public void setAllowCharacters(boolean allowCharacters) {
		this.m_allowCharacters = allowCharacters;
	}

	public boolean isCancelAllowed() {
		return m_cancelAllowed;
	}

	public void setCancelAllowed(boolean cancelAllowed) {
		this.m_cancelAllowed = cancelAllowed;
	}

	public boolean isSkipAllowed() {
		return m_skipAllowed;
	}

	public void setSkipAllowed(boolean skipAllowed) {
		this.m_skipAllowed = skipAllowed;
	}
	
	public boolean isOkAllowed() {
		return m_OkAllowed;
	}

	public void setOkAllowed(boolean okAllowed) {
		this.m_OkAllowed = okAllowed;
	}

	public boolean isAllowAllCharacters() {
		return m_allowAllCharacters;
	}

	public void setAllowAllCharacters(boolean allowAllCharacters) {
		this.m_allowAllCharacters = allowAllCharacters;
	}

	public String getAllowedCharacters() {
		return m_allowedCharacters;
	}

	public void setAllowedCharacters(String allowedCharacters) {
		this.m_allowedCharacters = allowedCharacters;
	}

	/**
	 * Returns 0 because the parcel holds only strings, ints and booleans, with no file
	 * descriptors.
	 */
	public int describeContents() {
		return 0;
	}

}
