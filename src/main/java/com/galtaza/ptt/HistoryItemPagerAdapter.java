/*
 * Supplies a fixed number of HistoryFragment pages around the present time. The middle page shows
 * now, and each step left or right moves by one day, week or month, depending on the style given
 * to the constructor. getItem packs the computed time in milliseconds and a lowercase style name
 * into the fragment's arguments. Page titles are one-based page numbers.
 */
package com.galtaza.ptt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.allatori.annotations.Rename;

import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;

@Rename
public class HistoryItemPagerAdapter extends FragmentStatePagerAdapter {
    protected HistoryPagerStyle style = HistoryPagerStyle.DAY;


    public HistoryItemPagerAdapter(FragmentManager fm, HistoryPagerStyle style) {
        super(fm);
        this.style = style;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new HistoryFragment();
        Bundle args = new Bundle();

        // The current time is read on every call, so offsets are measured from the moment a page
        // is created, not from when the adapter was built.
        Date date = new Date();
        Long millis = date.getTime();

        GregorianCalendar gc = new GregorianCalendar();
        // Index of the centre page. If maxItems were 101, ip would be 50: position 47 would be
        // three days, weeks or months back, and position 52 would be two ahead.
        int ip = HistoryDetailActivity.maxItems / 2;

        // The centre page keeps millis at the current time; every other position shifts it by its
        // distance from the centre.
        if (position != ip) {
            if (position < ip) {
                int incp = ip - position;

                // Joda-Time month arithmetic clamps to the last valid day, so with the MONTH style
                // a page one month back from 31 March lands on the last day of February.
                if (style == HistoryPagerStyle.DAY) {
                    DateTime dt = new DateTime(date);
                    DateTime d = dt.minusDays(incp);
                    millis = d.getMillis();
                }
                if (style == HistoryPagerStyle.WEEK) {
                    DateTime dt = new DateTime(date);
                    DateTime d = dt.minusWeeks(incp);
                    millis = d.getMillis();
                }
                if (style == HistoryPagerStyle.MONTH) {
                    DateTime dt = new DateTime(date);
                    DateTime d = dt.minusMonths(incp);
                    millis = d.getMillis();
                }
            } else {
                int incp = position - ip;

                if (style == HistoryPagerStyle.DAY) {
                    DateTime dt = new DateTime(date);
                    DateTime d = dt.plusDays(incp);
                    millis = d.getMillis();
                }
                if (style == HistoryPagerStyle.WEEK) {
                    DateTime dt = new DateTime(date);
                    DateTime d = dt.plusWeeks(incp);
                    millis = d.getMillis();
                }
                if (style == HistoryPagerStyle.MONTH) {
                    DateTime dt = new DateTime(date);
                    DateTime d = dt.plusMonths(incp);
                    millis = d.getMillis();
                }
            }
        }

        // The fragment reads these two keys: the instant to show, and which period around it.
        args.putLong("millis", millis);
        String styleString = "day";
        switch (style) {
            case DAY: styleString = "day";
                break;
            case WEEK: styleString = "week";
                break;
            case MONTH: styleString = "month";
                break;
        }
        args.putString("style", styleString);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed page count. The centre page is maxItems / 2.
        return HistoryDetailActivity.maxItems;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // One-based: position 0 is titled "1".
        return "" + (position + 1);
    }
}
