package com.galtaza.ptt;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class SendMailActivity extends Activity {

	/**
	 * Text of the cell comment attached to the empty end cell of every entry that has no end time
	 * yet.
	 */
	private String XLS_CELL_COMMENT_ACTIVITY_IS_STILL_RUNNING = "";    
    
	/**
	 * Builds one sheet from time entries and unit entries, grouped by level1. Each level1 gets a
	 * header row with its totals, level2 subtotal rows, one summary row per display string, and
	 * the entry rows. Rows are nested with outline groups. The workbook is written to the app
	 * cache under fileName, and that file is returned.
	 */
	private File createGroupedXLSFromData(
		String fileName, 
		Date fromDate, 
		Date toDate, 
		List<HistoryEntry> entries, 
		List<HistoryEntryUnit> entriesUnit
	) throws IOException {
	  try {
		//creating the file
		HSSFWorkbook wb = new HSSFWorkbook();
        CreationHelper createHelper = wb.getCreationHelper();
        HSSFPalette palette = wb.getCustomPalette();
        // These override palette slots 12, 50 and 49 with custom RGB values. The fill colours used
        // by the styles below refer to these same index numbers, so the two must change together.
        palette.setColorAtIndex((short)12, (byte)0xAF, (byte)0xC9, (byte)0xFF);
        palette.setColorAtIndex((short)50, (byte)0xC8, (byte)0xD2, (byte)0xFA);
        palette.setColorAtIndex((short)49, (byte)0xD4, (byte)0xE0, (byte)0xFF);
        
        //fonts
        Font fontBold = wb.createFont();
        fontBold.setBoldweight(Font.BOLDWEIGHT_BOLD);        

        //styles
        //styleDate
        CellStyle cellStyleDate = wb.createCellStyle();
        // "m/d/yy h:mm" is a built-in Excel format, so spreadsheet apps show these cells as real
        // dates with a time.
        cellStyleDate.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy h:mm"));
        //styleDateDayOnly
        CellStyle cellStyleDateDayOnly = wb.createCellStyle();
        cellStyleDateDayOnly.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy"));        
        //styleHeader
        CellStyle cs = wb.createCellStyle();
        cs.setFillForegroundColor((short)12);
        cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //styleFieldHeader Level1 without duration
        CellStyle csLevel1Header = wb.createCellStyle();
        csLevel1Header.setFillForegroundColor((short)50);
        csLevel1Header.setWrapText(true);
        csLevel1Header.setFont(fontBold);
        csLevel1Header.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //styleFieldHeader duration level1
        CellStyle csLevel1HeaderDuration = wb.createCellStyle();
        csLevel1HeaderDuration.setFillForegroundColor((short)50);
        csLevel1HeaderDuration.setWrapText(true);
        csLevel1HeaderDuration.setFont(fontBold);
        csLevel1HeaderDuration.setAlignment(CellStyle.ALIGN_RIGHT);
        csLevel1HeaderDuration.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //styleFieldHeader Level2 without duration
        CellStyle csLevel2Header = wb.createCellStyle();
        csLevel2Header.setFillForegroundColor((short)49);
        csLevel2Header.setWrapText(true);
        csLevel2Header.setFont(fontBold);        
        csLevel2Header.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //styleFieldHeader duration level2
        CellStyle csLevel2HeaderDuration = wb.createCellStyle();
        csLevel2HeaderDuration.setFillForegroundColor((short)49);
        csLevel2HeaderDuration.setWrapText(true);
        csLevel2HeaderDuration.setFont(fontBold);
        csLevel2HeaderDuration.setAlignment(CellStyle.ALIGN_RIGHT);
        csLevel2HeaderDuration.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //stylePlain
        CellStyle csWordWrap = wb.createCellStyle();
        csWordWrap.setWrapText(true);
        //styleAlignRight
        CellStyle csAlignRight = wb.createCellStyle();
        csAlignRight.setAlignment(CellStyle.ALIGN_RIGHT);
        //styleSummary
        CellStyle csBoldWordWrap = wb.createCellStyle();
        csBoldWordWrap.setWrapText(true);
        csBoldWordWrap.setFont(fontBold);
        //styleDuration
        CellStyle csDuration = wb.createCellStyle();
        csDuration.setAlignment(CellStyle.ALIGN_RIGHT);
        //styleDurationStillRunning
        CellStyle csDurationStillRunning = wb.createCellStyle();
        csDurationStillRunning.setAlignment(CellStyle.ALIGN_CENTER);
        csDurationStillRunning.setFillPattern(CellStyle.SOLID_FOREGROUND);
        // Slot 13 is not redefined above, so this fill uses the workbook's default palette entry
        // at that index.
        csDurationStillRunning.setFillForegroundColor((short) 13);
        //styleDurationBold
        CellStyle csDurationBold = wb.createCellStyle();
        csDurationBold.setFont(fontBold);
        csDurationBold.setAlignment(CellStyle.ALIGN_RIGHT);
        //styleBold
        CellStyle csBold = wb.createCellStyle();
        csBold.setFont(fontBold);        
                
        Sheet sheet1 = wb.createSheet(getString(R.string.mail_report_xls_sheet_name));
        Cell c = null;
        
        //field number for level1
        int indexOfLevel1 = 0;
        //field number for level2
        int indexOfLevel2 = 1;
        //field number for level3
        int indexOfLevel3 = 2;
        //field number for start date-time
        int indexOfStart = 3;
        //field number for end date-time
        int indexOfEnd = 4;
        //field number for duration
        int indexOfDurationWork = 5;
        //field number for duration
        int indexOfDurationRest = 6;
        //field number for count
        int indexOfUnit = 7;
        //field number for comment
        int indexOfComment = 8;
                        
        //headerRows
        //headerRow1        
        sheet1.createRow(0);
        //headerRow2
        Row row2 = sheet1.createRow(0);
        c = row2.createCell(0);
        c.setCellValue(getString(R.string.mail_report_xls_header_from));
        c.setCellStyle(csAlignRight);        
        c = row2.createCell(1);
        // From and to are stored as date values on rows 0 and 1, with their labels right-aligned
        // in column 0.
        c.setCellValue(fromDate);
        c.setCellStyle(cellStyleDate);
        //headerRow3 
        Row row3 = sheet1.createRow(1);
        c = row3.createCell(0);
        c.setCellValue(getString(R.string.mail_report_xls_header_to));
        c.setCellStyle(csAlignRight);
        c = row3.createCell(1);
        c.setCellValue(toDate);
        c.setCellStyle(cellStyleDate);
        
      //rowHeader
        //fieldHeaderRow
        Row row4 = sheet1.createRow(3);
        c = row4.createCell(indexOfLevel1);
        c.setCellValue(getString(R.string.mail_report_fields_level1));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfLevel2);
        c.setCellValue(getString(R.string.mail_report_fields_level2));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfLevel3);
        c.setCellValue(getString(R.string.mail_report_fields_level3));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfStart);
        c.setCellValue(getString(R.string.mail_report_fields_start_datetime));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfEnd);
        c.setCellValue(getString(R.string.mail_report_fields_end_datetime));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfDurationWork);
        c.setCellValue(getString(R.string.mail_report_fields_work));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfDurationRest);
        c.setCellValue(getString(R.string.mail_report_fields_rest));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfUnit);
        c.setCellValue(getString(R.string.mail_report_fields_unit_count));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfComment);
        c.setCellValue(getString(R.string.mail_report_fields_comment));
        c.setCellStyle(cs);        
        
        //freezePane
        sheet1.createFreezePane(0, 4, 0, 4);
        
        //columnsWidth
        sheet1.setColumnWidth(indexOfLevel1, 4500);
        sheet1.setColumnWidth(indexOfLevel2, 4500);
        sheet1.setColumnWidth(indexOfLevel3, 4500);
        sheet1.setColumnWidth(indexOfStart, 4200);
        sheet1.setColumnWidth(indexOfEnd, 4200);
        sheet1.setColumnWidth(indexOfDurationWork, 2200);
        sheet1.setColumnWidth(indexOfDurationRest, 2200);
        sheet1.setColumnWidth(indexOfUnit, 4200);
        sheet1.setColumnWidth(indexOfComment, 10000);
        
        //rows containing entries
        //from which row number we start
        int startRow = 3;
        int currentRowOffset = 0;
        //hashMaps for order
        HashMap<String, List> level1Map = new HashMap<String, List>();
        HashMap<String, List> level2Map = new HashMap<String, List>();
        HashMap<String, List> level3Map = new HashMap<String, List>();
        //sum maps
        //level
        HashMap<String, Long> level1SumMapWork = new HashMap<String, Long>();
        HashMap<String, Long> level1SumMapWorkActivity = new HashMap<String, Long>();
        HashMap<String, Long> level1SumMapWorkLevel2 = new HashMap<String, Long>();
        HashMap<String, Long> level1SumMapRest = new HashMap<String, Long>();
        HashMap<String, Long> level1SumMapRestActivity = new HashMap<String, Long>();
        HashMap<String, Long> level1SumMapRestLevel2 = new HashMap<String, Long>();
        HashMap<String, Double> level1SumMapUnit = new HashMap<String, Double>();
        HashMap<String, Double> level1SumMapUnitActivity = new HashMap<String, Double>();
        HashMap<String, Double> level1SumMapUnitLevel2 = new HashMap<String, Double>();
        //fill hashMaps for order
        Long duration = 0L;
        // Both lists must be non-null. Items with id -1 are skipped.
        for(HistoryEntry entry : entries){
        	if(entry.getId() == -1)continue;
        	if(entry.getLevel1() != null){
            	if(!level1Map.containsKey(entry.getLevel1())){
            		List listLevel1 = new ArrayList();
            		level1Map.put(entry.getLevel1(), listLevel1);
            	}
            	List list = level1Map.get(entry.getLevel1());
            	list.add(entry);
            	//calculate duration
            	duration = 0L;
            	// An entry that is still running (end time null or 0) adds 0 to the totals. Once
            	// an end time is set, the start time must be non-null as well.
            	if(entry.getEndTime() != null && entry.getEndTime().getTime() > 0){
            		duration = entry.getEndTime().getTime() - entry.getStartTime().getTime();
            	}
            	//sum for level1 rest or work
            	if(entry.getIsBreak() == true){//rest
                	if(level1SumMapRest.containsKey(entry.getLevel1())){
                		level1SumMapRest.put(entry.getLevel1(), level1SumMapRest.get(entry.getLevel1()) + duration);
                	}
                	else{
                		level1SumMapRest.put(entry.getLevel1(), duration);
                	}                		
            	}
            	else{//work
                	if(level1SumMapWork.containsKey(entry.getLevel1())){
                		level1SumMapWork.put(entry.getLevel1(), level1SumMapWork.get(entry.getLevel1()) + duration);
                	}
                	else{
                		level1SumMapWork.put(entry.getLevel1(), duration);
                	}                		
            	}
            }
        	if(entry.getLevel2() != null){
            	if(!level2Map.containsKey(entry.getLevel2())){
            		List listLevel2 = new ArrayList();
            		level2Map.put(entry.getLevel2(), listLevel2);
            	}
            	List list = level2Map.get(entry.getLevel2());
            	list.add(entry);
            }
        	if(entry.getLevel3() != null){
            	if(!level3Map.containsKey(entry.getLevel3())){
            		List listLevel3 = new ArrayList();
            		level3Map.put(entry.getLevel3(), listLevel3);
            	}
            	List list = level3Map.get(entry.getLevel3());
            	list.add(entry);
            }
        }
        for(HistoryEntryUnit entry : entriesUnit){
        	if(entry.getId() == -1)continue;
        	// Entries whose level1 is null are not collected here, so they get no row anywhere in
        	// the sheet.
        	if(entry.getLevel1() != null){
            	if(!level1Map.containsKey(entry.getLevel1())){
            		List listLevel1 = new ArrayList();
            		level1Map.put(entry.getLevel1(), listLevel1);
            	}
            	List list = level1Map.get(entry.getLevel1());
            	list.add(entry);
            	//calculate duration and unit count sums
            	duration = 0L;
            	if(entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2){
            		// In unit mode 2 a unit entry counts as time: count × seconds per unit × 1000
            		// gives milliseconds. For example, a count of 2.5 at 60 s per unit gives
            		// 150000 ms. The seconds value is cut to an int first, so 1.5 s per unit
            		// counts as 1 s.
            		Double d = (entry.getCount() * entry.getUnitValueInSeconds().intValue()) * 1000.0;
            		duration = d.longValue();
                	//sum for level1 rest or work
                	if(entry.getIsBreak() == true){//rest
                    	if(level1SumMapRest.containsKey(entry.getLevel1())){
                    		level1SumMapRest.put(entry.getLevel1(), level1SumMapRest.get(entry.getLevel1()) + duration);
                    	}
                    	else{
                    		level1SumMapRest.put(entry.getLevel1(), duration);
                    	}                		
                	}
                	else{//work
                    	if(level1SumMapWork.containsKey(entry.getLevel1())){
                    		level1SumMapWork.put(entry.getLevel1(), level1SumMapWork.get(entry.getLevel1()) + duration);
                    	}
                    	else{
                    		level1SumMapWork.put(entry.getLevel1(), duration);
                    	}                		
                	}
                	//sum for level1 units
                	if(level1SumMapUnit.containsKey(entry.getLevel1())){
                		level1SumMapUnit.put(entry.getLevel1(), level1SumMapUnit.get(entry.getLevel1()) + entry.getCount());
                	}
                	else{
                		level1SumMapUnit.put(entry.getLevel1(), entry.getCount());
                	}
            	}
            	// In unit mode 1 only the count is summed. These entries add no time to the work
            	// or rest totals.
            	if(entry.getUnitMode() != null && entry.getUnitMode().intValue() == 1){
                	if(level1SumMapUnit.containsKey(entry.getLevel1())){
                		level1SumMapUnit.put(entry.getLevel1(), level1SumMapUnit.get(entry.getLevel1()) + entry.getCount());
                	}
                	else{
                		level1SumMapUnit.put(entry.getLevel1(), entry.getCount());
                	}
            	}
            }
        	if(entry.getLevel2() != null){
            	if(!level2Map.containsKey(entry.getLevel2())){
            		List listLevel2 = new ArrayList();
            		level2Map.put(entry.getLevel2(), listLevel2);
            	}
            	List list = level2Map.get(entry.getLevel2());
            	list.add(entry);
            }
        	if(entry.getLevel3() != null){
            	if(!level3Map.containsKey(entry.getLevel3())){
            		List listLevel3 = new ArrayList();
            		level3Map.put(entry.getLevel3(), listLevel3);
            	}
            	List list = level3Map.get(entry.getLevel3());
            	list.add(entry);
            }
        }
        //iterate through hashMaps generating output
        currentRowOffset = 0;
        Row dataRow;
        // HashMap iteration order decides the order of the level1 blocks. It is neither input
        // order nor alphabetical.
        for(Map.Entry<String, List> entry : level1Map.entrySet()) {		
			//reset some indices
			String lastLevel2ForThisLevel1 = null;
			String lastLevel3ForThisLevel1 = null;
			//create level1 row
            dataRow = sheet1.createRow(startRow + (++currentRowOffset));
            // The loop runs up to indexOfComment, so the comment column must keep the highest
            // index. Calling createCell again on the same column replaces the cell, which is why
            // each later cell sets its style again.
            for(int xR=0; xR<=indexOfComment; xR++){
				Cell cR = dataRow.createCell(xR);
				if(cR != null){
					cR.setCellStyle(csLevel1Header);
				}
			}
			//column for level1
			c = dataRow.createCell(indexOfLevel1);
        	c.setCellValue(entry.getKey());
			c.setCellStyle(csLevel1Header);
				//duration work
				c = dataRow.createCell(indexOfDurationWork);
				Long valueOflevel1SumMapWork = level1SumMapWork.get(entry.getKey());
				// A total of zero leaves the cell blank. Durations are written as text, so the
				// spreadsheet cannot sum them. Unit totals are written as numbers.
				if(valueOflevel1SumMapWork != null && valueOflevel1SumMapWork > 0){
					c.setCellValue(Helpers.getDurationStringAsHours(valueOflevel1SumMapWork, false));
				}
				c.setCellStyle(csLevel1HeaderDuration);
				//duration rest
				c = dataRow.createCell(indexOfDurationRest);
				Long valueOflevel1SumMapRest = level1SumMapRest.get(entry.getKey());
				if(valueOflevel1SumMapRest != null && valueOflevel1SumMapRest > 0){
					c.setCellValue(Helpers.getDurationStringAsHours(valueOflevel1SumMapRest, false));
				}
				c.setCellStyle(csLevel1HeaderDuration);				
            //count / unit
            c = dataRow.createCell(indexOfUnit);
            Double valueOflevel1SumMapUnit = level1SumMapUnit.get(entry.getKey());
            if(valueOflevel1SumMapUnit != null)c.setCellValue(valueOflevel1SumMapUnit);
            c.setCellStyle(csLevel1Header);
			//iterate lists for level1 clusters of history entries
			List listOfHistoryEntriesForThisLevel1 = level1Map.get(entry.getKey());
			//sort
			Collections.sort(listOfHistoryEntriesForThisLevel1, new HistoryEntryOrHistoryEntryUnitByLevelsComparator());
			//reset some indices
			int firstOfGroupLevel1 = 0;
			int firstOfGroupLevel2 = 0;
			int firstOfGroupLevel3 = 0;
			int lastOfGroupLevel3 = 0;
			String lastDisplayString = null;
			//iteration for each activity line entry
			for(Object listItem : listOfHistoryEntriesForThisLevel1){				
				HistoryEntry thisHistoryEntry = null;
				HistoryEntryUnit thisHistoryEntryUnit = null;
				boolean isHistoryEntry = false;
				boolean isHistoryEntryUnit = false;
				String thisLevel1 = null;
				String thisLevel2 = null;
				String thisLevel3 = null;
				String thisComment = null;
				String thisDisplayString = null;
				Boolean thisIsBreak = null;
				if(listItem instanceof HistoryEntry){
					thisHistoryEntry = (HistoryEntry)listItem;
					isHistoryEntry = true;
					thisLevel1 = thisHistoryEntry.getLevel1();
					thisLevel2 = thisHistoryEntry.getLevel2();
					thisLevel3 = thisHistoryEntry.getLevel3();
					thisComment = thisHistoryEntry.getComment();
					thisIsBreak = thisHistoryEntry.getIsBreak();
					thisDisplayString = thisHistoryEntry.getDisplayString();
				}
				if(listItem instanceof HistoryEntryUnit){
					thisHistoryEntryUnit = (HistoryEntryUnit)listItem;
					isHistoryEntryUnit = true;
					thisLevel1 = thisHistoryEntryUnit.getLevel1();
					thisLevel2 = thisHistoryEntryUnit.getLevel2();
					thisLevel3 = thisHistoryEntryUnit.getLevel3();
					thisComment = thisHistoryEntryUnit.getComment();
					thisIsBreak = thisHistoryEntryUnit.getIsBreak();
					thisDisplayString = thisHistoryEntryUnit.getDisplayString();
				}
				//check existence of level2 and level3
				boolean thisEntryHasLevel2 = false;
				if(thisLevel2 != null && thisLevel2.length() > 0) thisEntryHasLevel2 = true;
				boolean thisEntryHasLevel3 = false;
				if(thisLevel3 != null && thisLevel3.length() > 0) thisEntryHasLevel3 = true;
				//if level1-activity changed create a summary line
				boolean createNewSummaryLine = false;
				// The first item of each level1 block always gets a summary row.
				if(lastDisplayString == null){//this is the first
					lastDisplayString = thisDisplayString;
					createNewSummaryLine = true;
				}
				else{//it is not the first of its kind
					if(lastDisplayString.equals(thisDisplayString)){//looks like the same, do nothing
					}
					else{//is not same activity with lower level if levels are used (and at least level1 is the same)
						createNewSummaryLine = true;
					}
					//set last...
					lastDisplayString = thisDisplayString;
				}
				//advance to the row for this entry
                currentRowOffset++;
                //entry row within group level1?
                if(firstOfGroupLevel1 == 0)firstOfGroupLevel1 = startRow + (currentRowOffset);//rowNumber
				//level2 entrys subTotal
            	if(thisEntryHasLevel2){//this entry has level2 in lower level
					// A null previous value means this is the first level2 in this level1 block.
					if(lastLevel2ForThisLevel1 == null || !lastLevel2ForThisLevel1.equals(thisLevel2)){//looks like the first time for this level2
						//before we create summary line for last level2 we close (group) it
						if(firstOfGroupLevel2 > 0){
							// This closes the previous level2 group. It ends on the row just
							// before the new subtotal row that is about to be written here.
							int to;
							to = startRow + (currentRowOffset) - 1;
							sheet1.groupRow(firstOfGroupLevel2, to);
						}
						//next row will be first of level2 group
						firstOfGroupLevel2 = startRow + (currentRowOffset) + 1;//rowNumber
						//level2 summary
		                Row listEntrySummaryRowLevel2 = sheet1.createRow(startRow + (currentRowOffset));
		                for(int xR=0; xR<=indexOfComment; xR++){
	    					Cell cR = listEntrySummaryRowLevel2.createCell(xR);
	    					if(cR != null){
	    						cR.setCellStyle(csLevel2Header);
	    					}
	    				}
		                //column for level1
		                c = listEntrySummaryRowLevel2.createCell(indexOfLevel1);
		                // A null level1 or level2 is written as an empty string, so the cell holds
		                // text rather than staying blank.
		                c.setCellValue((thisLevel1 != null)?thisLevel1:"");
		                c.setCellStyle(csLevel2Header);
		                //column for level2
		                c = listEntrySummaryRowLevel2.createCell(indexOfLevel2);
		                c.setCellValue((thisLevel2 != null)?thisLevel2:"");
		            	c.setCellStyle(csLevel2Header);
		            	//now generate duration total for this level2 from current list               	
		                //get the displayString for current activity
		                HistoryEntry temp = new HistoryEntry();
		                temp.setLevel1(thisLevel1);
		                temp.setLevel2(thisLevel2);
		                String activityDisplayString = temp.getDisplayString();
		                //iterate through list to find same activities
		                Long sumWorkForThisLevel = 0L;
		                Long sumRestForThisLevel = 0L;
		                Double sumUnitsForThisLevel = 0.0;
						// Each new level2 triggers a rescan of the whole level1 list. The cost
						// therefore grows with the number of entries times the number of distinct
						// level2 values. Entries with a null level2 never count toward a subtotal.
						for(Object listItemLocal : listOfHistoryEntriesForThisLevel1){
							String level1Local = null;
							String level2Local = null;
							Boolean isBreakLocal = null;
							boolean levelsSame = false;							
							if(listItemLocal instanceof HistoryEntry){
								HistoryEntry thisHistoryEntryLocal = (HistoryEntry)listItemLocal;
								isBreakLocal = thisHistoryEntryLocal.getIsBreak();
								level1Local = thisHistoryEntryLocal.getLevel1();
								level2Local = thisHistoryEntryLocal.getLevel2();
								
								if(level2Local != null){//only if levels exist only summarize level2 and lower	                			
									try{
									if(level1Local.equals(thisLevel1) && level2Local.equals(thisLevel2)){
										levelsSame = true;
									}
									}catch(Exception e){e.printStackTrace();}
								}
								Long sumMillisForThisEntryLocal = 0L;
			                	if(levelsSame){
									if(thisHistoryEntryLocal.getEndTime() != null && thisHistoryEntryLocal.getEndTime().getTime() > 0){
		                				sumMillisForThisEntryLocal = thisHistoryEntryLocal.getEndTime().getTime() - thisHistoryEntryLocal.getStartTime().getTime();
		                			}
			                		if(isBreakLocal){//rest
			                			sumRestForThisLevel = sumRestForThisLevel + sumMillisForThisEntryLocal;
			                		}
			                		else{
			                			sumWorkForThisLevel = sumWorkForThisLevel + sumMillisForThisEntryLocal;
			                		}
			                	}
			                }
							if(listItemLocal instanceof HistoryEntryUnit){
								HistoryEntryUnit thisHistoryEntryUnitLocal = (HistoryEntryUnit)listItemLocal;
								isBreakLocal = thisHistoryEntryUnitLocal.getIsBreak();
								level1Local = thisHistoryEntryUnitLocal.getLevel1();
								level2Local = thisHistoryEntryUnitLocal.getLevel2();
								if(level2Local != null){//only if levels exist only summarize level2 and lower					                				                			
									try{
									if(level1Local.equals(thisLevel1) && level2Local.equals(thisLevel2)){
										levelsSame = true;
									}
			                		}catch(Exception e){e.printStackTrace();}
								}
								Long sumMillisForThisEntryLocal = 0L;
			                	if(levelsSame){
			                		//calculate duration and unit counts
			                		if(thisHistoryEntryUnitLocal.getUnitMode() != null && thisHistoryEntryUnitLocal.getUnitMode().intValue() == 2){
			                    		Double d = (thisHistoryEntryUnitLocal.getCount() * thisHistoryEntryUnitLocal.getUnitValueInSeconds().intValue()) * 1000.0;
			                    		sumMillisForThisEntryLocal = d.longValue();
			                			if(isBreakLocal){//rest
				                			sumRestForThisLevel = sumRestForThisLevel + sumMillisForThisEntryLocal;
				                		}
				                		else{
				                			sumWorkForThisLevel = sumWorkForThisLevel + sumMillisForThisEntryLocal;
				                		}
			                    		sumUnitsForThisLevel = sumUnitsForThisLevel + thisHistoryEntryUnitLocal.getCount();
			                    	}
			                		if(thisHistoryEntryUnitLocal.getUnitMode() != null && thisHistoryEntryUnitLocal.getUnitMode().intValue() == 1){//units
			                			sumUnitsForThisLevel = sumUnitsForThisLevel + thisHistoryEntryUnitLocal.getCount();
			                    	}
			                	}
			                }
						}
		                String durationStringWorkForThisLevel = "";
		                String durationStringRestForThisLevel = "";
		                //format sums as duration strings
		                if(sumWorkForThisLevel > 0){
		                	durationStringWorkForThisLevel = Helpers.getDurationStringAsHours(sumWorkForThisLevel, false);
		                }
		                if(sumRestForThisLevel > 0){
		                	durationStringRestForThisLevel = Helpers.getDurationStringAsHours(sumRestForThisLevel, false);
		                }
		                //print duration part work
		                c = listEntrySummaryRowLevel2.createCell(indexOfDurationWork);
		                c.setCellValue(durationStringWorkForThisLevel);
		                c.setCellStyle(csLevel2HeaderDuration);
		                //print duration part rest
		                c = listEntrySummaryRowLevel2.createCell(indexOfDurationRest);
		                c.setCellValue(durationStringRestForThisLevel);
		                c.setCellStyle(csLevel2HeaderDuration);
		                // The unit total cell is written only when the sum is above zero.
		                // Otherwise it keeps the blank level2 header cell created above.
		                if(sumUnitsForThisLevel > 0){
			                //count/unit sum
			                c = listEntrySummaryRowLevel2.createCell(indexOfUnit);
			                c.setCellValue(sumUnitsForThisLevel);
			                c.setCellStyle(csLevel2Header);
		                }
		                //end level2-subTotal
		                currentRowOffset++;
					}					
				}
				//remember previous level2 for this level1
				lastLevel2ForThisLevel1 = thisLevel2;                							
				// The level3 group start is set lazily on the first entry that has level3. It is
				// reset to the row after the current offset each time level3 changes.
				if(firstOfGroupLevel3 == 0 && thisEntryHasLevel3){
					firstOfGroupLevel3 = startRow + (currentRowOffset);//rowNumber
				}
				if(thisEntryHasLevel3){
					if(lastLevel3ForThisLevel1 == null || !lastLevel3ForThisLevel1.equals(thisLevel3)){
						if(firstOfGroupLevel3 > 0){
							int to;
							to = startRow + (currentRowOffset) - 1;
							sheet1.groupRow(firstOfGroupLevel3, to);
						}
						//next row will be first of level3 group
						firstOfGroupLevel3 = startRow + (currentRowOffset) + 1;//rowNumber
					}
					// This tracks the row just past the current offset. After the loop it becomes
					// the end of the last level3 group.
					lastOfGroupLevel3 = startRow + (currentRowOffset) + 1;//rowNumber
				}
				//remember previous level3 for this level1
				lastLevel3ForThisLevel1 = thisLevel3;
				//create real summary record only if activity changed
				if(createNewSummaryLine){
					if(thisLevel3 != null && thisLevel3.length() > 0){//we have level3

		            }
					//summary record
					//summarize all entries with the same display string
					Row listEntrySummaryRow = sheet1.createRow(startRow + (currentRowOffset));
					//column for level1
					c = listEntrySummaryRow.createCell(indexOfLevel1);
					c.setCellValue((thisLevel1 != null)?thisLevel1:"");
					c.setCellStyle(csBoldWordWrap);
					//column for level2
					c = listEntrySummaryRow.createCell(indexOfLevel2);
					c.setCellValue((thisLevel2 != null)?thisLevel2:"");
					c.setCellStyle(csBoldWordWrap);
					//column for level3
					c = listEntrySummaryRow.createCell(indexOfLevel3);
					c.setCellValue((thisLevel3 != null)?thisLevel3:"");
					c.setCellStyle(csBoldWordWrap);
	                //now generate duration total for this activity from current list
	                Long sumWorkForThisLevel = 0L;
	                Long sumRestForThisLevel = 0L;
	                Double sumUnitsForThisLevel = 0.0;
					Long sumMillisForThisEntryLocal = 0L;
					// The summary sums every item in this level1 list whose display string is
					// equal, wherever it sits in the list. thisDisplayString must be non-null,
					// because equals is called on it.
					for(Object listItemLocal : listOfHistoryEntriesForThisLevel1){
						Boolean isBreakLocal = null;
						String thisDisplayStringLocal = null;
						if(listItemLocal instanceof HistoryEntry){
							HistoryEntry thisHistoryEntryLocal = (HistoryEntry)listItemLocal;
							isBreakLocal = thisHistoryEntryLocal.getIsBreak();
							thisDisplayStringLocal = thisHistoryEntryLocal.getDisplayString();
							sumMillisForThisEntryLocal = 0L;
							if(thisDisplayString.equals(thisDisplayStringLocal)){
								if(thisHistoryEntryLocal.getEndTime() != null && thisHistoryEntryLocal.getEndTime().getTime() > 0){
	                				sumMillisForThisEntryLocal = thisHistoryEntryLocal.getEndTime().getTime() - thisHistoryEntryLocal.getStartTime().getTime();
	                			}
		                		if(isBreakLocal){//rest
		                			sumRestForThisLevel = sumRestForThisLevel + sumMillisForThisEntryLocal;
		                		}
		                		else{
		                			sumWorkForThisLevel = sumWorkForThisLevel + sumMillisForThisEntryLocal;
		                		}
							}
			            }
						if(listItemLocal instanceof HistoryEntryUnit){
							HistoryEntryUnit thisHistoryEntryUnitLocal = (HistoryEntryUnit)listItemLocal;
							isBreakLocal = thisHistoryEntryUnitLocal.getIsBreak();
							thisDisplayStringLocal = thisHistoryEntryUnitLocal.getDisplayString();
							sumMillisForThisEntryLocal = 0L;
							if(thisDisplayString.equals(thisDisplayStringLocal)){
								if(thisHistoryEntryUnitLocal.getUnitMode() != null && thisHistoryEntryUnitLocal.getUnitMode().intValue() == 2){
		                    		Double d = (thisHistoryEntryUnitLocal.getCount() * thisHistoryEntryUnitLocal.getUnitValueInSeconds().intValue()) * 1000.0;
		                    		sumMillisForThisEntryLocal = d.longValue();
		                			if(isBreakLocal){//rest
			                			sumRestForThisLevel = sumRestForThisLevel + sumMillisForThisEntryLocal;
			                		}
			                		else{
			                			sumWorkForThisLevel = sumWorkForThisLevel + sumMillisForThisEntryLocal;
			                		}
		                    		sumUnitsForThisLevel = sumUnitsForThisLevel + thisHistoryEntryUnitLocal.getCount();
		                    	}
		                		if(thisHistoryEntryUnitLocal.getUnitMode() != null && thisHistoryEntryUnitLocal.getUnitMode().intValue() == 1){//units
		                			sumUnitsForThisLevel = sumUnitsForThisLevel + thisHistoryEntryUnitLocal.getCount();
		                    	}
							}
			            }
					}
					String durationStringWorkForThisLevel = "";
	                String durationStringRestForThisLevel = "";
	                //format sums as duration strings
	                if(sumWorkForThisLevel > 0){
	                	durationStringWorkForThisLevel = Helpers.getDurationStringAsHours(sumWorkForThisLevel, false);
	                }
	                if(sumRestForThisLevel > 0){
	                	durationStringRestForThisLevel = Helpers.getDurationStringAsHours(sumRestForThisLevel, false);
	                }
		            //print duration part work
	                c = listEntrySummaryRow.createCell(indexOfDurationWork);
			        c.setCellValue(durationStringWorkForThisLevel);
			        c.setCellStyle(csDurationBold);
			        //print duration part rest
			        c = listEntrySummaryRow.createCell(indexOfDurationRest);
			        c.setCellValue(durationStringRestForThisLevel);
			        c.setCellStyle(csDurationBold);
			        if(sumUnitsForThisLevel > 0){
				        //count/unit sum
				        c = listEntrySummaryRow.createCell(indexOfUnit);
				        c.setCellValue(sumUnitsForThisLevel);
				        c.setCellStyle(csDurationBold);
			        }
					//end duration
			        currentRowOffset++;
				}//end of create summary record
//create row for this entry
                Row listEntryRow = sheet1.createRow(startRow + (currentRowOffset));                    	 
	            //column for level1
                c = listEntryRow.createCell(indexOfLevel1);
	            c.setCellValue((thisLevel1 == null)?"":thisLevel1);
	            c.setCellStyle(csWordWrap);
	            //column for level2
	            c = listEntryRow.createCell(indexOfLevel2);
	            c.setCellValue((thisLevel2 == null)?"":thisLevel2);
	            c.setCellStyle(csWordWrap);
	            //column for level3
	            c = listEntryRow.createCell(indexOfLevel3);
	            c.setCellValue((thisLevel3 == null)?"":thisLevel3);
	            c.setCellStyle(csWordWrap);
	            //column for startDateTime
	            c = listEntryRow.createCell(indexOfStart);
	            // Time entries get a full timestamp. Unit entries only have a day (getDateInt), so
	            // they use the day-only format.
	            if(isHistoryEntry){	                          	
		            if(thisHistoryEntry.getStartTime() == null){
		            	c.setCellValue("");
		            }
		            else{
		            	c.setCellValue(thisHistoryEntry.getStartTime());
		            }
		            c.setCellStyle(cellStyleDate);
	            }
	            else if(isHistoryEntryUnit){
	            	c.setCellValue(Helpers.getDateFromDateInt(thisHistoryEntryUnit.getDateInt()));
	            	c.setCellStyle(cellStyleDateDayOnly);
	            }
	            //column for endDateTime
	            c = listEntryRow.createCell(indexOfEnd);
	            // A time entry with no end time, or an end time of 0, is treated as still running.
	            // It gets a blank end cell, the centred fill style and a cell comment. Unit
	            // entries are never marked this way.
	            boolean isNotStoppedYet = false;
	            if(isHistoryEntry){
		            if(thisHistoryEntry.getEndTime() == null || thisHistoryEntry.getEndTime().getTime() == 0){
		            	c.setCellValue("");
		            	isNotStoppedYet = true;
		            }
		            else{
		            	c.setCellValue(thisHistoryEntry.getEndTime());
		            }				            		                   		
	            }
	            if(isNotStoppedYet){
	            	c.setCellStyle(csDurationStillRunning);
	            	//add a comment to the cell to inform user
	            	CreationHelper factory = wb.getCreationHelper();
			        Drawing drawing = sheet1.createDrawingPatriarch();
			        ClientAnchor anchor = factory.createClientAnchor();
			        anchor.setCol1(c.getColumnIndex());
			        // The comment box is anchored at the cell and spans 3 columns to the right and
			        // 5 rows down.
			        anchor.setCol2(c.getColumnIndex() + 3);
			        anchor.setRow1(listEntryRow.getRowNum());
			        anchor.setRow2(listEntryRow.getRowNum() + 5);
			        Comment comment = drawing.createCellComment(anchor);
			        RichTextString str = factory.createRichTextString(XLS_CELL_COMMENT_ACTIVITY_IS_STILL_RUNNING);
			        comment.setString(str);
			        c.setCellComment(comment);
	            }
	            else{
	            	c.setCellStyle(cellStyleDate);
	            }
	                  
	            //column for Duration
	            //now generate duration for this activity
				String durationString = "";
				if(isHistoryEntry){
	                if(thisHistoryEntry.getEndTime() != null && thisHistoryEntry.getEndTime().getTime() > 0){
	                	// A running entry keeps an empty duration string. Only one of the two
	                	// duration columns is written per entry row: rest for breaks, work
	                	// otherwise.
	                	durationString = "" + Helpers.getDurationStringAsHours((thisHistoryEntry.getEndTime().getTime() - thisHistoryEntry.getStartTime().getTime()), false);
	                }
	                if(thisIsBreak){
	                	c = listEntryRow.createCell(indexOfDurationRest);	                	
	                }
	                else{
	                	c = listEntryRow.createCell(indexOfDurationWork);
	                }
				}
				else if(isHistoryEntryUnit){
					if(thisHistoryEntryUnit.getUnitMode() != null && thisHistoryEntryUnit.getUnitMode().intValue() == 2){
                		Double d = (thisHistoryEntryUnit.getCount() * thisHistoryEntryUnit.getUnitValueInSeconds().intValue()) * 1000.0;
                		Long durationInMillis = d.longValue();
                		durationString = "" + Helpers.getDurationStringAsHours(durationInMillis, false);
                	}
					if(thisIsBreak){
	                	c = listEntryRow.createCell(indexOfDurationRest);
	                }
	                else{
	                	c = listEntryRow.createCell(indexOfDurationWork);
	                }
				}
				c.setCellValue(durationString);
				c.setCellStyle(csDuration);
	            
				//column for unit or count (only for units)
				c = listEntryRow.createCell(indexOfUnit);
				if(isHistoryEntryUnit){
					// The count is written as a long, so 2.5 shows as 2 here, while the level
					// totals keep 2.5.
					if(thisHistoryEntryUnit.getUnitMode() != null && thisHistoryEntryUnit.getCount() != null){
                		c.setCellValue(thisHistoryEntryUnit.getCount().longValue());
                	}
				}
				c.setCellStyle(csWordWrap);
	            //column for comment
				c = listEntryRow.createCell(indexOfComment);
	            c.setCellValue((thisComment == null)?"":thisComment);
	            c.setCellStyle(csWordWrap);
	            }//end activity line entry
			//group level1
			int to = 0;
			to = startRow + currentRowOffset;
			int toLevel2 = startRow + (currentRowOffset);//last row
			int toLevel3 = lastOfGroupLevel3;
			if(firstOfGroupLevel3 > 0){
				//level3
				sheet1.groupRow(firstOfGroupLevel3, toLevel3);
			}
			if(firstOfGroupLevel2 > 0){
				sheet1.groupRow(firstOfGroupLevel2, toLevel2);
			}
			if(firstOfGroupLevel1 > 0){
				sheet1.groupRow(firstOfGroupLevel1, to);
			}
		}//end level1
        
		//store the stuff in cache keeping for sending later
		File cacheFile = new File(getApplicationContext().getCacheDir() + File.separator + fileName);
    	cacheFile.createNewFile();
    	FileOutputStream os = null;
        try {
        	os = new FileOutputStream(cacheFile);
        	wb.write(os);
        }
        catch(Exception ex){
        	ex.printStackTrace();
        	LogS.d("FileUtils", "Failed to save file: " + ex.getMessage());
        }
        finally{
        	try {
				// os is still null when opening the stream failed. The exception close then throws
				// is swallowed here.
				os.close();
			} catch (Exception e) {
			}
        }
        
        return cacheFile;
	  } catch (Throwable thrown) {
		throw rethrow$(thrown);
	  }
	}
}
