package com.pelrarel.ignition.application.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.common.OptionListItem.SpanInfo;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Constructs and controls data within the list view.
 */
public class OptionListAdapter extends BaseAdapter {

    private LayoutInflater         m_inflater;
    private List<OptionListItem>   m_list;
    private int                    m_resource;
    private int                    m_labelResourceId;
    private int                    m_labelResourceIdTwo;
    private int                    m_dataResourceId;
    private boolean                m_clickable;
    private Context                m_context;
    private boolean                m_hasData;
    private int                    m_separatorResource = -1;

    private static final String NORMAL_TAG         = "normal";
    private static final String SEPARATOR_TAG      = "separator";
    private static final String FULL_DISPLAY_TAG   = "fulldisplay";
    private static final String TWO_LINE_MODE_TAG  = "twolinemode";

    /**
     * Customized constructor.
     *
     * @param context            - context
     * @param resource           - resource
     * @param resourceLabelId    - labelId
     * @param resourceLabelIdTwo - labelIdTwo
     * @param resourceDataId     - resourceDataId
     * @param list               - list
     * @param clickable          - clickable
     * @param hasData            - hasData
     */
    private OptionListAdapter(Context context, int resource, int resourceLabelId, int resourceLabelIdTwo, int resourceDataId, List<OptionListItem> list, boolean clickable, boolean hasData) {
        m_context            = context;
        m_inflater           = LayoutInflater.from(context);
        m_resource           = resource;
        m_labelResourceId    = resourceLabelId;
        m_labelResourceIdTwo = resourceLabelIdTwo;
        m_dataResourceId     = resourceDataId;
        m_list               = list;
        m_clickable          = clickable;
        m_hasData            = hasData;

    }

    /**
     * Customized constructor.
     *
     * @param context         - context
     * @param resource        - resource
     * @param resourceLabelId - labelId
     * @param resourceDataId  - dataResourceId
     * @param list            - list
     * @param clickable       - clickable
     * @param hasData         - hasData
     */
    private OptionListAdapter(Context context, int resource, int resourceLabelId, int resourceDataId, List<OptionListItem> list, boolean clickable, boolean hasData) {
        m_context         = context;
        m_inflater        = LayoutInflater.from(context);
        m_resource        = resource;
        m_labelResourceId = resourceLabelId;
        m_dataResourceId  = resourceDataId;
        m_list            = list;
        m_clickable       = clickable;
        m_hasData         = hasData;

    }

    /**
     * OPTION LIST ADAPTER <br> use default layout
     *
     * @param context - context
     * @param list    - list
     */
    public OptionListAdapter(Context context, List<OptionListItem> list) {
        // The default layout puts the label in text1, is clickable and has no data field.
        this(context, R.layout.common_option_list_item, android.R.id.text1, list, true);
    }

    /**
     * OPTION LIST ADAPTER <br> does not require data resource
     *
     * @param context                           - context
     * @param resource                          - resource
     * @param resourceLabelId                   - resourceLabelId
     * @param customizeOptionListAdapterParams  - customizeOptionListAdapterParams
     */
    public OptionListAdapter(Context context, int resource, int resourceLabelId, List<OptionListItem> customizeOptionListAdapterParams) {
        this(context, resource, resourceLabelId, customizeOptionListAdapterParams, true);
    }

    /**
     * OPTION LIST ADAPTER <br>
     *
     * @param context                           - context
     * @param resource                          - resource
     * @param resourceLabelId                   - resourceLabelId
     * @param resourceDataId                    - resourceDataId
     * @param customizeOptionListAdapterParams  - customizeOptionListAdapterParams
     */
    public OptionListAdapter(Context context, int resource, int resourceLabelId, int resourceDataId, List<OptionListItem> customizeOptionListAdapterParams) {
        this(context, resource, resourceLabelId, resourceDataId, customizeOptionListAdapterParams, true, true);
    }

