/*
 * Appends text messages to a file and rotates older copies. logMessage and the two-string
 * logMessages form a pair of strings: an optional date plus the message and a line separator, then
 * an optional closing text. prepare allows writing only when the level is positive or force is set
 * and a file has been given, and it starts rotation once the cycle period has passed. During
 * rotation, each matching file in the log's directory is renamed to the next numeric index, and
 * any file already at mMaxLogs or higher is deleted.
 */
package com.lanvadex.generator.app;

import com.lanvadex.generator.utils.GenUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;

public class GenLog
{
    private final String kLineBreak = "\r\n";

    /**
     * Writing happens only when this is above 0 or mForce is set; no other value is compared
     * against it here.
     */
    private int mLevel = 0;
    private File mFile = null;
    /**
     * Rotation period in milliseconds, and 0 turns rotation off.
     */
    private long mCycle = 0;
    private long mLastCycle = 0;
    /**
     * Files whose index has reached this value are deleted during rotation; 0 turns deletion off.
     */
    private int mMaxLogs = 10;

    private boolean mForce = false;

    public GenLog(int inLevel)
    {
        setLevel(inLevel);
        // The first rotation is due one full cycle after construction.
        mLastCycle = System.currentTimeMillis();
    }

    public void setLogFile(File aFile)
    {
        if (aFile == null) return;

        mFile = aFile;
    }

    public void setLogFilePath(String aPath)
    {
        if (aPath == null) return;

        mFile = new File(aPath);
    }

    public void setLevel(int inLevel)
    {
        mLevel = inLevel;
    }

    public void setCycle(long inCycleTime, int inMaxLogs)
    {
        if (inCycleTime < 0) inCycleTime = 0;
        // Minutes are converted to milliseconds: 5 becomes 300000.
        inCycleTime = inCycleTime * 60 * 1000;

        mCycle = inCycleTime;

        if (inMaxLogs < 0) inMaxLogs = 0;

        mMaxLogs = inMaxLogs;
    }

    public long getCycle()
    {
        return mCycle / 60000;
    }

    public int getMaxLogFiles()
    {
        return mMaxLogs;
    }

    public int getLevel()
    {
        return mLevel;
    }

    public void setForce(boolean aForce)
    {
        mForce = aForce;
    }

    public void logMessage(String inString)
    {
        logMessages(inString, null);
    }

    public void logMessage(String inString, boolean addDate)
    {
        logMessages(inString, null, addDate);
    }

    public void logMessages(String inString, String inClose)
    {
        logMessages(inString, inClose, true);
    }

    public void logMessages(String inString, String inClose, boolean addDate)
    {
        if (inString == null) return;

        String[] aStringArray = new String[2];
        if (aStringArray == null) return;

        aStringArray[0] = "";

        if (addDate)
        {
            aStringArray[0] = date();
        }

        aStringArray[0] += inString;
        // The platform line separator is used, with CRLF only as the fallback if the property is
        // missing.
        aStringArray[0] += System.getProperty("line.separator", kLineBreak);
        aStringArray[1] = inClose;

        logMessages(aStringArray);

    }

    public void logMessages(String[] aStringArray)
    {
        if (aStringArray == null) return;
        if (prepare() == false) return;

        try
        {
            write(aStringArray);
        }
        catch (Exception exception)
        {
            // If the write fails, the error and the message go to standard output instead of the
            // file.
            System.out.println("Log file error: " + exception);
            System.out.println(aStringArray[0]);
        }
    }

    private synchronized boolean timeToCycle()
    {
        if (mCycle <= 0) return false;

        // Check the time required to cycle on the show
        long currTime = System.currentTimeMillis();

        // If somehow the current time is less than cycle time return
        if (currTime > (mLastCycle + mCycle))
        {
            // The timestamp moves forward before rotating, so a failed rotation is not retried
            // until the next period.
            mLastCycle = currTime;
            return true;
        }
        return false;
    }

    private synchronized boolean cycle()
    {
        // Call out function to check the logs
        return reindexLogFiles();
    }

    private boolean prepare()
    {
        if ((mLevel <= 0) && (mForce == false)) return false;
        if (mFile == null) return false;

        if (timeToCycle())
        {
            cycle();
        }
        return true;
    }

    private String date()
    {
        return new Date().toString() + ": ";
    }

    private synchronized void write(String[] aStringArray)
        throws Exception
    {
        RandomAccessFile logFile = null;

        try
        {
            logFile = new RandomAccessFile(mFile, "rw");
            if (logFile != null)       
            {
                // Start appending to the end
                logFile.seek(logFile.length());

                // Write the message
                int count = aStringArray.length;
                for (int i = 0; i < count; i++)     
                {
                    if (aStringArray[i] != null)
                    {
                        // getBytes uses the platform's default charset.
                        logFile.write(aStringArray[i].getBytes());
                    }
                }
                logFile.close();
            }
        }
        catch (Exception anException)
        {
            if (logFile != null)
            {
                logFile.close();
            }
            throw anException;
        }
    }

    // The main log handling code
    private boolean reindexLogFiles()
    {
        GenLogFile aLog = new GenLogFile(mFile);
        if ((aLog == null) || (aLog.verify() == false)) return false;

        File parent = aLog.getParentFile();
        if (parent == null) return false;

        // Grab all the files that start with the log file
        LogFileFilter aFilter = new LogFileFilter(aLog);
        if (aFilter == null) return false;

        File[] sortedList = null;
        String[] list = null;

        // Both branches produce the matching files sorted by their comparators, and files are
        // renamed in that order.
        if (GenUtils.isJava2())
            {
                // Get the files from the directory
                sortedList = parent.listFiles(aFilter);
                if (sortedList == null) return false;

                // Sort the array by numerically by the indices
                GenLogAlphaComparator2 logComp2 = new GenLogAlphaComparator2();
                Arrays.sort(sortedList, logComp2);
            }
        else
            {
                // Get the list of files from the directory
                list = parent.list(aFilter);
                if (list == null || (list.length == 0)) return false;

                // Create a sortable vector
                sortedList = GenUtils.makeFileArray(parent, list);
                if (sortedList == null || (sortedList.length == 0)) return false;

                // Sort the array by numerically by the indices
                GenLogAlphaComparator logComp = new GenLogAlphaComparator();
                logComp.Sort(sortedList);
            }

        // Increment the log files in our vector        
        int count = sortedList.length;
        for (int i = 0; i < count; i++)
        {
            File aFile = sortedList[i];
            // The first file that can't be parsed or renamed ends the pass, leaving later files as
            // they were.
            if (incrementLogFile(aFile) == false)
            {
                // There was an error
                return false;
            }
        }
        return true;
    }

    // An internal function to increment and rename the log files
    private boolean incrementLogFile(File aFile)
    {
        // Parse the name of the log file
        GenLogFile aLog = new GenLogFile(aFile);
        if ((aLog == null) || (aLog.verify() == false)) return false;

        // Remove files which exceed the index threshold
        if (mMaxLogs > 0)
        {
            int index = aLog.getIndex();
            // With mMaxLogs 10, error_10.log is deleted while error_9.log becomes error_10.log.
            if (index >= mMaxLogs)
            {
                try
                {
                    // A failed delete is ignored, and the file still counts as handled.
                    if (aFile.exists() && aFile.isFile()) aFile.delete();
                }
                catch (Exception exception) {}
                return true;
            }
        }

        // Builds the name for the next index; error.log has index 0 and so becomes error_1.log.
        File aNewFile = aLog.increment();
        if (aNewFile == null) return false;
            
        if (aFile.renameTo(aNewFile) == false)
        {
            return false;
        }
        return true;
    }
}
