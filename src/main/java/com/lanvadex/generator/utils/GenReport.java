/*
 * Reads a statistics file of comma-separated lines into a doubly linked list of GenReportFrame
 * records and rolls them up into summary frames. The constructor loads localized labels. loadStats
 * then reads each line through readFrame, links the frames oldest to newest, and calls
 * tallyResults, which fills resultsCurrent, results30, results60 and results90. setTimeFrame and
 * setDaysBack are read only inside tallyResults, so they must be called before loadStats to affect
 * a tally. Debug output is written to a log file only after setReportLog(true).
 */
package com.lanvadex.generator.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;

public class GenReport {
	
	/**
	 * Localized labels indexed by the constants below; null until loadKeys fills it.
	 */
	private String keys[] = null;
	
	/**
	 * Sizes both this keys array and the value array in GenReportFrame.parseReadString, so it has
	 * to stay END + 1.
	 */
	static public final int KEY_COUNT = 31;
	
	/**
	 * Indices START_TIME through QTM_MAX_TIME also give the field order of a frame's
	 * comma-separated line, while BEGIN and END only name labels. In that line the AVG_SIZE and
	 * AVG_TIME slots carry totals, not averages.
	 */
	static public final int BEGIN          =  0;
	static public final int START_TIME     =  1;
	static public final int CUR_TIME	    =  2;
	static public final int STAT_TIME	    =  3;
	static public final int MAX_REQUESTS   =  4;
	static public final int SWF_CNT	    =  5;
	static public final int SWF_AVG_SIZE	=  6;
	static public final int SWF_AVG_TIME	=  7;
	static public final int SWF_MAX_SIZE	=  8;
	static public final int SWF_MAX_TIME	=  9;
	static public final int GIF_CNT	    = 10;
	static public final int GIF_AVG_SIZE	= 11;
	static public final int GIF_AVG_TIME	= 12;
	static public final int GIF_MAX_SIZE	= 13;
	static public final int GIF_MAX_TIME	= 14;
	static public final int JPG_CNT	    = 15;
	static public final int JPG_AVG_SIZE	= 16;
	static public final int JPG_AVG_TIME	= 17;
	static public final int JPG_MAX_SIZE	= 18;
	static public final int JPG_MAX_TIME	= 19;
	static public final int PNG_CNT	    = 20;
	static public final int PNG_AVG_SIZE	= 21;
	static public final int PNG_AVG_TIME	= 22;
	static public final int PNG_MAX_SIZE	= 23;
	static public final int PNG_MAX_TIME	= 24;
	static public final int QTM_CNT	    = 25;
	static public final int QTM_AVG_SIZE	= 26;
	static public final int QTM_AVG_TIME	= 27;
	static public final int QTM_MAX_SIZE	= 28;
	static public final int QTM_MAX_TIME	= 29;
	static public final int END	        = 30;
	
	/**
	 * Head (oldest) and tail (newest) of the list built by loadStats; tallyResults cuts frames
	 * newer than its window off the tail.
	 */
	GenReportFrame reportList = null;
	GenReportFrame reportLast = null;
	
	/**
	 * Summaries built by tallyResults; null until a load reads at least one frame. The 30, 60 and
	 * 90 frames hold disjoint bands, not cumulative totals.
	 */
	public GenReportFrame results30 = null;
	public GenReportFrame results60 = null;
	public GenReportFrame results90 = null;
	public GenReportFrame resultsCurrent = null;
	
	// knobs that control what we will be returned
	private long mOneDay = 1000 * 60*60*24;
	/**
	 * Number of units by which the window's end is moved back from the clock; mOneDay holds the
	 * unit length in milliseconds chosen by setTimeFrame, whatever the unit.
	 */
	private int	mDaysBack = 0;
	private boolean mDebugLogging = false;
	