    /**
     * OPTION LIST ADAPTER <br> does not require data resource
     *
     * @param context                           - context
     * @param resource                          - resource
     * @param resourceLabelId                   - resourceLabelId
     * @param customizeOptionListAdapterParams  - customizeOptionListAdapterParams
     * @param clickable                         - clickable
     */
    public OptionListAdapter(Context context, int resource, int resourceLabelId, List<OptionListItem> customizeOptionListAdapterParams, boolean clickable) {
        // A data id of -1 goes together with hasData false, so getView never looks up a data view.
        this(context, resource, resourceLabelId, -1, customizeOptionListAdapterParams, clickable, false);
    }

    /**
     * CUSTOM COUNSTRUCTOR <br> the data resource id is used for both the second label and the data
     *
     * @param context
     * @param resource
     * @param resourceLabelId
     * @param resourceLabelIdTwo
     * @param resourceDataId
     * @param list
     */
    public OptionListAdapter(Context context, int resource, int resourceLabelId, int resourceLabelIdTwo, int resourceDataId, List<OptionListItem> list) {
        this(context,resource, resourceLabelId, resourceDataId, resourceDataId, list, true, true);

    }

    /**
     * CUSTOM CONSTRUCTOR
     *
     * @param context
     * @param resource
     * @param resourceLabelId
     * @param resourceLabelIdTwo
     * @param list - list of options
     * @param clickable - if the list is clickable or not
     */
    public OptionListAdapter(Context context, int resource, int resourceLabelId, int resourceLabelIdTwo, List<OptionListItem> list, boolean clickable) {
        this(context, resource, resourceLabelId, resourceLabelIdTwo, -1, list, clickable, false);
    }

    /**
     * set a different resource for the separator line, default separator is a line
     * @param separatorResource
     */
    public void setSeparator(int separatorResource) {
        m_separatorResource = separatorResource;
    }

    /**
     * GET ITEM ID <br>
     * @param arg0
     * @return
     */
    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    /**
     * GET ITEM <br>
     * @param arg0
     * @return
     */
    @Override
    public Object getItem(int arg0) {
        return m_list == null ? null : m_list.get(arg0);
    }

