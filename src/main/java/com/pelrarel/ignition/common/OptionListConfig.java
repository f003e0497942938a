package com.pelrarel.ignition.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/*
 * OptionListConfig
 * Description This class is container for common options which may be used in different
 *             list activities
 */
public class OptionListConfig implements Parcelable
{
    /* CONSTANTS */

    //Application modes
    public static final int APP_MODE_SHELL = 0;
    public static final int APP_MODE_REALTIME = 1;
    public static final int APP_MODE_HOS = 2;

    // Button mode
    public static final int BUTTON_MODE_NONE = 0;
    public static final int BUTTON_MODE_SINGLE = 1;
    public static final int BUTTON_MODE_MULTIPLE = 2;

    // List choice mode
    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int CHOICE_MODE_MULTIPLE = 2;

    // Buttons layout
    public static final int DIRECTION_HORIZONTAL = 0;
    public static final int DIRECTION_VERTICAL = 1;

    // The maximal items count
    public final static int MAX_ITEM_COUNT = 1000;

    /* MEMBER VARIABLES */
    // List title
    private String m_listTitle;
    // Items of the list
    private List<OptionListItem> m_listItems;
    // Application mode
    private int m_appMode;
    // Button mode
    private int m_buttonMode;
    // Buttons layout
    private boolean m_buttonHorizontal;
    // List choice mode
    private int m_choiceMode;
    // Maximal number of elements which user may select
    private int m_maxItemCount;
    // True if elements of the list is clickable by user
    private boolean m_clickable;
    // True if the list has elements delimiters
    private boolean m_showDivider;
    // True if the list must show detailed data of list element
    private boolean m_showDetail;
    // Text for ok button
    private String m_buttonCaption;
    // Text for additional button
    private String m_additionalButtonCaption;
    // True if the list must show data of list element
    private boolean m_showData;

    /**
     * Creates object with default preferences
     *
     * @param title     the list title - might parameter, the activity threats the empty string title as
     *                  title doesn't exist. If you want to show an empty title - create at least one space inside.
     * @param listItems Items of the list
     */
    public OptionListConfig(String title, List<OptionListItem> listItems)
    {
        m_listTitle = title;
        m_listItems = listItems;

        // Set default values
        m_buttonCaption = IgnitionApp.getContext().getString(R.string.btn_ok);
        // Default captions come from string resources, so construction needs IgnitionApp's context
        // to be ready.
        m_additionalButtonCaption = IgnitionApp.getContext().getString(R.string.btn_cancel);

        m_appMode = APP_MODE_SHELL;
        m_buttonMode = BUTTON_MODE_NONE;
        m_choiceMode = CHOICE_MODE_NONE;
        m_maxItemCount = MAX_ITEM_COUNT;

        m_clickable = true;
        m_showDivider = true;
        m_showDetail = false;
        m_showData = false;
        m_buttonHorizontal = false;
    }

    /**
     * Field order here must match the Parcel constructor exactly; adding a field means changing
     * both places together.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(m_listTitle);
        out.writeString(m_buttonCaption);
        out.writeString(m_additionalButtonCaption);
        out.writeInt(m_appMode);
        out.writeInt(m_buttonMode);
        out.writeInt(m_choiceMode);
        out.writeInt(m_maxItemCount);
        // The flags are packed in a fixed order that the Parcel constructor reads back by index; a
        // new flag needs a larger array on both sides.
        out.writeBooleanArray(new boolean[]{m_clickable, m_showDivider, m_showDetail, m_showData, m_buttonHorizontal});
        out.writeTypedList(m_listItems);
    }

    /**
     * Return the list title text
     *
     * @return the title of the list. Might be empty string; In this case this list looks like it has no title; Might be null
     */
    public String getListTitle()
    {
        return m_listTitle;
    }

    /**
     * Sets the list item title
     *
     * @param value list item title
     */
    public void setListTitle(String value)
    {
        m_listTitle = value;
    }

    /**
     * Return the items count
     *
     * @return the items count - might be 0
     */
    public int getItemsCount()
    {
        // A null list counts as zero items, unlike setItemsSingleLine, which iterates m_listItems
        // directly.
        return (m_listItems != null) ? m_listItems.size() : 0;
    }

    /**
     * Return the items of the list
     *
     * @return the container with items of the list - might be an empty array
     */
    public List<OptionListItem> getListItems()
    {
        if (m_listItems == null)
        {
            // Lazily replaces null so callers can add to the returned list and have it kept in the
            // config.
            m_listItems = new ArrayList<OptionListItem>();
        }
        return m_listItems;
    }

