/*
 * Stand-in for yoga's Android view (com.facebook.yoga.android.YogaLayout, yoga-layout), which no
 * registry here serves; the served yoga library gives the layout nodes. A layout engine is not
 * rebuilt here: this view keeps a yoga node for itself and one for each child, joined as the real
 * view joins them, and places its children as a FrameLayout does.
 */
package com.facebook.yoga.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaNodeFactory;

import java.util.HashMap;
import java.util.Map;

public class YogaLayout extends FrameLayout {

    private final YogaNode mYogaNode;
    private final Map<View, YogaNode> mYogaNodes = new HashMap<>();

    public YogaLayout(Context context) {
        super(context);
        mYogaNode = YogaNodeFactory.create();
        mYogaNode.setData(this);
    }

    public YogaNode getYogaNode() {
        return mYogaNode;
    }

    public YogaNode getYogaNodeForView(View view) {
        return mYogaNodes.get(view);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        YogaNode childNode = child instanceof YogaLayout ? ((YogaLayout) child).getYogaNode() : YogaNodeFactory.create();
        childNode.setData(child);
        mYogaNodes.put(child, childNode);
        mYogaNode.addChildAt(childNode, mYogaNode.getChildCount());
    }
}
