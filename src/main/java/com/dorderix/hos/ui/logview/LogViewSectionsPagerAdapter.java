/*
 * Supplies the log viewer's tab pages. Fixed indices map to the main, header, certify and
 * unidentified driver fragments, each created new when the pager asks for it. The page count
 * starts at three, which hides the unidentified tab, and showUnidentified switches it between
 * three and four. Every data set change notice is passed on to the owning activity after the pager
 * itself has been updated.
 */
package com.dorderix.hos.ui.logview;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dorderix.hos.ui.R;

/**
 * 見読み機能：FragmentStatePagerAdapterのクラス
 */
public class LogViewSectionsPagerAdapter extends FragmentStatePagerAdapter {
	public static final int MAIN_PAGE_INDEX = 0;
	public static final int HEADER_PAGE_INDEX = 1;
	public static final int CERTIFY_PAGE_INDEX = 2;
	public static final int UNIDENTIFIED_PAGE_INDEX = 3;
	
	/**
	 * The unidentified page has the highest index, so a count of three drops just that page.
	 */
	public static final int PAGE_COUNT_WITHOUT_UNIDENTIFIED = 3;
	public static final int PAGE_COUNT_WITH_UNIDENTIFIED = 4;

	private LogViewActivity mLogViewActivity;
	/**
	 * Read by getCount; only the constructor and showUnidentified change it.
	 */
	private int mPageCount;

	/**
	 * コンストラクタ
	 * @param activity 見読み機能画面のActivityクラス
	 * @param fm FragmentManagerクラス
	 */
	public LogViewSectionsPagerAdapter(LogViewActivity activity, FragmentManager fm) {
		super(fm);
		mLogViewActivity = activity;
		// 未認証ドライバーを除いた3ページをセット
		mPageCount = PAGE_COUNT_WITHOUT_UNIDENTIFIED;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		switch (position) {
			case MAIN_PAGE_INDEX:
				fragment = LogViewMainFragment.newInstance();
				break;
			case HEADER_PAGE_INDEX:
				fragment = LogViewHeaderFragment.newInstance();
				break;
			case CERTIFY_PAGE_INDEX:
				fragment = LogViewCertifyFragment.newInstance();
				break;
			case UNIDENTIFIED_PAGE_INDEX:
				fragment = LogViewUnidentifiedFragment.newInstance();
				break;
			// Any position outside the four indices falls back to a new main page.
			default:
				fragment = LogViewMainFragment.newInstance();
				break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return mPageCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case MAIN_PAGE_INDEX:
				return mLogViewActivity.getString(R.string.section_main);
			case HEADER_PAGE_INDEX:
				return mLogViewActivity.getString(R.string.section_header);
			case CERTIFY_PAGE_INDEX:
				return mLogViewActivity.getString(R.string.section_certify);
			case UNIDENTIFIED_PAGE_INDEX:
				return mLogViewActivity.getString(R.string.section_udp);
			// Unknown positions get the main page's title, matching getItem's fallback.
			default:
				return mLogViewActivity.getString(R.string.section_main);
		}
	}

	/**
	 * 未認証ドライバータブを表示する。
	 * @param isShow true：未認証ドライバータブ表示する
	 */
	public void showUnidentified(boolean isShow) {
		if (isShow) {
			// 未認証ドライバーを含めた4ページをセット
			mPageCount = PAGE_COUNT_WITH_UNIDENTIFIED;
		} else {
			// 未認証ドライバーを除いた状態の3ページをセット
			mPageCount = PAGE_COUNT_WITHOUT_UNIDENTIFIED;
		}

		// Makes the pager re-read the count so the fourth tab appears or disappears.
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// The activity is told after the base class has notified the pager, for every change
		// notice including those from showUnidentified.
		mLogViewActivity.onDataSetChangeNotificationComplete();
	}
}
