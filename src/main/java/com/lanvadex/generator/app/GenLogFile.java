package com.lanvadex.generator.app;

import com.lanvadex.generator.utils.GenUtils;

import java.io.File;

/**
 * Splits a path such as dir/error_3.log into parent dir, name "error", index 3 and extension
 * ".log".
 */
class GenLogFile
{
    private File mParent = null;
    private String mName = null;
    private String mExtension = null;
    private int mIndex = 0;

    public GenLogFile(File aFile)
    {
        if (aFile == null) return;

        // Grab the parent file
        mParent = GenUtils.getParentFile(aFile);
        if (mParent == null) return;

        // Store the filename eg. error_1.log
        String aFileName = aFile.getName();

        // Grab the extension of the file eg. .log
        int dotPos = aFileName.lastIndexOf(".");
        // With no dot, mName and mExtension stay null and verify() returns false.
        if (dotPos == -1) return;

        // Store the base parts of the file eg. error_1
        mName = aFileName.substring(0, dotPos);
        mExtension = aFileName.substring(dotPos, aFileName.length());

        // Grab the position of the underscore eg. 1
        int lastUnderscorePos = mName.lastIndexOf("_");
        if (lastUnderscorePos == -1) return;

        // Store the index and strip it from the name eg. error
        String indexString = mName.substring(lastUnderscorePos + 1, mName.length());
        mName = mName.substring(0, lastUnderscorePos);

        // Calculate the index number eg. 1
        try
        {
            // A non-numeric suffix still gets stripped from the name, but the index stays 0. For
            // example, my_log.log parses as name "my", index 0.
            mIndex = Integer.valueOf(indexString).intValue();
        }
        catch(NumberFormatException formatException) {}
    }

    public File getParentFile()
    {
        return mParent;
    }

    /**
     * Always joins with "/", whatever the platform separator is.
     */
    public String getParent()
    {
        if (mParent == null) return null;

        String newParent = mParent.getPath();
        if (newParent == null) return null;

        if (newParent.endsWith("/") == false)
        {
            newParent += "/";
        }
        return newParent;
    }

    public String getName()
    {
        return mName;
    }

    public String getExtension()
    {
        return mExtension;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public void setIndex(int anInt)
    {
        mIndex = anInt;
    }

    public boolean verify()
    {
        if ((mParent == null) || (mName == null) || (mExtension == null))
        {
            return false;
        }
        return true;        
    }

    /**
     * Index 0 is left out of the name, so error.log increments to error_1.log.
     */
    public File getFile()
    {
        if (verify() == false) return null;
        int index = getIndex();

        // Index is only added if it is not 0 eg. _1
        String strIndex = "";
        if (index != 0) strIndex = "_" + getIndex();

        String theFile = getParent() + getName() + strIndex + getExtension();
        if (theFile == null) return null;

        return new File(theFile);
    }

    public File increment()
    {
        setIndex(getIndex() + 1);
        return getFile();
    }
}
