/*
 * Models one entry of an option list: an id, a label, an optional data object, a numeric value,
 * text styling spans, a foreground color, display flags and an availability state with a reason.
 * The whole item is Parcelable, and writeToParcel and the private Parcel constructor must handle
 * fields in exactly the same order. Styling is described by SpanInfo subclasses; each one also
 * parcels itself and builds an Android CharacterStyle on demand from a Context. The data object is
 * restored through the class loader of the class name recorded at construction.
 */
package com.dorderix.messaging.contract.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;

import java.util.ArrayList;
import java.util.List;

public class OptionListItem implements Parcelable
{
    /**
     * Used by Parcel to rebuild items; it delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<OptionListItem> CREATOR = new Parcelable.Creator<OptionListItem>()
    {
        public OptionListItem createFromParcel(Parcel in)
        {
            return new OptionListItem(in);
        }

        public OptionListItem[] newArray(int size)
        {
            return new OptionListItem[size];
        }
    };

    private int m_itemId;
    private String m_label;
    /**
     * Goes through Parcel.writeValue, so it must be a type Parcel can write, such as a String, a
     * Long or a Parcelable.
     */
    private Object m_data;
    private long m_value;
    /**
     * Fully qualified class name of m_data; the reader uses it to pick a class loader, and an
     * empty name makes the reader skip the data.
     */
    private String m_dataClass;
    private List<SpanInfo> m_spans;
    /**
     * Zero means no foreground color; see hasForeColor.
     */
    private int m_foreColor;
    private boolean m_checked;
    private boolean m_enabled;
    private boolean m_separator;
    private boolean m_showData;
    private boolean m_singleLine;
    private boolean m_twoLineMode;
    private boolean m_available;
    private String  m_notAvailableReasonTitle;
    private String  m_notAvailableReasonMessage;

    public OptionListItem(int itemId, String label)
    {
        // Passes a null String, so the data is null but the recorded class is still String.
        this(itemId, label, null);
    }

    public OptionListItem(int itemId, String label, boolean isChecked)
    {
        // Checkable item whose data is an empty string rather than null.
        this(itemId, label, "", isChecked, String.class);
    }

    public OptionListItem(int itemId, String label, String data)
    {
        this(itemId, label, data, false, String.class);
    }

    public OptionListItem(int itemId, String label, long data)
    {
        // Boxes the long so it can be stored and parcelled as a Long; this is the data object and
        // is separate from m_value, which setValue controls.
        this(itemId, label, Long.valueOf(data), false, Long.class);
    }

    public OptionListItem(int itemId, String label, Object data, Class<? extends Parcelable> cls)
    {
        this(itemId, label, data, false, cls);
    }

    /**
     * Shared constructor: a null label becomes "" and a null class becomes an empty class name;
     * every item starts enabled, available, single-line and unchecked, with no spans and no color.
     */
    private OptionListItem(int itemId, String label, Object data, boolean isChecked, Class<?> cls)
    {
        m_itemId = itemId;
        m_label = label != null ? label : "";
        m_data = data;
        m_dataClass = cls != null ? cls.getName() : "";
        m_spans = new ArrayList<SpanInfo>();
        m_checked = isChecked;
        m_foreColor = 0;
        m_enabled = true;
        m_separator = false;
        m_showData = false;
        m_singleLine = true;
        m_twoLineMode = false;
        m_available = true;
        m_notAvailableReasonTitle = "";
        m_notAvailableReasonMessage = "";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        boolean[] bArr;
        // Spans are copied into an array because writeParcelableArray takes one; each element's
        // class name is written with it, so readParcelableArray can find the matching subclass
        // CREATOR.
        SpanInfo[] spans = new SpanInfo[m_spans.size()];

        dest.writeInt(m_itemId);
        dest.writeString(m_label);
        dest.writeString(m_dataClass);
        dest.writeLong(m_value);

        m_spans.toArray(spans);
        dest.writeParcelableArray(spans, flags);

        dest.writeInt(m_foreColor);

        // The seven flags are packed in a fixed index order; the Parcel constructor uses the same
        // indices and length, and readBooleanArray throws if the written length differs.
        bArr = new boolean[7];
        bArr[0] = m_checked;
        bArr[1] = m_enabled;
        bArr[2] = m_separator;
        bArr[3] = m_showData;
        bArr[4] = m_twoLineMode;
        bArr[5] = m_singleLine;
        bArr[6] = m_available;

        dest.writeBooleanArray(bArr);

        dest.writeString(m_notAvailableReasonTitle);
        dest.writeString(m_notAvailableReasonMessage);

        // Written last, so the reader has already restored m_dataClass and can choose a class
        // loader before calling readValue.
        dest.writeValue(m_data);
    }