	// load the localized report keys
	public boolean loadKeys () {
		// getBundle and getString throw MissingResourceException when the bundle or a key is
		// absent, and nothing here or in the constructor catches it.
		ResourceBundle resources = ResourceBundle.getBundle("com.lanvadex.generator.resources.ResourceData", Locale.getDefault());
		if (resources == null)
			return false;

		keys = new String[KEY_COUNT];

		keys[BEGIN]	     = resources.getString("GenStats").trim();
		keys[START_TIME]     = resources.getString("GenStatsStartup").trim();
		keys[CUR_TIME]       = resources.getString("GenStatsCurTime").trim();
		keys[STAT_TIME]      = resources.getString("GenStatsStatTime").trim();
		keys[MAX_REQUESTS]   = resources.getString("GenStatsMaxReq").trim();
		keys[SWF_CNT]        = resources.getString("GenStatsSwfCnt").trim();
		keys[SWF_AVG_SIZE]   = resources.getString("GenStatsSwfAvgSz").trim();
		keys[SWF_AVG_TIME]   = resources.getString("GenStatsSwfAvgTime").trim();
		keys[SWF_MAX_SIZE]   = resources.getString("GenStatsSwfMaxSz").trim();
		keys[SWF_MAX_TIME]   = resources.getString("GenStatsSwfMaxTime").trim();
		keys[GIF_CNT]        = resources.getString("GenStatsGifCnt").trim();
		keys[GIF_AVG_SIZE]   = resources.getString("GenStatsGifAvgSz").trim();
		keys[GIF_AVG_TIME]   = resources.getString("GenStatsGifAvgTime").trim();
		keys[GIF_MAX_SIZE]   = resources.getString("GenStatsGifMaxSz").trim();
		keys[GIF_MAX_TIME]   = resources.getString("GenStatsGifMaxTime").trim();
		keys[JPG_CNT]        = resources.getString("GenStatsJpgCnt").trim();
		keys[JPG_AVG_SIZE]   = resources.getString("GenStatsJpgAvgSz").trim();
		keys[JPG_AVG_TIME]   = resources.getString("GenStatsJpgAvgTime").trim();
		keys[JPG_MAX_SIZE]   = resources.getString("GenStatsJpgMaxSz").trim();
		keys[JPG_MAX_TIME]   = resources.getString("GenStatsJpgMaxTime").trim();
		keys[PNG_CNT]        = resources.getString("GenStatsPngCnt").trim();
		keys[PNG_AVG_SIZE]   = resources.getString("GenStatsPngAvgSz").trim();
		keys[PNG_AVG_TIME]   = resources.getString("GenStatsPngAvgTime").trim();
		keys[PNG_MAX_SIZE]   = resources.getString("GenStatsPngMaxSz").trim();
		keys[PNG_MAX_TIME]   = resources.getString("GenStatsPngMaxTime").trim();
		keys[QTM_CNT]        = resources.getString("GenStatsQTMCnt").trim();
		keys[QTM_AVG_SIZE]   = resources.getString("GenStatsQTMAvgSz").trim();
		keys[QTM_AVG_TIME]   = resources.getString("GenStatsQTMAvgTime").trim();
		keys[QTM_MAX_SIZE]   = resources.getString("GenStatsQTMMaxSz").trim();
		keys[QTM_MAX_TIME]   = resources.getString("GenStatsQTMMaxTime").trim();
		keys[END]	        = resources.getString("EndGenStats").trim();
				
		return true;
	}
	
	public GenReport() {
		reportList = null;
		reportLast = null;
		loadKeys();
	}
	
	/**
	 * Returns false only when the file cannot be opened; an empty file still returns true and
	 * leaves the summaries as they were. New frames are appended after any list already loaded.
	 */
	public boolean loadStats (String genStatsFile) {
		GenReportFrame frame;
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader (new FileReader (genStatsFile));
		} catch (Exception eh) { }
		
		if (reader == null)
			return false;
		
		long sanCheck = 0;
		
		// readFrame returns null at end of file, on a read error and on a line that fails to
		// parse, so one malformed line ends the load and later lines are never read.
		while ((frame = readFrame(reader)) != null) {
			frame.prev = reportLast;
			if (reportLast != null)
				reportLast.next = frame;
			if (reportList == null)
				reportList = frame;
			reportLast = frame;
			// tallyResults walks back from the tail and stops at the first frame outside a window,
			// so frames need rising midpoints; out-of-order ones are only logged, not reordered.
			long thisTime = frame.getMidTime();
			if (thisTime < sanCheck) {
				DebugOut("something goofy about the times here. " + sanCheck + " > " + thisTime);
			}
			sanCheck = thisTime;
		}
		try {
			reader.close();
		} catch (IOException eh) { }
		
		tallyResults();
		
