/*
 * Declares a view contract for redrawing clocks per sbWillPair flag, listing violation changes and
 * reporting update outcome.
 */
package com.pelrarel.ignition.application.hos.view;

import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.pelrarel.ignition.application.view.IBaseContract;

import java.util.List;
import java.util.UUID;

/**
 * HOS will pair feature contract.
 */
public interface IWillPairContract {

	/**
	 * Random and static, so the id is fixed for one process run but differs on each launch.
	 */
	UUID WAITING_SCREEN_VIEW_ID = UUID.randomUUID();

	interface View extends IBaseContract.View {

		void setDriverName(String driverName);

		void updateClocks(boolean sbWillPair);

		void showViolationChangeList(int requestCode, List<ViolationChangeInfo> changeInfo);

		void onUpdateSuccess();

		void onUpdateError();

	}

}