    /**
     * Sets the items of the list
     *
     * @param listItems the container with items of the list - might be an empty array
     */
    public void setListItems(List<OptionListItem> listItems)
    {
        if (listItems == null)
        {
            listItems = new ArrayList<OptionListItem>();
        }

        m_listItems = listItems;
    }

    /**
     * Checks if the list of items is empty
     *
     * @return Return true if the list of items is empty
     */
    public boolean isItemsListEmpty()
    {
        return ((m_listItems == null) || (m_listItems.size() == 0));
    }

    /**
     * Return application mode
     *
     * @return the application mode
     *
     * @see OptionListConfig#APP_MODE_SHELL
     * @see OptionListConfig#APP_MODE_REALTIME
     * @see OptionListConfig#APP_MODE_HOS
     */
    public int getAppMode()
    {
        return m_appMode;
    }

    /**
     * Sets application mode
     *
     * @param mode -  note : the mode must be one of the following: OptionListConfig.APP_MODE_SHELL,OptionListConfig.APP_MODE_REALTIME,OptionListConfig.APP_MODE_HOS
     *
     * @see OptionListConfig#APP_MODE_SHELL
     * @see OptionListConfig#APP_MODE_REALTIME
     * @see OptionListConfig#APP_MODE_HOS
     */
    public void setAppMode(int mode)
    {
        m_appMode = mode;
    }

    /**
     * Sets the HOSMode flag
     *
     * @param value true: app mode = APP_MODE_HOS ; false: app mode is left unchanged
     *
     * @publishInvisible
     */
    public void setHOS(boolean value)
    {
        // Passing false never clears HOS mode; use setAppMode to leave it.
        if (value)
        {
            m_appMode = APP_MODE_HOS;
        }
    }

    /**
     * Checks if the list activity is for HOS
     *
     * @return true if the list activity is for HOS, false otherwise
     */
    public boolean isHOSMode()
    {
        return (getAppMode() == APP_MODE_HOS);
    }

    /**
     * Return button mode
     *
     * @return the button mode
     *
     * @see OptionListConfig#BUTTON_MODE_NONE
     * @see OptionListConfig#BUTTON_MODE_SINGLE
     * @see OptionListConfig#BUTTON_MODE_MULTIPLE
     */
    public int getButtonMode()
    {
        return m_buttonMode;
    }

    /**
     * Sets the button mode
     *
     * @param mode -  note : the mode must be one of the following: OptionListConfig.BUTTON_MODE_NONE, OptionListConfig.BUTTON_MODE_SINGLE, OptionListConfig.BUTTON_MODE_MULTIPLE;
     *
     * @see OptionListConfig#BUTTON_MODE_NONE
     * @see OptionListConfig#BUTTON_MODE_SINGLE
     * @see OptionListConfig#BUTTON_MODE_MULTIPLE
     */
    public void setButtonMode(int mode)
    {
        m_buttonMode = mode;
    }

    /**
     * Return only the layout direction property
     *
     * @return the direction in which buttons are placed: true - horizontal, false - vertical
     */
    public boolean isButtonHorizontal()
    {
        return m_buttonHorizontal;
    }

    /**
     * Sets only the layout direction property
     *
     * @param value true - buttons are placed horizontally, false - vertically.
     */
    public void setButtonHorizontal(boolean value)
    {
        m_buttonHorizontal = value;
    }

    /**
     * Return the choice mode
     *
     * @return the choice mode
     *
     * @see OptionListConfig#CHOICE_MODE_NONE
     * @see OptionListConfig#CHOICE_MODE_SINGLE
     * @see OptionListConfig#CHOICE_MODE_MULTIPLE
     */
    public int getChoiceMode()
    {
        return m_choiceMode;
    }

    /**
     * Sets the choice mode
     *
     * @param mode -  note : the mode must be one of the following: OptionListConfig.CHOICE_MODE_NONE, OptionListConfig.CHOICE_MODE_SINGLE, OptionListConfig.CHOICE_MODE_MULTIPLE;
     *
     * @see OptionListConfig#CHOICE_MODE_NONE
     * @see OptionListConfig#CHOICE_MODE_SINGLE
     * @see OptionListConfig#CHOICE_MODE_MULTIPLE
     */
    public void setChoiceMode(int mode)
    {
        m_choiceMode = mode;
    }

    /**
     * Return the maximum items count, user may choose
     *
     * @return maximum items count
     */
    public int getMaxItemCount()
    {
        return m_maxItemCount;
    }