		return true;
	}
	
	public void setReportLog (boolean enableReport) {
		mDebugLogging = enableReport;
	}
	
	/**
	 * Sets the unit for both the window sizes and the days-back shift, so "hour" makes results30
	 * cover 30 hours. Matching ignores case; any other string returns false and keeps the previous
	 * unit.
	 */
	public boolean setTimeFrame (String timeFrame) {
		if (timeFrame.equalsIgnoreCase("sec"))
			mOneDay = 1000;					// 1 sec
		else if (timeFrame.equalsIgnoreCase("min"))
			mOneDay = 1000 * 60;			// 1 min
		else if (timeFrame.equalsIgnoreCase("hour"))
			mOneDay = 1000 * 60 * 60;		// 1 hour
		else if (timeFrame.equalsIgnoreCase("day"))
			mOneDay = 1000 * 60*60*24;	// 1 day
		else
			return false;
		
		DebugOut("Time frame set to: " + timeFrame);
		return true;
	}
	
	/**
	 * Refusing negatives keeps the window's end from moving past the current clock.
	 */
	public boolean setDaysBack (int daysBack) {
		if (daysBack < 0)
			return false;
		
		mDaysBack = daysBack;
		return true;
	}
	
	/**
	 * Returns a new frame for one line, or null, which loadStats treats as end of input.
	 */
	protected GenReportFrame readFrame (BufferedReader reader) {
		GenReportFrame frame = null;

		try {
			String statLine = reader.readLine();
			if (statLine == null)
				return null;
			
			frame = new GenReportFrame();
			if (!frame.parseReadString(statLine))
				frame = null;
			
		} catch (IOException eh) {
			return null;
		}
		if (frame != null)
			DebugOut("readFrame: " + frame.getMidTime() + " delta time: " + frame.statTime);
			
		return frame;
	}
	
	/**
	 * Walks from newest to oldest. resultsCurrent is filled before the purge, so it can include
	 * frames newer than the shifted end. Frames with a midpoint after curTime are then cut off,
	 * and one cursor keeps moving back through the 30, 60 and 90 unit bands, so each frame lands
	 * in at most one band. With unit day and daysBack 0, a frame whose midpoint is 45 days old
	 * goes to results60 only.
	 */
	private void tallyResults() {
		GenReportFrame looker;
		
		if (reportList == null)
			return;
		
		// adjust for daysback
		long curTime = System.currentTimeMillis() - (mOneDay * mDaysBack);
		long days30 = curTime - (mOneDay * 30);
		long days60 = curTime - (mOneDay * 60);
		long days90 = curTime - (mOneDay * 90);
		
		results30 = new GenReportFrame();
		results60 = new GenReportFrame();
		results90 = new GenReportFrame();
		resultsCurrent = new GenReportFrame();
		
		
		DebugOut("Tally current set");
		
		// roll up the records sharing the latest startup time
		looker = reportLast;
		// Collects the run of tail frames whose startupTime equals the newest frame's; a null
		// startupTime on the tail ends the loop at once and leaves resultsCurrent empty.
		String startupTime = looker.startupTime;
		resultsCurrent.startupTime = startupTime;
		while (looker != null && startupTime != null && looker.startupTime != null && startupTime.equals(looker.startupTime)) {
			describeFrame(looker, curTime);
			resultsCurrent.mergeFrame(looker);
			looker = looker.prev;
		}
				
		// purge any records that are too new
		DebugOut(" ");
		DebugOut("Purge for daysback: " + curTime);
		looker = reportLast;
		long deletedSize = 0;
		// If every frame is newer than curTime, both list ends become null and the band loops
		// below merge nothing.
		while (looker != null && (looker.currentTime + (looker.statTime>>1)) > curTime) {
			describeFrame(looker, curTime);
			GenReportFrame prev = looker.prev;
			if (prev != null) {
				looker.prev = null;
				prev.next = null;
			}
			reportLast = prev;
			if (reportLast == null)
				reportList = null;

			looker = prev;
		}
		
		
		// tally up the last 30 days
		DebugOut(" ");
		DebugOut("Tally 30 Days, " + days30);
		// Starts where the purge stopped; the bound is inclusive, so a midpoint exactly at days30
		// counts in results30.
		while (looker != null && (looker.currentTime + (looker.statTime>>1)) >= days30) {
			describeFrame(looker, curTime);
			results30.mergeFrame(looker);
			looker = looker.prev;
		}
			
			
		// tally up the last 60 days
		DebugOut(" ");
		DebugOut("Tally 60 Days: " + days60);
		// Continues from the first frame older than days30, so results60 holds only the band
		// between 60 and 30 units back.
		while (looker != null && (looker.currentTime + (looker.statTime>>1)) >= days60) {
			describeFrame(looker, curTime);
			results60.mergeFrame(looker);
			looker = looker.prev;
		}
			
			
		// tally up the last 90 days
		DebugOut(" ");
		DebugOut("Tally 90 Days: " + days90);
		// Likewise results90 holds only the band between 90 and 60 units back; older frames are
		// not tallied.
		while (looker != null && (looker.currentTime + (looker.statTime >> 1)) >= days90) {
			describeFrame(looker, curTime);
			results90.mergeFrame(looker);
			looker = looker.prev;
		}

	}
	
	/**
	 * Logs only the midpoint and the GIF counters.
	 */
	private void describeFrame(GenReportFrame frame, long curTime) {
		if (!mDebugLogging)
			return;
		
		long midTime = frame.getMidTime();
		String msg =
			"mid time: " + midTime + 
			", gifCnt: " + frame.gifCnt +
			", totSize: " + frame.gifTotSize +
			", totTime: " + frame.gifTotTime;
		DebugOut(msg);
	}
	
	/**
	 * Opens, appends one line and closes the log for every message, at the installpath system
	 * property plus logs/GenReportDebug.log; if the file cannot be opened the message is dropped.
	 */
	private void DebugOut(String strOut) {
		if (!mDebugLogging)
			return;
			
		String sep = System.getProperty("file.separator");
		String genInstall = System.getProperty("com.lanvadex.generator.installpath");
		String statFile = genInstall + sep + "logs" + sep + "GenReportDebug.log";
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(statFile, true);
			PrintWriter printWriter = new PrintWriter(fos);
			printWriter.println(strOut);
			printWriter.flush();
			printWriter.close();
		} catch (FileNotFoundException e) { }
	}

}