    @Override
    public String toString()
    {
        String value;

        // The label takes priority over the data's own text, so an item built with an empty label
        // and data 42 prints 42.
        if (!TextUtils.isEmpty(m_label))
        {
            // Use the string label, if we have one
            value = m_label;
        }
        else if (m_data != null)
        {
            // No label, but we have object data, so call its toString() method
            value = m_data.toString();
        }
        else
        {
            // No label and no data, so just return an empty string.
            value = "";
        }

        return value;
    }

    public int getItemId()
    {
        return m_itemId;
    }

    public String getLabel()
    {
        return m_label;
    }

    public void setLabel(String label)
    {
        m_label = label != null ? label : "";
    }

    public void setData(Object data)
    {
        m_data = data;
    }

    public Object getData()
    {
        return m_data;
    }

    public long getValue()
    {
        return m_value;
    }

    public void setValue(long value)
    {
        m_value = value;
    }

    public void addSpan(SpanInfo span)
    {
        m_spans.add(span);
    }

    public void clearSpans()
    {
        m_spans.clear();
    }

    public List<SpanInfo> getSpans()
    {
        // Returns the live list, so changes the caller makes alter this item's spans.
        return m_spans;
    }

    public boolean isSpannable()
    {
        return m_spans.size() > 0;
    }

    public void setForeColor(int foreColor)
    {
        m_foreColor = foreColor;
    }

    public int getForeColor()
    {
        return m_foreColor;
    }

    public boolean hasForeColor()
    {
        // Color 0 reads as no color, so a fully transparent black cannot be told apart from an
        // unset color.
        return m_foreColor != 0 ? true : false;
    }

    public void setChecked(boolean isChecked)
    {
        m_checked = isChecked;
    }

    public boolean isShowData()
    {
        return m_showData;
    }

    public void setShowData(boolean showData)
    {
        m_showData = showData;
    }

    public boolean isSingleLine()
    {
        return m_singleLine;
    }

    public void setSingleLine(boolean value)
    {
        m_singleLine = value;
    }

    public boolean isTwoLineMode()
    {
        return m_twoLineMode;
    }

    public void setTwoLineMode(boolean value)
    {
        m_twoLineMode = value;
    }

    public boolean isChecked()
    {
        return m_checked;
    }

