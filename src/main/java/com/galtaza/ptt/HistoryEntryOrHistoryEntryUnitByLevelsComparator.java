/*
 * Orders a mixed list of HistoryEntry and HistoryEntryUnit objects. compare picks one of four
 * branches from the runtime types of both arguments and turns null levels into empty strings. When
 * the display strings match it goes straight to a date comparison; otherwise it walks level1,
 * level2 and level3 and uses the date only as the last tie-break. Entries carry a start time and
 * units carry an integer date, so mixed pairs turn both into yyyy-MM-dd strings through
 * getDateFromDateInt and the shared static formatters. Any other pair of types compares as equal.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Sorts HistoryEntry(s) or HistoryEntryUnit(s) by date if their display strings are equal, otherwise by level1, level2, level3 and then date.
 * For the cases <code>cmp(HistoryEntry, HistoryEntryUnit)</code> and <code>cmp(HistoryEntryUnit, HistoryEntry)</code> the day is compared (so if the units date is the same day as the entry date, the unit is always placed in front of the entry).
 */
@Rename
public class HistoryEntryOrHistoryEntryUnitByLevelsComparator implements Comparator<Object> {
    /**
     * Shared by every comparator instance; it turns entry start times and parsed unit dates into
     * fixed-width, zero-padded day strings, so plain string comparison orders them by calendar
     * day, e.g. "2023-05-09" sorts before "2023-05-10" and the time of day is dropped.
     */
    protected static SimpleDateFormat fullDateDigitsFormatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Parses the decimal digits of a unit's dateInt, so 20230509 becomes a Date at midnight of 9
     * May 2023 in the default time zone.
     */
    protected static SimpleDateFormat fullDateDigitsForIntegerFormatter = new SimpleDateFormat("yyyyMMdd");

