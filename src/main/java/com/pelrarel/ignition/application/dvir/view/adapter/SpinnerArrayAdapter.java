package com.pelrarel.ignition.application.dvir.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrarel.xrsmainlibs.R;

/**
 * Custom array adapter for dropdown spinner
 */
public class SpinnerArrayAdapter<T> extends ArrayAdapter<T> {


    /**
     * Zero means no drop-down layout has been set; getDropDownView then falls back to the
     * library's simple drop-down item.
     */
    private int mDropDownResource = 0;

    /**
     * Constructor
     *
     * @param context                The current context
     * @param resource        The resource ID for a layout file containing a TextView to
     *                        use when instantiating views
     */
    public SpinnerArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {


        // The fallback is resolved lazily, so a resource set later through setDropDownViewResource
        // still wins.
        if (mDropDownResource == 0)
        {
            mDropDownResource = R.layout.simple_spinner_dropdown_item;
        }


        // A new view is inflated on every call and convertView is never reused; the layout's root
        // must be a TextView or this cast fails.
        TextView view = (TextView) LayoutInflater.from(getContext()).inflate(mDropDownResource, parent, false);
        // Each item's toString() is the shown text, so a null item throws here.
        view.setText(getItem(position).toString());


        return view;

    }

    @Override
    public boolean isEnabled(int position) {


        return super.isEnabled(position);
    }

    @Override
    public void setDropDownViewResource(int resource) {

        // Only the field is stored and the base class is not told, so getDropDownView alone
        // decides which layout is used.
        mDropDownResource = resource;
    }
}
