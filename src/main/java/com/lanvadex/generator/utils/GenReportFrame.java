/*
 * Holds one record of generator statistics: counts, size and time totals and maxima for SWF, GIF,
 * JPG, PNG and QTM output, peak concurrency, and the time span the record covers. getWriteString
 * turns a frame into a comma-separated line, and parseReadString reads such a line back through
 * setValues, with field positions taken from GenReport's index constants. mergeFrame folds one
 * frame into another to build summaries, and the getters derive averages from the stored totals.
 * next and prev link frames into the list GenReport builds.
 */
package com.lanvadex.generator.utils;

public class GenReportFrame {
	/**
	 * Package-private so GenReport can link and unlink frames directly.
	 */
	GenReportFrame next = null;
	GenReportFrame prev = null;

	public String	startupTime = null;
	/**
	 * Start of the span in epoch milliseconds; statTime is its length, so getMidTime gives the
	 * span's midpoint.
	 */
	public long	currentTime = 0;
	public long	statTime= 0;
	/**
	 * Peak value: mergeFrame keeps the larger one instead of summing.
	 */
	public long 	maxConcurReq = 0;
	public long	swfCnt = 0;
	/**
	 * Totals, not averages; the average getters divide them by the count.
	 */
	public long	swfTotSize = 0;
	public long	swfTotTime = 0;
	public long	swfMaxSize = 0;
	public long	swfMaxTime = 0;
	public long	jpgCnt = 0;
	public long	jpgTotSize = 0;
	public long	jpgTotTime = 0;
	public long	jpgMaxSize = 0;
	public long	jpgMaxTime = 0;
	public long	pngCnt = 0;
	public long	pngTotSize = 0;
	public long	pngTotTime = 0;
	public long	pngMaxSize = 0;
	public long	pngMaxTime = 0;
	public long	gifCnt = 0;
	public long	gifTotSize = 0;
	public long	gifTotTime = 0;
	public long	gifMaxSize = 0;
	public long	gifMaxTime = 0;
	public long	xgifCnt = 0;
	public long	xgifTotSize = 0;
	public long	xgifTotTime = 0;
	public long	xgifMaxSize = 0;
	public long	xgifMaxTime = 0;
	public long	qtmCnt = 0;
	public long	qtmTotSize = 0;
	public long	qtmTotTime = 0;
	public long	qtmMaxSize = 0;
	public long	qtmMaxTime = 0;	
	
	public GenReportFrame() { 
	}
	
	/**
	 * values is indexed by GenReport's constants and needs at least QTM_MAX_TIME + 1 entries.
	 */
	public GenReportFrame(long[] values, String startTime) {
		next = null;
		prev = null;
		setValues(values, startTime);
	}

	/**
	 * The AVG_SIZE and AVG_TIME slots fill the total fields, matching getWriteString, which writes
	 * totals in those positions.
	 */
	private void setValues(long[] values, String startTime) {
		
		startupTime	= startTime;
		currentTime	= values[GenReport.CUR_TIME];
		statTime	= values[GenReport.STAT_TIME];
		maxConcurReq	= values[GenReport.MAX_REQUESTS];
		swfCnt	= values[GenReport.SWF_CNT];
		swfTotSize	= values[GenReport.SWF_AVG_SIZE];
		swfTotTime	= values[GenReport.SWF_AVG_TIME];
		swfMaxSize	= values[GenReport.SWF_MAX_SIZE];
		swfMaxTime	= values[GenReport.SWF_MAX_TIME];
		gifCnt	= values[GenReport.GIF_CNT];
		gifTotSize	= values[GenReport.GIF_AVG_SIZE];
		gifTotTime	= values[GenReport.GIF_AVG_TIME];
		gifMaxSize	= values[GenReport.GIF_MAX_SIZE];
		gifMaxTime	= values[GenReport.GIF_MAX_TIME];
		jpgCnt	= values[GenReport.JPG_CNT];
		jpgTotSize	= values[GenReport.JPG_AVG_SIZE];
		jpgTotTime	= values[GenReport.JPG_AVG_TIME];
		jpgMaxSize	= values[GenReport.JPG_MAX_SIZE];
		jpgMaxTime	= values[GenReport.JPG_MAX_TIME];
		pngCnt    = values[GenReport.PNG_CNT];
		pngTotSize	= values[GenReport.PNG_AVG_SIZE];
		pngTotTime	= values[GenReport.PNG_AVG_TIME];
		pngMaxSize	= values[GenReport.PNG_MAX_SIZE];
		pngMaxTime	= values[GenReport.PNG_MAX_TIME];
		qtmCnt	= values[GenReport.QTM_CNT];
		qtmTotSize	= values[GenReport.QTM_AVG_SIZE];
		qtmTotTime	= values[GenReport.QTM_AVG_TIME];
		qtmMaxSize	= values[GenReport.QTM_MAX_SIZE];
		qtmMaxTime	= values[GenReport.QTM_MAX_TIME];	
	}
	