    @Override
    public int compare(Object lhs, Object rhs) {
        // Stays 0 when the argument types match none of the four branches, and so also when either
        // argument is null, since instanceof is false for null.
        int res = 0;
        if ((lhs instanceof HistoryEntry) && (rhs instanceof HistoryEntry)) {
            // A null level becomes an empty string so the equals and compareTo calls below never
            // see null; an empty level then sorts before any non-empty one.
            String lhsLevel1;
            if (((HistoryEntry)lhs).getLevel1() == null) {
                lhsLevel1 = "";
            } else {
                lhsLevel1 = ((HistoryEntry)lhs).getLevel1();
            }
            String lhsLevel2;
            if (((HistoryEntry)lhs).getLevel2() == null) {
                lhsLevel2 = "";
            } else {
                lhsLevel2 = ((HistoryEntry)lhs).getLevel2();
            }
            String lhsLevel3;
            if (((HistoryEntry)lhs).getLevel3() == null) {
                lhsLevel3 = "";
            } else {
                lhsLevel3 = ((HistoryEntry)lhs).getLevel3();
            }
            String rhsLevel1;
            if (((HistoryEntry)rhs).getLevel1() == null) {
                rhsLevel1 = "";
            } else {
                rhsLevel1 = ((HistoryEntry)rhs).getLevel1();
            }
            String rhsLevel2;
            if (((HistoryEntry)rhs).getLevel2() == null) {
                rhsLevel2 = "";
            } else {
                rhsLevel2 = ((HistoryEntry)rhs).getLevel2();
            }
            String rhsLevel3;
            if (((HistoryEntry)rhs).getLevel3() == null) {
                rhsLevel3 = "";
            } else {
                rhsLevel3 = ((HistoryEntry)rhs).getLevel3();
            }

            String lhsDisplayString = ((HistoryEntry)lhs).getDisplayString();
            String rhsDisplayString = ((HistoryEntry)rhs).getDisplayString();

            // Equal display strings skip the level walk and order the two entries only by the
            // natural order of their start times.
            if (lhsDisplayString.equals(rhsDisplayString)) {
                res = ((HistoryEntry)lhs).getStartTime().compareTo(((HistoryEntry)rhs).getStartTime());
            } else {
                // Levels are compared with String.compareTo, which is case-sensitive (e.g. "B"
                // sorts before "a"); the first level that differs decides, and only when all three
                // match does the start time break the tie.
                if (!lhsLevel1.equals(rhsLevel1)) {
                    res = lhsLevel1.compareTo(rhsLevel1);
                } else if (!lhsLevel2.equals(rhsLevel2)) {
                    res = lhsLevel2.compareTo(rhsLevel2);
                } else if (!lhsLevel3.equals(rhsLevel3)) {
                    res = lhsLevel3.compareTo(rhsLevel3);
                } else {
                    res = ((HistoryEntry)lhs).getStartTime().compareTo(((HistoryEntry)rhs).getStartTime());
                }
            }
        } else if ((lhs instanceof HistoryEntryUnit) && (rhs instanceof HistoryEntry)) {
            String lhsLevel1;
            if (((HistoryEntryUnit)lhs).getLevel1() == null) {
                lhsLevel1 = "";
            } else {
                lhsLevel1 = ((HistoryEntryUnit)lhs).getLevel1();
            }
            String lhsLevel2;
            if (((HistoryEntryUnit)lhs).getLevel2() == null) {
                lhsLevel2 = "";
            } else {
                lhsLevel2 = ((HistoryEntryUnit)lhs).getLevel2();
            }
            String lhsLevel3;
            if (((HistoryEntryUnit)lhs).getLevel3() == null) {
                lhsLevel3 = "";
            } else {
                lhsLevel3 = ((HistoryEntryUnit)lhs).getLevel3();
            }
            String rhsLevel1;
            if (((HistoryEntry)rhs).getLevel1() == null) {
                rhsLevel1 = "";
            } else {
                rhsLevel1 = ((HistoryEntry)rhs).getLevel1();
            }
            String rhsLevel2;
            if (((HistoryEntry)rhs).getLevel2() == null) {
                rhsLevel2 = "";
            } else {
                rhsLevel2 = ((HistoryEntry)rhs).getLevel2();
            }
            String rhsLevel3;
            if (((HistoryEntry)rhs).getLevel3() == null) {
                rhsLevel3 = "";
            } else {
                rhsLevel3 = ((HistoryEntry)rhs).getLevel3();
            }

            HistoryEntryUnit lhsHistoryEntryUnit = (HistoryEntryUnit)lhs;
            HistoryEntry rhsHistoryEntry = (HistoryEntry)rhs;

            String lhsDisplayString = lhsHistoryEntryUnit.getDisplayString();
            String rhsDisplayString = rhsHistoryEntry.getDisplayString();
            // Both sides are reduced to day strings. On the same day the result is a fixed -1, so
            // the unit is placed before the entry; otherwise string order decides, e.g. a unit
            // dated 20230509 against an entry starting on 2023-05-10 gives a negative result.
            if (lhsDisplayString.equals(rhsDisplayString)) {
                String rhsDateInt = fullDateDigitsFormatter.format(rhsHistoryEntry.getStartTime());
                Date lhsDate = getDateFromDateInt(lhsHistoryEntryUnit.getDateInt());
                String lhsDateInt = fullDateDigitsFormatter.format(lhsDate);
                if (rhsDateInt.equals(lhsDateInt)) {
                    res = -1;
                } else {
                    res = lhsDateInt.compareTo(rhsDateInt);
                }
            } else {
                if (!lhsLevel1.equals(rhsLevel1)) {
                    res = lhsLevel1.compareTo(rhsLevel1);
                } else if (!lhsLevel2.equals(rhsLevel2)) {
                    res = lhsLevel2.compareTo(rhsLevel2);
                } else if (!lhsLevel3.equals(rhsLevel3)) {
                    res = lhsLevel3.compareTo(rhsLevel3);
                } else {
                    // Same day rule as above, reached when the display strings differ but all
                    // three levels are equal.
                    String rhsDateInt = fullDateDigitsFormatter.format(rhsHistoryEntry.getStartTime());
                    Date lhsDate = getDateFromDateInt(lhsHistoryEntryUnit.getDateInt());
                    String lhsDateInt = fullDateDigitsFormatter.format(lhsDate);
                    if (rhsDateInt.equals(lhsDateInt)) {
                        res = -1;
                    } else {
                        res = lhsDateInt.compareTo(rhsDateInt);
                    }
                }
            }
        } else if ((lhs instanceof HistoryEntry) && (rhs instanceof HistoryEntryUnit)) {
            String lhsLevel1;
            if (((HistoryEntry)lhs).getLevel1() == null) {
                lhsLevel1 = "";
            } else {
                lhsLevel1 = ((HistoryEntry)lhs).getLevel1();
            }
            String lhsLevel2;
            if (((HistoryEntry)lhs).getLevel2() == null) {
                lhsLevel2 = "";
            } else {
                lhsLevel2 = ((HistoryEntry)lhs).getLevel2();
            }
            String lhsLevel3;
            if (((HistoryEntry)lhs).getLevel3() == null) {
                lhsLevel3 = "";
            } else {
                lhsLevel3 = ((HistoryEntry)lhs).getLevel3();
            }
            String rhsLevel1;
            if (((HistoryEntryUnit)rhs).getLevel1() == null) {
                rhsLevel1 = "";
            } else {
                rhsLevel1 = ((HistoryEntryUnit)rhs).getLevel1();
            }
            String rhsLevel2;
            if (((HistoryEntryUnit)rhs).getLevel2() == null) {
                rhsLevel2 = "";
            } else {
                rhsLevel2 = ((HistoryEntryUnit)rhs).getLevel2();
            }
            String rhsLevel3;
            if (((HistoryEntryUnit)rhs).getLevel3() == null) {
                rhsLevel3 = "";
            } else {
                rhsLevel3 = ((HistoryEntryUnit)rhs).getLevel3();
            }

            HistoryEntry lhsHistoryEntry = (HistoryEntry)lhs;
            HistoryEntryUnit rhsHistoryEntryUnit = (HistoryEntryUnit)rhs;

            String lhsDisplayString = lhsHistoryEntry.getDisplayString();
            String rhsDisplayString = rhsHistoryEntryUnit.getDisplayString();
            if (lhsDisplayString.equals(rhsDisplayString)) {
                String lhsDateInt = fullDateDigitsFormatter.format(lhsHistoryEntry.getStartTime());
                Date rhsDate = getDateFromDateInt(rhsHistoryEntryUnit.getDateInt());
                String rhsDateInt = fullDateDigitsFormatter.format(rhsDate);
                // The sign is the reverse of the unit-first branch, so swapping the arguments for
                // a same-day pair flips the result.
                if (lhsDateInt.equals(rhsDateInt)) {
                    res = 1;
                } else {
                    res = lhsDateInt.compareTo(rhsDateInt);
                }
            } else {
                if (!lhsLevel1.equals(rhsLevel1)) {
                    res = lhsLevel1.compareTo(rhsLevel1);
                } else if (!lhsLevel2.equals(rhsLevel2)) {
                    res = lhsLevel2.compareTo(rhsLevel2);
                } else if (!lhsLevel3.equals(rhsLevel3)) {
                    res = lhsLevel3.compareTo(rhsLevel3);
                } else {
                    String lhsDateInt = fullDateDigitsFormatter.format(lhsHistoryEntry.getStartTime());
                    Date rhsDate = getDateFromDateInt(rhsHistoryEntryUnit.getDateInt());
                    String rhsDateInt = fullDateDigitsFormatter.format(rhsDate);
                    if (lhsDateInt.equals(rhsDateInt)) {
                        res = 1;
                    } else {
                        res = lhsDateInt.compareTo(rhsDateInt);
                    }
                }
            }
        } else if ((lhs instanceof HistoryEntryUnit) && (rhs instanceof HistoryEntryUnit)) {
            String lhsLevel1;
            if (((HistoryEntryUnit)lhs).getLevel1() == null) {
                lhsLevel1 = "";
            } else {
                lhsLevel1 = ((HistoryEntryUnit)lhs).getLevel1();
            }
            String lhsLevel2;
            if (((HistoryEntryUnit)lhs).getLevel2() == null) {
                lhsLevel2 = "";
            } else {
                lhsLevel2 = ((HistoryEntryUnit)lhs).getLevel2();
            }
            String lhsLevel3;
            if (((HistoryEntryUnit)lhs).getLevel3() == null) {
                lhsLevel3 = "";
            } else {
                lhsLevel3 = ((HistoryEntryUnit)lhs).getLevel3();
            }
            String rhsLevel1;
            if (((HistoryEntryUnit)rhs).getLevel1() == null) {
                rhsLevel1 = "";
            } else {
                rhsLevel1 = ((HistoryEntryUnit)rhs).getLevel1();
            }
            String rhsLevel2;
            if (((HistoryEntryUnit)rhs).getLevel2() == null) {
                rhsLevel2 = "";
            } else {
                rhsLevel2 = ((HistoryEntryUnit)rhs).getLevel2();
            }
            String rhsLevel3;
            if (((HistoryEntryUnit)rhs).getLevel3() == null) {
                rhsLevel3 = "";
            } else {
                rhsLevel3 = ((HistoryEntryUnit)rhs).getLevel3();
            }

            HistoryEntryUnit lhsHistoryEntryUnit = (HistoryEntryUnit)lhs;
            HistoryEntryUnit rhsHistoryEntryUnit = (HistoryEntryUnit)rhs;

            String lhsDisplayString = lhsHistoryEntryUnit.getDisplayString();
            String rhsDisplayString = rhsHistoryEntryUnit.getDisplayString();
            if (lhsDisplayString.equals(rhsDisplayString)) {
                // For yyyyMMdd-shaped integers numeric order equals calendar order, e.g. 20230509
                // is less than 20230510, so the earlier unit comes first.
                res = lhsHistoryEntryUnit.getDateInt().compareTo(rhsHistoryEntryUnit.getDateInt());
            } else {
                if (!lhsLevel1.equals(rhsLevel1)) {
                    res = lhsLevel1.compareTo(rhsLevel1);
                } else if (!lhsLevel2.equals(rhsLevel2)) {
                    res = lhsLevel2.compareTo(rhsLevel2);
                } else if (!lhsLevel3.equals(rhsLevel3)) {
                    res = lhsLevel3.compareTo(rhsLevel3);
                } else {
                    // Reached only when the display strings differ but level1 to level3 match,
                    // e.g. when the units differ only in level4, which is part of a unit's display
                    // string but not of the level walk.
                    res = lhsHistoryEntryUnit.getDateInt().compareTo(rhsHistoryEntryUnit.getDateInt());
                }
            }
        }
        return res;
    }

    /**
     * Turns a yyyyMMdd integer into a Date through its decimal string. It returns null for a null
     * input, and also when parsing throws ParseException, because the exception is caught and res
     * keeps the null it was given just before the try.
     */
    protected static Date getDateFromDateInt(Integer dateInt) {
        Date res;
        if (dateInt == null) {
            res = null;
        } else {
            res = null;
            try {
                res = fullDateDigitsForIntegerFormatter.parse(dateInt.toString());
            } catch(ParseException e) {
            }
        }
        return res;
    }
}