    /**
     * GET VIEW <br> View that is used to construct the layout
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated and tagged NORMAL_TAG on every call. The tag read just below is
        // therefore always "normal", so the full display and two line branches always inflate
        // their own layout.
        convertView = m_inflater.inflate(m_resource, null);
        convertView.setTag(NORMAL_TAG);

        String tag;
        if (convertView.getTag() == null) {
            tag = NORMAL_TAG;
        } else {
            tag = convertView.getTag().toString();
        }

        //Setup for separator
        if (isSeparator(position)) {
            if (m_separatorResource == -1) {
                convertView = m_inflater.inflate(R.layout.list_separator, null);
            } else {
                convertView = m_inflater.inflate(m_separatorResource, null);
            }
            convertView.setTag(SEPARATOR_TAG);
            return convertView;
        }

        int labelResourceId = m_labelResourceId;

        //Setup for fullDisplay
        if (fullDisplay(position)) {
            if (!tag.equals(FULL_DISPLAY_TAG)) {
                convertView = m_inflater.inflate(R.layout.multiple_line_textview, null);
                tag = FULL_DISPLAY_TAG;
            }
            // This row looks up android.R.id.text1. The label id field is left as given, so normal
            // rows built from m_resource still use it.
            labelResourceId = android.R.id.text1;
        //Setup for two line mode item
        } else if (isTwoLineMode(position)) {
            if (!tag.equals(TWO_LINE_MODE_TAG)) {
                convertView = m_inflater.inflate(R.layout.common_list_multiple_item, null);
                tag = TWO_LINE_MODE_TAG;
            }
            labelResourceId = android.R.id.text1;

            TextView valueTextView = convertView.findViewById(android.R.id.text2);
            // In two line mode the data goes in text2. That view is removed from the layout when
            // the item has no data.
            generateDataView(valueTextView, m_list.get(position));
        // Setup for normal display
        } else {
            if (!tag.equals(NORMAL_TAG)) {
                convertView = m_inflater.inflate(m_resource, null);
            }
        }
        convertView.setTag(tag);

        if (!isSeparator(position)) {
            TextView labelTextView = convertView.findViewById(labelResourceId);
            generateLableView(labelTextView, m_list.get(position));
        }

        TextView label    = convertView.findViewById(labelResourceId);
        TextView labelTwo = null;
        // A second label id of 0 means there is none. The constructors without resourceLabelIdTwo
        // leave it at 0.
        if (m_labelResourceIdTwo != 0){
            labelTwo = convertView.findViewById(m_labelResourceIdTwo);
        }
        TextView data     = null;
        String cLabel     = null;

        if (m_list != null) {
            // A multi line item gets its own standalone TextView. Its text is set and that
            // TextView is returned directly, so nothing set on convertView is shown.
            if (!m_list.get(position).isSingleLine()) {
                label = (TextView) LayoutInflater.from(m_context).inflate(R.layout.common_multiple_line_textview, null);
                label.setId(labelResourceId);
            }

            if (label != null) {

                SpannableString ss = new SpannableString(m_list.get(position).toString());
                // Span start and end indices refer to the item's toString text. They must fall
                // within that text's length or setSpan throws.
                for (SpanInfo spanInfo : m_list.get(position).getSpans()) {
                    ss.setSpan(spanInfo.getCharacterStyle(m_context), spanInfo.getStart(), spanInfo.getEnd(), spanInfo.getFlags());
                }
                label.setText(ss);
                label.setEnabled(m_list.get(position).isEnabled());
                if (!m_list.get(position).isSingleLine()) {
                    return label;
                }
            }

            if (label != null) {
                cLabel = label.getText().toString();
                //Disabling string with 'tags'
                if (cLabel.indexOf("[disable]") > -1 && cLabel.indexOf("[/disable]") > -1){
                    if (cLabel.indexOf("[disable]") < cLabel.indexOf("[/disable]")) {
                        label.setText(cLabel.substring(cLabel.indexOf("[disable]") + "[disable]".length(), cLabel.indexOf("[/disable]")),TextView.BufferType.SPANNABLE);

                        Spannable spn = (Spannable) label.getText();
                        ForegroundColorSpan fgSpan = new ForegroundColorSpan(Color.GRAY);
                        spn.setSpan(fgSpan, 0, label.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        label.setText(spn);
                    }
                }
            }

            if (labelTwo != null && m_list.get(position).getData() != null){
                // The second label is filled only when the item has data. The label's spans are
                // applied to the data text too, so their indices must also fit the data string.
                SpannableString ss = new SpannableString(m_list.get(position).getData().toString());
                for (SpanInfo spanInfo : m_list.get(position).getSpans()) {
                    ss.setSpan(spanInfo.getCharacterStyle(m_context), spanInfo.getStart(), spanInfo.getEnd(), spanInfo.getFlags());
                }
                labelTwo.setText(ss);
                labelTwo.setEnabled(m_list.get(position).isEnabled());
                if (!m_list.get(position).isSingleLine()) {
                    // This return is reached only by single line items, because multi line items
                    // already returned at the first label.
                    return labelTwo;
                }

             }

            if (labelTwo != null) {
                cLabel = labelTwo.getText().toString();
                //Disabling string with 'tags'
                if (cLabel.indexOf("[disable]") > -1 && cLabel.indexOf("[/disable]") > -1){
                    if (cLabel.indexOf("[disable]") < cLabel.indexOf("[/disable]")) {
                        labelTwo.setText(cLabel.substring(cLabel.indexOf("[disable]") + "[disable]".length(), cLabel.indexOf("[/disable]")),TextView.BufferType.SPANNABLE);

                        Spannable spn = (Spannable) labelTwo.getText();
                        ForegroundColorSpan fgSpan = new ForegroundColorSpan(Color.GRAY);
                        spn.setSpan(fgSpan, 0, labelTwo.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        labelTwo.setText(spn);
                    }
                }
            }

            if (m_hasData) {
                data = convertView.findViewById(m_dataResourceId);
                if (data != null) {
                    // A hidden data view is made INVISIBLE, so it keeps its space in the row.
                    if (m_list.get(position).isShowData() && m_list.get(position).getData() != null) {
                        data.setText(m_list.get(position).getData().toString());
                    } else {
                        data.setVisibility(View.INVISIBLE);
                    }
                }
            }

        }
        return convertView;
    }

    /**
     * GENERATE LABLE VIEW <br> Render the label view with its spans, enabled state and color
     * @param view
     * @param r
     * @return
     */
    private TextView generateLableView(TextView view, OptionListItem r) {

        // A missing view or item leaves everything unchanged, and the view is returned as given.
        if (view != null && r != null) {

            SpannableString ss = new SpannableString(r.toString());
            if (!r.isEnabled()) {
                view.setEnabled(false);
                TextViewCompat.setTextAppearance(view, R.style.Dorderix_TextAppearance_Disabled);
            } else {
                TextViewCompat.setTextAppearance(view, R.style.Dorderix_TextAppearance);
            }

            // Only one styling source applies, checked in this order: item spans, then the
            // disabled style for unavailable items, then the item's foreground color.
            if (r.isSpannable()) {
                for (SpanInfo spanInfo : r.getSpans()) {
                    ss.setSpan(spanInfo.getCharacterStyle(m_context), spanInfo.getStart(), spanInfo.getEnd(), spanInfo.getFlags());
                }
            } else if (!r.isAvailable()) {
                TextViewCompat.setTextAppearance(view, R.style.Dorderix_TextAppearance_Disabled);
            } else if (r.hasForeColor()) {
                view.setTextColor(r.getForeColor());
            }

            view.setText(ss);
        }
        return view;
    }