    public void setEnabled(boolean isEnabled)
    {
        m_enabled = isEnabled;
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setSeparator(boolean value)
    {
        m_separator = value;
    }

    public boolean isSeparator()
    {
        return m_separator;
    }

    public boolean isAvailable()
    {
        return m_available;
    }

    public String getNotAvailableReasonTitle()
    {
        return m_notAvailableReasonTitle;
    }

    public String getNotAvailableReasonMessage()
    {
        return m_notAvailableReasonMessage;
    }

    /**
     * Keeps the title and message exactly as given, null included; setAvailable resets both to
     * empty strings.
     */
    public void setNotAvailable(String title, String message)
    {
        m_available = false;
        m_notAvailableReasonTitle = title;
        m_notAvailableReasonMessage = message;
    }

    public void setAvailable()
    {
        m_available = true;
        m_notAvailableReasonTitle = "";
        m_notAvailableReasonMessage = "";
    }

    private OptionListItem(Parcel in)
    {
        Parcelable[] rawSpans;
        boolean[] bArr;

        m_itemId = in.readInt();
        m_label = in.readString();
        m_dataClass = in.readString();
        m_value = in.readLong();

        // The SpanInfo class loader lets Parcel find the nested subclasses by the names
        // writeToParcel stored.
        rawSpans = in.readParcelableArray(SpanInfo.class.getClassLoader());

        m_spans = new ArrayList<SpanInfo>();

        for (int i=0;i<rawSpans.length;i++)
        {
            m_spans.add((SpanInfo) rawSpans[i]);
        }

        m_foreColor = in.readInt();

        bArr = new boolean[7];
        in.readBooleanArray(bArr);

        m_checked = bArr[0];
        m_enabled = bArr[1];
        m_separator = bArr[2];
        m_showData = bArr[3];
        m_twoLineMode = bArr[4];
        m_singleLine = bArr[5];
        m_available = bArr[6];

        m_notAvailableReasonTitle = in.readString();
        m_notAvailableReasonMessage = in.readString();

        // Data is read only when a class name was recorded; if that class cannot be loaded, the
        // error is printed and m_data stays null, while every other field is already restored.
        try
        {
            if (!TextUtils.isEmpty(m_dataClass))
            {
                m_data = in.readValue(Class.forName(m_dataClass).getClassLoader());
            }
        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Span that applies one foreground color over a start-to-end range.
     */
    public static class ColorSpanInfo extends SpanInfo
    {
        private int m_color;

        public ColorSpanInfo(int color, int start, int end, int flags)
        {
            super(start, end, flags);

            m_color = color;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Base fields go first, then the color; readFromParcel reads them back in the same
            // order.
            super.writeToParcel(dest, flags);

            dest.writeInt(m_color);
        }

        @Override
        public void readFromParcel(Parcel in)
        {
            super.readFromParcel(in);

            m_color = in.readInt();
        }

        public int getColor()
        {
            return m_color;
        }

        public void setColor(int color)
        {
            m_color = color;
        }

        /**
         * Only calls super, yet m_color still gets filled, because SpanInfo(Parcel) calls
         * readFromParcel and that dispatches to this class's override. m_color must therefore keep
         * no field initializer, which would run after super returns and overwrite the value just
         * read.
         */
        protected ColorSpanInfo(Parcel in)
        {
            super(in);
        }

        @Override
        public CharacterStyle getCharacterStyle(Context ctx)
        {
            // Creates a new span object on every call.
            return new ForegroundColorSpan(m_color);
        }

        public static final Parcelable.Creator<ColorSpanInfo> CREATOR = new Parcelable.Creator<ColorSpanInfo>()
        {
            public ColorSpanInfo createFromParcel(Parcel in)
            {
                return new ColorSpanInfo(in);
            }

            public ColorSpanInfo[] newArray(int size)
            {
                return new ColorSpanInfo[size];
            }

        };
    }

    /**
     * Span that applies a text appearance style over a range; the Context lets TextAppearanceSpan
     * resolve that style.
     */
    public static class TextAppearanceStyleSpanInfo extends SpanInfo
    {
        private int m_textAppearanceStyle;

        public TextAppearanceStyleSpanInfo(int style, int start, int end, int flags)
        {
            super(start, end, flags);

            m_textAppearanceStyle = style;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);

            dest.writeInt(m_textAppearanceStyle);
        }

        @Override
        public void readFromParcel(Parcel in)
        {
            super.readFromParcel(in);

            m_textAppearanceStyle = in.readInt();
        }

        public int getTextAppearanceStyle()
        {
            return m_textAppearanceStyle;
        }

        public void setTextAppearanceStyle(int style)
        {
            m_textAppearanceStyle = style;
        }

        /**
         * Like ColorSpanInfo, relies on the base constructor calling the overridden readFromParcel
         * to fill m_textAppearanceStyle.
         */
        protected TextAppearanceStyleSpanInfo(Parcel in)
        {
            super(in);
        }

        @Override
        public CharacterStyle getCharacterStyle(Context ctx)
        {
            return new TextAppearanceSpan(ctx, m_textAppearanceStyle);
        }

        public static final Parcelable.Creator<TextAppearanceStyleSpanInfo> CREATOR = new Parcelable.Creator<TextAppearanceStyleSpanInfo>()
        {
            public TextAppearanceStyleSpanInfo createFromParcel(Parcel in)
            {
                return new TextAppearanceStyleSpanInfo(in);
            }

            public TextAppearanceStyleSpanInfo[] newArray(int size)
            {
                return new TextAppearanceStyleSpanInfo[size];
            }

        };
    }

    /**
     * Base for parcelable style spans: holds start, end and flags and leaves the concrete
     * CharacterStyle to subclasses. It declares no CREATOR, so only subclasses can be read back
     * from a parcel.
     */
    public abstract static class SpanInfo implements Parcelable
    {
        private int m_start;
        private int m_end;
        private int m_flags;

        protected SpanInfo(int start, int end, int flags)
        {
            m_start = start;
            m_end = end;
            m_flags = flags;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(m_start);
            dest.writeInt(m_end);
            dest.writeInt(m_flags);
        }

        public void readFromParcel(Parcel in)
        {
            m_start = in.readInt();
            m_end = in.readInt();
            m_flags = in.readInt();
        }

        /**
         * Takes a Context because some styles, such as a text appearance, need one to resolve
         * resources.
         */
        public abstract CharacterStyle getCharacterStyle(Context ctx);

        public int getStart()
        {
            return m_start;
        }

        public void setStart(int start)
        {
            m_start = start;
        }

        public int getEnd()
        {
            return m_end;
        }

        public void setEnd(int end)
        {
            m_end = end;
        }

        public int getFlags()
        {
            return m_flags;
        }

        public void setFlags(int flags)
        {
            m_flags = flags;
        }

        /**
         * Calls the overridable readFromParcel, so a subclass reads its extra fields here, before
         * its own constructor body runs.
         */
        protected SpanInfo(Parcel in)
        {
            readFromParcel(in);
        }

    }

}
