package com.pelrarel.ignition.application.hos.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrarel.ignition.application.hos.entity.CarrierUIItem;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The change-carrier list: the driver taps a carrier other than the current one and the screen
 * learns which carrier was chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class CarriersListAdapterTest
{
    @Test
    public void theFirstCarrierCanBeChosen()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<CarrierUIItem> carriers = Arrays.asList(new CarrierUIItem("c-1", "Acme Freight"), new CarrierUIItem("c-2", "Best Haul"));
        CarriersListAdapter adapter = new CarriersListAdapter(carriers, new MutableLiveData<>("c-2"));
        List<String> chosen = new ArrayList<>();
        adapter.setOnClickSelectorListener((carrierUuid, position) -> chosen.add(carrierUuid));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.carrierRadioButton).performClick();

        assertEquals(Arrays.asList("c-1"), chosen);
    }
}