    /**
     * FULL DISPLAY <br>
     * @param position
     * @return
     */
    private boolean fullDisplay(int position) {
        // Any item that is not single line uses the full display layout.
        return !m_list.get(position).isSingleLine();
    }

    /**
     * IS TWO LINE MODE <br> Is this item using the two line adapter
     * @param position  - position
     * @return boolean
     */
    private boolean isTwoLineMode(int position) {
        return m_list.get(position).isTwoLineMode();
    }

    /**
     * ARE ALL ITEMS ENABLED <br>
     * @return
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * IS ENABLED <br>
     * @param position
     * @return
     */
    @Override
    public boolean isEnabled(int position) {

        // Positions at or past the end of the list are reported as not enabled instead of
        // throwing.
        if (position >= m_list.size()) {
            return false;
        }

        // A row is clickable only when the adapter is clickable, the item is enabled and the row
        // is not a separator.
        return (m_clickable && m_list.get(position).isEnabled() && !isSeparator(position));
    }

    private boolean isSeparator(int position) {
        // Items whose text is "-" or "=" are separator rows
        return m_list.get(position).toString().equals("-") ||  m_list.get(position).toString().equals("=");
    }

    /**
     * GET COUNT <br> Get number of OptionListItem to display
     * @return
     */
    @Override
    public int getCount() {
        // A null list shows no rows. getItem also returns null in that case.
        return m_list == null ? 0 : m_list.size();
    }

    /**
     * GENERATE DATA VIEW <br>
     * @param view
     * @param r
     * @return
     */
    private TextView generateDataView(TextView view, OptionListItem r) {

        if (view != null && r != null) {

            if (r.getData() != null) {
                view.setText(r.getData().toString());
            } else {
                // GONE removes the data view from the layout here, unlike the INVISIBLE used in
                // getView.
                view.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
