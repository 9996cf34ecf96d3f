package com.galtaza.ptt;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Weeks;

/**
 * Pages through days, weeks or months, with page maxItems / 2 = 5000 as the current period.
 * goToDate turns a date into an offset from that page.
 */
public class HistoryDetailActivity extends FragmentActivity implements GoToDateListener {

	HistoryItemPagerAdapter mPagerAdapter;
	ViewPager mViewPager;
	// The number of pages; the current period sits in the middle.
	protected static int maxItems = 10000;
	HistoryPagerStyle style = HistoryPagerStyle.DAY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogS.d("HistoryDetailActivity", "onCreate");
		setContentView(R.layout.activity_history_detail);

		String styleString = getIntent().getStringExtra("style");
		// The "style" extra must be present. Any other value keeps DAY.
		if (styleString.equalsIgnoreCase("week")) {
			style = HistoryPagerStyle.WEEK;
		}
		if (styleString.equalsIgnoreCase("month")) {
			style = HistoryPagerStyle.MONTH;
		}

		mPagerAdapter =
				new HistoryItemPagerAdapter(
						getSupportFragmentManager(), style);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);

		// Start in the middle of the view
		mViewPager.setCurrentItem(maxItems / 2);

		// Removed again in onDestroy, so a destroyed page is no longer told to change dates.
		Singleton.getInstance().addGoToDateListener(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogS.d("HistoryDetailActivity", "onDestroy");
		Singleton.getInstance().removeGoToDateListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.history_detail, menu);
		return true;
	}

	@Override
	public void goToDate(Date theDate) {
		DateTime now = new DateTime();
		DateTime then = new DateTime(theDate);

		// Get some sort of index (e.g. number of day/week/month)
		if (style.equals(HistoryPagerStyle.DAY)) {
			Days daysBetween = Days.daysBetween(now, then);
			int daysBetweenInt = daysBetween.getDays();
			// When it's in the future, add one more because otherwise the result is one short: the
			// picked day starts at midnight, so less than a whole day lies between it and now.
			if (then.isAfter(now)) {
				daysBetweenInt++;
			}
			// Example: a date two days back gives -2 and page 4998.
			mViewPager.setCurrentItem((maxItems / 2) + daysBetweenInt);
		}

		if (style.equals(HistoryPagerStyle.WEEK)) {

			// Counts the whole weeks between the first days of the two weeks, negative for a date
			// back, so a year of 53 weeks counts 53. Example: from week 50 to week 2 of a year of 52
			// weeks gives 4.
			int weeksBetweenInt = Weeks.weeksBetween(weekStart(now), weekStart(then)).getWeeks();

			LogS.d("HistoryDetailActivity:goToDate", "then: " + Integer.valueOf(Helpers.weekFormatter.format(then.toDate())));
			LogS.d("HistoryDetailActivity:goToDate", "now: " + Integer.valueOf(Helpers.weekFormatter.format(now.toDate())));
			LogS.d("HistoryDetailActivity:goToDate", "Weeks between: " + weeksBetweenInt);

			mViewPager.setCurrentItem((maxItems / 2) + weeksBetweenInt);
		}

		if (style.equals(HistoryPagerStyle.MONTH)) {

			int monthsBetweenInt = 0;

			if (then.isAfter(now)) {
				// Example: then in month 2 of next year, now in month 11, gives 12 * 1 + (2 - 11)
				// = 3.
				monthsBetweenInt = (12 * (then.getYear() - now.getYear()) + ((then.getMonthOfYear() - now.getMonthOfYear())));
			} else {
				monthsBetweenInt = -(12 * (now.getYear() - then.getYear()) + ((now.getMonthOfYear() - then.getMonthOfYear())));
			}
			mViewPager.setCurrentItem((maxItems / 2) + monthsBetweenInt);
		}
	}

	/** Midnight of the first day of the week that holds this date, as the week's page counts it. */
	private static DateTime weekStart(DateTime d) {
		return new DateTime(Helpers.getFirstDayOfWeekForCalendarWeek(Integer.parseInt(Helpers.weekFormatter.format(d.toDate())),
				d.toGregorianCalendar().getWeekYear()));
	}

}
