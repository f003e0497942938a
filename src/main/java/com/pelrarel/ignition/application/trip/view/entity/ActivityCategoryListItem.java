/*
 * Builds the detail rows shown for one activity: a title row, an activity type row, then one row
 * per visible field. System predefined activities label fields by their field type. Custom
 * activities look up their definition through TripManager to name fields, hide fields and convert
 * date values to local time. Rows are added through addItem while the base constructor runs
 * initItems, so they exist as soon as the item is constructed.
 */
package com.pelrarel.ignition.application.trip.view.entity;

import android.content.Context;

import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.entity.ActivityType;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.entity.CustomActivityField;
import com.pelrarel.ignition.application.trip.entity.FieldType;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Category item whose data object is the activity detail itself; its own title and value are
 * empty, so the visible content comes from the child rows.
 */
public class ActivityCategoryListItem extends CommonCategoryListItem
{

    public ActivityCategoryListItem(Context context, IActivityDetail activity)
    {
        super(context, activity, "", "");
    }

    @Override
    protected void initItems(Context context)
    {
        // The IActivityDetail given to the constructor must be an ActivityDetail, or this cast
        // throws ClassCastException.
        ActivityDetail activity = (ActivityDetail)getData();

        String leftSecond = "";
        // Element 1 is the first format argument and element 0 the second, so counts {3, 1} format
        // the marker with 1 then 3. A null array or a zero in element 0 leaves the marker empty.
        // The marker goes into the title row's statusInfo slot, and the activity ID becomes that
        // row's value, with the arrow shown.
        int[] activityFormCount = activity.getManualReplyAndRepliedFormCount();
        if(activityFormCount != null && activityFormCount[0] != 0)
        { // replied/form marker
            leftSecond = context.getString(R.string.stop_detail_activity_replied_marker, activityFormCount[1], activityFormCount[0]);
        }
        //add activity title item
        addItem(new TripCommonListItem(activity, context.getString(R.string.stop_detail_activity_id,activity.getSequence()), leftSecond, activity.getActivityID(), false, true));
        // Predefined activities need no lookup: the type name comes from ActivityType and each
        // field is labelled by its FieldType name.
        if (activity.isSystemPreDefinedActivity()){
            addItem(new TripCommonListItem(activity, context.getString(R.string.stop_detail_activity_type), ActivityType.typeToString(activity.getActivityType()), false, false));
            for (int i = 0; i < activity.getFieldsCount(); i++) {
                final IFieldTypeValue fieldTypeValue = activity.getFields().get(i);
                // type 3 fields are not displayed
                if (fieldTypeValue.getType() == 3)
                    continue;
                addItem(new TripCommonListItem(activity,FieldType.typeToString(fieldTypeValue.getType()), StringUtils.notNullStr(fieldTypeValue.getValue()), false, false));
            }
        }else {
            // If no custom definition is found, only a type row with an empty value is added and
            // no fields are listed.
            CustomActivity cs = TripManager.getInstance().getCustomActivityByActivitySID(activity.getCustomActivitySID());
            if(cs != null) {
                addItem(new TripCommonListItem(activity, context.getString(R.string.stop_detail_activity_type),cs.getCustomActivityName(), false, false));
                List<IFieldTypeValue> fieldTypeValueList = activity.getFields();
                // A null field list counts as zero fields, so only the type row appears.
                int counter = fieldTypeValueList == null? 0 : fieldTypeValueList.size();
                for (int i = 0;i < counter;i++){
                    final IFieldTypeValue fieldTypeValue = fieldTypeValueList.get(i);
                    // Besides type 3 fields, the field whose SID matches the definition's
                    // manual-end field is never listed.
                    if (fieldTypeValue.getType() == 3 || fieldTypeValue.getCustomActivityFieldSID() == cs.getDelayIsManualEndFieldSID())
                        continue;

                    // Fields with a positive SID are resolved against the definition; a missing or
                    // hidden definition drops the row entirely.
                    if (fieldTypeValue.getCustomActivityFieldSID() > 0){
                        CustomActivityField cf = cs.getCustomActivityFieldByFieldSID(fieldTypeValue.getCustomActivityFieldSID());
                        if(cf != null && !cf.isHidden() ) {
                            String value = fieldTypeValue.getValue();
                            // type 2 is a delay activity: only its begin and end times are shown
                            if( cs.getType() == 2) {
                                // For delay activities every field other than the begin and end
                                // time fields is skipped, even when it is visible.
                                if ((fieldTypeValue.getCustomActivityFieldSID() == cs.getDelayBeginTimeFieldSID()) ||
                                        fieldTypeValue.getCustomActivityFieldSID() == cs.getDelayEndTimeFieldSID()) {
                                    // Delay times are parsed with a 24-hour pattern, then
                                    // converted to local time in the same pattern.
                                    value = DTUtils.toLocal(DTUtils.getDTDateTime(fieldTypeValue.getValue(),"MM/dd/yyyy HH:mm:ss")).toString("MM/dd/yyyy HH:mm:ss");
                                } else {
                                    continue;
                                }
                            } else if (!StringUtils.isEmpty(fieldTypeValue.getValue()) && cf.getCustomFieldValueType() == 4) {
                                // Only non-empty values of fields with value type 4 are parsed
                                // with a 12-hour pattern and converted to local time; other values
                                // are shown as stored.
                                value = DTUtils.toLocal(DTUtils.getDTDateTime(fieldTypeValue.getValue(),"MM/dd/yyyy hh:mm aa")).toString("MM/dd/yyyy hh:mm ap");
                            }
                            // notNullStr keeps the value column non-null when the stored value is
                            // null.
                            addItem(new TripCommonListItem(activity,cf.getCustomFieldName(), StringUtils.notNullStr(value), false, false));
                        }
                    }else {
                        // Fields without a positive SID have no definition to name them, so the
                        // label falls back to the FieldType name.
                        addItem(new TripCommonListItem(activity, FieldType.typeToString(fieldTypeValue.getType()),StringUtils.notNullStr(fieldTypeValue.getValue()), false, false));
                    }
                }
            }else {
                addItem(new TripCommonListItem(activity,context.getString(R.string.stop_detail_activity_type),"", false, false));
            }
        }
    }



}