    /**
     * Sets the maximum items count, user may choose
     *
     * @param count maximum items count, user can choose at once. If the count is less than 0, the new count is equal 0.
     */
    public void setMaxItemCount(int count)
    {
        m_maxItemCount = count;

        // Negative counts are stored as 0; there is no upper bound.
        if (count < 0)
        {
            m_maxItemCount = 0;
        }
    }

    /**
     * Checks if the list items are clickable
     *
     * @return if true - the list items are clickable
     */
    public boolean isClickable()
    {
        return m_clickable;
    }

    /**
     * Sets to the list possibility to have clickable elements
     *
     * @param value if true - the list items are clickable
     */
    public void setClickable(boolean value)
    {
        m_clickable = value;
    }

    /**
     * Return "Show divider" option. If not set - use default values
     *
     * @return true - to show the divider (thin line) between elements. If not set - used default value
     */
    public boolean isShowDivider()
    {
        return m_showDivider;
    }

    /**
     * Sets the "Show divider" option.
     *
     * @param value true - to show the divider (thin line) between elements
     */
    public void setShowDivider(boolean value)
    {
        m_showDivider = value;
    }

    /**
     * Return "Show detail" option. If not set - use default values
     *
     * @return true - to show detail information between elements.
     */
    public boolean isShowDetail()
    {
        return m_showDetail;
    }

    /**
     * Sets the "Show detail" option.
     *
     * @param value if true - the detailed information for each list item are shown.
     */
    public void setShowDetail(boolean value)
    {
        m_showDetail = value;
    }

    /**
     * Return the caption of the button used for OK click. By default this value is initialize from resources
     *
     * @return the caption of the button to close
     */
    public String getButtonCaption()
    {
        return m_buttonCaption;
    }

    /**
     * Sets the caption of the button to close
     *
     * @param caption caption of the button to close. Might be null or empty; null is stored as an empty string.
     */
    public void setButtonCaption(String caption)
    {
        if (caption == null)
        {
            caption = "";
        }

        m_buttonCaption = caption;
    }

    /**
     * Return the caption of the button used for Cancel click. By default this value is initialize from resources
     *
     * @return the caption of the cancel button
     */
    public String getAdditionalButtonCaption()
    {
        return m_additionalButtonCaption;
    }

    /**
     * Sets the caption of the cancel button.
     *
     * @param caption caption. Might be null or empty.
     */
    public void setAdditionalButtonCaption(String caption)
    {
        // Unlike setButtonCaption, null is stored as is.
        m_additionalButtonCaption = caption;
    }

    /**
     * Return "Show data" option. If not set - use default values
     *
     * @return true - to show data between elements.
     */
    public boolean isShowData()
    {
        return m_showData;
    }

    /**
     * Sets the "Show data" option.
     *
     * @param value if true - the data for each list item are shown.
     */
    public void setShowData(boolean value)
    {
        m_showData = value;
    }

    /**
     * Sets the single line display mode on every item of the list.
     *
     * @param value single line mode. True - single line
     *
     * @publishInvisible
     */
    public void setItemsSingleLine(boolean value)
    {
        // Throws NullPointerException when the item list is null, which is possible after the
        // constructor is given a null list.
        for (OptionListItem item : m_listItems)
        {
            if (item != null)
            {
                item.setSingleLine(value);
            }
        }
    }

    public static final Parcelable.Creator<OptionListConfig> CREATOR = new Parcelable.Creator<OptionListConfig>()
    {
        @Override
        public OptionListConfig createFromParcel(Parcel in)
        {
            return new OptionListConfig(in);
        }

        @Override
        public OptionListConfig[] newArray(int size)
        {
            return new OptionListConfig[size];
        }
    };

    /**
     * Restores the config from a Parcel
     *
     * @param source The Parcel to load the config from
     */
    private OptionListConfig(Parcel source)
    {
        // Size must equal the number of flags written in writeToParcel, or readBooleanArray fails.
        boolean[] arrayBool = new boolean[5];
        // Create an empty list
        m_listItems = new ArrayList<OptionListItem>();

        // Read all parameters from Parcel
        m_listTitle = source.readString();
        m_buttonCaption = source.readString();
        m_additionalButtonCaption = source.readString();
        m_appMode = source.readInt();
        m_buttonMode = source.readInt();
        m_choiceMode = source.readInt();
        m_maxItemCount = source.readInt();
        source.readBooleanArray(arrayBool);
        m_clickable = arrayBool[0];
        m_showDivider = arrayBool[1];
        m_showDetail = arrayBool[2];
        m_showData = arrayBool[3];
        m_buttonHorizontal = arrayBool[4];

        // Read the list of items
        source.readTypedList(m_listItems, OptionListItem.CREATOR);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