	/**
	 * Starts a new span at the current clock with every counter cleared, so a later getWriteString
	 * records the time since this call as the span length.
	 */
	public void resetValues(String startupSt) {
		
		startupTime	= startupSt;
		currentTime	= System.currentTimeMillis();
		statTime	= 0;
		maxConcurReq	= 0;
		swfCnt		= 0;
		swfTotSize	= 0;
		swfTotTime	= 0;
		swfMaxSize	= 0;
		swfMaxTime	= 0;
		gifCnt		= 0;
		gifTotSize	= 0;
		gifTotTime	= 0;
		gifMaxSize	= 0;
		gifMaxTime	= 0;
		jpgCnt	= 0;
		jpgTotSize	= 0;
		jpgTotTime	= 0;
		jpgMaxSize	= 0;
		jpgMaxTime	= 0;
		pngCnt	= 0;
		pngTotSize	= 0;
		pngTotTime	= 0;
		pngMaxSize	= 0;
		pngMaxTime	= 0;
		qtmCnt	= 0;
		qtmTotSize	= 0;
		qtmTotTime	= 0;
		qtmMaxSize	= 0;
		qtmMaxTime	= 0;
		
	}
	
	/**
	 * Adds spans and totals, keeps the larger maxima and peak, and skips a type whose count in
	 * mergeMe is not positive; currentTime and startupTime stay unchanged. Merging gifCnt 2,
	 * gifTotSize 300 into gifCnt 1, gifTotSize 100 gives gifCnt 3, gifTotSize 400.
	 */
	public void mergeFrame (GenReportFrame mergeMe) {
		statTime += mergeMe.statTime;
		if (mergeMe.maxConcurReq > maxConcurReq)
			maxConcurReq = mergeMe.maxConcurReq;
		if (mergeMe.swfCnt > 0) {
			swfTotSize += mergeMe.swfTotSize;
			swfTotTime += mergeMe.swfTotTime;

			if (mergeMe.swfMaxSize > swfMaxSize)
				swfMaxSize = mergeMe.swfMaxSize;
			if (mergeMe.swfMaxTime > swfMaxTime)
				swfMaxTime = mergeMe.swfMaxTime;
			
			swfCnt += mergeMe.swfCnt;
		}
		if (mergeMe.gifCnt > 0) {
			gifTotSize += mergeMe.gifTotSize;
			gifTotTime += mergeMe.gifTotTime;

			if (mergeMe.gifMaxSize > gifMaxSize)
				gifMaxSize = mergeMe.gifMaxSize;
			if (mergeMe.gifMaxTime > gifMaxTime)
				gifMaxTime = mergeMe.gifMaxTime;
			
			gifCnt += mergeMe.gifCnt;
		}
		if (mergeMe.jpgCnt > 0) {
			jpgTotSize += mergeMe.jpgTotSize;
			jpgTotTime += mergeMe.jpgTotTime;

			if (mergeMe.jpgMaxSize > jpgMaxSize)
				jpgMaxSize = mergeMe.jpgMaxSize;
			if (mergeMe.jpgMaxTime > jpgMaxTime)
				jpgMaxTime = mergeMe.jpgMaxTime;
			
			jpgCnt += mergeMe.jpgCnt;
		}
		if (mergeMe.pngCnt > 0) {
			pngTotSize += mergeMe.pngTotSize;
			pngTotTime += mergeMe.pngTotTime;

			if (mergeMe.pngMaxSize > pngMaxSize)
				pngMaxSize = mergeMe.pngMaxSize;
			if (mergeMe.pngMaxTime > pngMaxTime)
				pngMaxTime = mergeMe.pngMaxTime;
			
			pngCnt += mergeMe.pngCnt;
		}
		if (mergeMe.qtmCnt > 0) {
			qtmTotSize += mergeMe.qtmTotSize;
			qtmTotTime += mergeMe.qtmTotTime;

			if (mergeMe.qtmMaxSize > qtmMaxSize)
				qtmMaxSize = mergeMe.qtmMaxSize;
			if (mergeMe.qtmMaxTime > qtmMaxTime)
				qtmMaxTime = mergeMe.qtmMaxTime;
			
			qtmCnt += mergeMe.qtmCnt;
		}
	}
	
