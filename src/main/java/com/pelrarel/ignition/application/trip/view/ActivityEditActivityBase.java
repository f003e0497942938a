/*
 * Builds the input rows for an activity's fields, which ActivityEditActivity adds to its form.
 * System-predefined activities map each field's type straight to an input kind. Custom activities
 * load their definition from the trip database and take each linked field's name, visibility and
 * value type from it. When the context, the activity, its fields or the custom definition is
 * missing, the method returns null rather than an empty list.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Context;

import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.entity.CustomActivityField;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.trip.view.customactivity.field.CustomActivityDateTimeFieldView;
import com.pelrarel.ignition.application.view.TitleBarActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityEditActivityBase extends TitleBarActivity
{
    /**
     * Get EditText views of the fields associated with a given activity.
     * @param context The application context
     * @param activity to get editable fields for
     */
    protected List<ActivityEditInputFieldLayout> getFieldViewsOfActivity(Context context, IActivityDetail activity)
    {
        // Callers must check for null, since there is no empty-list result for missing input.
        if (context == null || activity == null)
        {
            return null;
        }

        List<IFieldTypeValue> fieldValues = activity.getFields();
        if (fieldValues == null || fieldValues.size() == 0)
        {
            return null;
        }

        List<ActivityEditInputFieldLayout> listFieldView = new ArrayList<ActivityEditInputFieldLayout>();

        // Field types 1 and 2 become number rows, type 3 is skipped, and any other type is text.
        // For example, fields of types 1, 3 and 5 give two rows: a number row, then a text row.
        if (activity.isSystemPreDefinedActivity())
        {
            // if the activity is a pre-defined activity, all its fields except those of type 3 are editable
            for (int i = 0; i < fieldValues.size(); i++)
            {
                IFieldTypeValue field = fieldValues.get(i);
                int inputType = ActivityEditInputFieldLayout.INPUT_TYPE_TEXT;
                switch (field.getType())
                {
                    case 1:
                    case 2:
                        inputType = ActivityEditInputFieldLayout.INPUT_TYPE_NUMBER;
                        break;

                    case 3:
                        continue; // fields of type 3 are not shown

                    default:
                        inputType = ActivityEditInputFieldLayout.INPUT_TYPE_TEXT;
                        break;
                }

                listFieldView.add(new ActivityEditInputFieldLayout(context, field, inputType));
            }
        }
        else
        {
            // The definition is read from the database on each call. If it is missing, the whole
            // result is null even though fields exist.
            CustomActivity customActivity = TripDatabaseHelper.getInstance().getCustomActivityByActivitySID(activity.getCustomActivitySID());
            if (customActivity == null)
            {
                return null;
            }
            for (int i = 0; i < fieldValues.size(); i++)
            {
                IFieldTypeValue field = fieldValues.get(i);
                // Type-3 fields are skipped in both branches.
                if (field.getType() != 3)
                {
                    if(field.getCustomActivityFieldSID() > 0)
                    {
                        CustomActivityField customActivityField = customActivity.getCustomActivityFieldByFieldSID(field.getCustomActivityFieldSID());

                        // A linked field whose definition is not found, or is marked hidden, gets
                        // no row.
                        if((customActivityField == null) || customActivityField.isHidden())
                        {
                            continue;
                        }

                        int inputType = ActivityEditInputFieldLayout.INPUT_TYPE_TEXT;
                        // Custom value type 2 maps to number, 3 to decimal and 4 to date-time; 1
                        // and any other value map to text.
                        switch (customActivityField.getCustomFieldValueType())
                        {
                            case 2:
                                inputType = ActivityEditInputFieldLayout.INPUT_TYPE_NUMBER;
                                break;

                            case 3:
                                inputType = ActivityEditInputFieldLayout.INPUT_TYPE_FLOAT;
                                break;

                            case 4:
                                inputType = ActivityEditInputFieldLayout.INPUT_TYPE_DATETIME;
                                break;

                            case 1:
                            default:
                                inputType = ActivityEditInputFieldLayout.INPUT_TYPE_TEXT;
                                break;
                        }

                        ActivityEditInputFieldLayout fieldView;
                        // The date-time subclass is what updateEditActivity later recognises to
                        // convert the entered time back from local time.
                        if (inputType == ActivityEditInputFieldLayout.INPUT_TYPE_DATETIME)
                        {
                            // create an editable date time view, which allows the user to input a dateTime-value.
                            fieldView = new CustomActivityDateTimeFieldView(context, customActivityField.getCustomFieldName(), field, inputType);
                        }
                        else
                        {
                            // create an text input view, which allows the user to input a value.
                            fieldView = new ActivityEditInputFieldLayout(context, customActivityField.getCustomFieldName(), field, inputType);
                        }

                        listFieldView.add(fieldView);
                    }
                    else
                    {
                        // the field has no custom activity field SID, so the field view is created
                        // according to the activity field itself.
                        int inputType = ActivityEditInputFieldLayout.INPUT_TYPE_TEXT;
                        // Unlinked fields use the same type mapping as predefined ones, and their
                        // title comes from FieldType.typeToString through the constructor.
                        switch (field.getType())
                        {
                            case 1:
                            case 2:
                                inputType = ActivityEditInputFieldLayout.INPUT_TYPE_NUMBER;
                                break;

                            default:
                                inputType = ActivityEditInputFieldLayout.INPUT_TYPE_TEXT;
                                break;
                        }

                        listFieldView.add(new ActivityEditInputFieldLayout(context, field, inputType));
                    }
                }
            }
        }

        return listFieldView;
    }
}