	/**
	 * Splits on commas into positions 1 to END - 1, 29 fields: position 1 is kept as the startup
	 * string and each other one is parsed as a long. Fewer fields, an empty numeric field or a
	 * non-number returns false without changing the frame; text after the 29th field is ignored.
	 */
	public boolean parseReadString(String readStr) {
		String gValueString;
		String gStartupstring = null;
		long[] gValues = new long[GenReport.KEY_COUNT];

		int maxCount = GenReport.END - 1;
		for (int ii=1; ii <= maxCount; ii++) {
			if (readStr == null || readStr.length() == 0)
				return false;
			int comma = readStr.indexOf(',');
			gValueString = (comma >= 0) ? readStr.substring(0, comma) : readStr;
			readStr = (comma >= 0) ? readStr.substring(comma+1) : null;
		
			try {
				switch (ii) {
					case GenReport.START_TIME:
						gStartupstring = gValueString;
						break;
					default:
						gValues[ii] = Long.parseLong(gValueString);
						break;
				}
			} catch (NumberFormatException eh) {
				return false;
			}
		}
		setValues(gValues, gStartupstring);
		return true;
	}
	
	/**
	 * The third field is the time elapsed since currentTime, which parseReadString reads back as
	 * statTime: a frame reset at 1,000 and written at 5,000 gets statTime 4,000 and midpoint
	 * 3,000. The order must match GenReport's index constants.
	 */
	public String getWriteString() {
		String ret = "";
		
		String comma = ",";
		ret += this.startupTime + comma;
		ret += this.currentTime + comma;
		ret += (System.currentTimeMillis() - this.currentTime) + comma;
		ret += this.maxConcurReq + comma;
		ret += this.getSwfCnt()		+ comma;
		ret += this.swfTotSize		+ comma;
		ret += this.swfTotTime		+ comma;
		ret += this.getSwfMaxSize()	+ comma;
		ret += this.getSwfMaxTime()	+ comma;
		ret += this.getGifCnt() 	+ comma;
		ret += this.gifTotSize		+ comma;
		ret += this.gifTotTime		+ comma;
		ret += this.getGifMaxSize()	+ comma;
		ret += this.getGifMaxTime()	+ comma;
		ret += this.getJpgCnt()    	+ comma;
		ret += this.jpgTotSize  	+ comma;
		ret += this.jpgTotTime 		+ comma;
		ret += this.getJpgMaxSize() 	+ comma;
		ret += this.getJpgMaxTime()	+ comma;
		ret += this.getPngCnt()      + comma;
		ret += this.pngTotSize    	+ comma;
		ret += this.pngTotTime    	+ comma;
		ret += this.getPngMaxSize()   	+ comma;
		ret += this.getPngMaxTime()	+ comma;
		ret += this.getQtmCnt() 	+ comma;
		ret += this.qtmTotSize		+ comma;
		ret += this.qtmTotTime		+ comma;
		ret += this.getQtmMaxSize()	+ comma;
		ret += this.getQtmMaxTime();

		return ret;
	}
	
	/**
	 * Totals and maxima are not checked; only the span, peak concurrency and the five counts
	 * decide.
	 */
	public boolean isEmpty() {
		if (statTime > 0)
			return false;
		if (maxConcurReq != 0)
			return false;
		if (swfCnt > 0)
			return false;
		if (gifCnt > 0)
			return false;
		if (jpgCnt > 0)
			return false;
		if (pngCnt > 0)
			return false;
		if (qtmCnt > 0)
			return false;
		return true;
	}
	
	/**
	 * The shift halves statTime, rounding down.
	 */
	public long getMidTime() {
		return currentTime + (statTime >> 1);
	}
	
	public long getSwfCnt() 	{ return swfCnt; }
	/**
	 * Rounded mean, then divided by 1000 with rounding: total 7,000 over count 2 gives 7,001 / 2 =
	 * 3,500, then (3,500 + 500) / 1000 = 4. A zero count returns 0.
	 */
	public long getSwfAvgSize() {  return swfCnt > 0 ? (((swfTotSize + (swfCnt >> 1)) / swfCnt) + 500) / 1000 : 0; }
	/**
	 * Truncating mean: total 7 over count 2 gives 3.
	 */
	public long getSwfAvgTime() {  return swfCnt > 0 ? swfTotTime / swfCnt : 0; }
	public long getSwfMaxSize() {  return swfMaxSize; }
	public long getSwfMaxTime() {  return swfMaxTime; }

	public long getGifCnt() 	{ return gifCnt; }
	/**
	 * Same rounding as getSwfAvgSize, here and for the JPG, PNG and QTM sizes.
	 */
	public long getGifAvgSize() {  return gifCnt > 0 ? (((gifTotSize + (gifCnt >> 1)) / gifCnt) + 500) / 1000 : 0; }
	public long getGifAvgTime() {  return gifCnt > 0 ? gifTotTime / gifCnt : 0; }
	public long getGifMaxSize() {  return gifMaxSize; }
	public long getGifMaxTime() {  return gifMaxTime; }

	public long getJpgCnt() 	{  return jpgCnt; }
	public long getJpgAvgSize() {  return jpgCnt > 0 ? (((jpgTotSize + (jpgCnt >> 1)) / jpgCnt) + 500) / 1000 : 0; }
	public long getJpgAvgTime() {  return jpgCnt > 0 ? jpgTotTime / jpgCnt : 0; }
	public long getJpgMaxSize() {  return jpgMaxSize; }
	public long getJpgMaxTime() {  return jpgMaxTime; }

	public long getPngCnt() 	{  return pngCnt; }
	public long getPngAvgSize() {  return pngCnt > 0 ? (((pngTotSize + (pngCnt >> 1)) / pngCnt) + 500) / 1000 : 0; }
	public long getPngAvgTime() {  return pngCnt > 0 ? pngTotTime / pngCnt : 0; }
	public long getPngMaxSize() {  return pngMaxSize; }
	public long getPngMaxTime() {  return pngMaxTime; }

	public long getQtmCnt() 	{ return qtmCnt; }
	public long getQtmAvgSize() { return qtmCnt > 0 ? (((qtmTotSize + (qtmCnt >> 1)) / qtmCnt) + 500) / 1000 : 0; }
	public long getQtmAvgTime() {  return qtmCnt > 0 ? qtmTotTime / qtmCnt : 0; }
	public long getQtmMaxSize() {  return qtmMaxSize; }
	public long getQtmMaxTime() {  return qtmMaxTime; }
}
