package com.lanvadex.generator.app;

import com.lanvadex.generator.utils.GenUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * @npackage com.lanvadex.generator.app
 */
public class FileCache extends URLCache
{

// CONSTRUCTORS
//-----------------

public FileCache(long maxSize, 
                 boolean pForce, 
                 boolean pRecycle, 
                 long pDefaultExpire,
                 boolean pCheckModifiedSince, 
                 boolean pLoad,
                 int diskBufferSize, 
                 int netBufferSize, 
                 CacheLog lg)
{
	super(maxSize, pForce, pRecycle, pDefaultExpire,
	      pCheckModifiedSince, diskBufferSize, netBufferSize, lg);
	mLoad = pLoad;
	if (mLoad) {
		loadIndex();
	} else if (maxSize > 0)
		cleanupCacheDirectory(true);
}


// ACCESSORS
//--------------------------------------------------------------------------

public boolean getLoad()
{
	return mLoad;
}


public void setLoad(boolean doWeLoad)
{
	mLoad = doWeLoad;
}


// METHODS
//-----------------------------------------------------------------------------


/* open cache and load index from disk into memory */

public void loadIndex()
{
	logCacheMessage(getResString("LoadingIndex"), 2);
	// open index file
	if (isCacheEnabled())
		readIndex();
}


protected void dispose()
{
	if (mFlushed)
		return;
	flush();
}


/* Write index to disk */

public void flush()
{
	if (!isCacheEnabled()) return;

	logCacheMessage(getResString("Flushing"), 2);
	writeIndex();
	mFlushed = true;
}


/* Read remote data in a cacheable fashion */

protected byte[] readURLInputStream(URL url, 
									InputStream is, 
									long len, 
									int timeout,
									boolean cacheIt, 
									long timeToExpire)
										throws IOException
{
	byte[] data = null;
    
	try {
		// cache it?
		if (isCacheEnabled() && (getForce() || cacheIt)) {
			String ext = url.getFile();
			
			int dot = ext.lastIndexOf('.');
			if (dot != -1)
				ext = ext.substring(dot);
			int question = ext.indexOf('?');
			if (question != -1)
				ext = ext.substring(0, question);
                                    
			// create the destination cache file
			File dest = createNewCacheFile(ext);
			if (dest == null)
				throw new IOException(getResString("ErrorCreatingNewCacheFile"));

			// create local copy
			data = readInputStream(is, len, timeout);
			if (data == null)
				throw new IOException(getResString("ErrorReadingInputStream"));
	
			FileOutputStream fos = new FileOutputStream(dest);
			try {
				fos.write(data, 0, data.length);
			} finally {
				fos.close();
			}
	
			// cache file and URL
			String destPath = dest.getPath();
			if (destPath == null)
				throw new IOException(getResString("ErrorReadingInputStream"));

			setCacheURL(url, destPath, data.length, timeToExpire);
		}
	} 
	catch (IOException e) { 
  		throw e;
	}
	return data;
}
	    

/* Read local data in an non cacheable fashion */

protected byte[] readURLLocalFile(URL url, boolean toCache, long cacheUntil) 
									throws IOException
{
	return null;
}

	        
/* Get the cached file pathname for URL, return the data */

protected Object getCacheURL(URL url)
{
	byte[] data = null;
	String filePath = (String) super.getCacheURL(url);
	if (filePath == null) return null;
    
	try {
		data = readFile(filePath);
	} catch(IOException e) {
		return null;
	}

	return data;
}


/* Verify an in-CacheEntry points to a valid resource where queried */

protected boolean verifyCacheValue(GenCacheEntry e)
{
	if (e == null) return false;
	File f = makeFileFromCacheFilePath((String) e.value);

	return (f == null ? false : true);
}


/* Remove cache entry, delete corresponding file */

protected synchronized void removeCacheEntry(GenCacheEntry e)
{
	if (e != null) {
		File f = makeFileFromCacheFilePath((String) e.value);
		if (f != null)
			f.delete();

		super.removeCacheEntry(e);
	}
}
	    
//---------------------------------------------------------------------
// Private methods
//---------------------------------------------------------------------  		

/* Creates a new temporary file in the cache directory,
   Returns null if any IO error */

private File createNewCacheFile(String extension) 
{
	File newFile = null;
	
	try {
		String prefix = "gen";
		
		if (extension.length() != 4)
			extension = ".gen";
		
		String cachePath = getCachePath();
		if (cachePath == null)
			throw new IOException(getResString("InvalidCachePath"));

        String jpath = makeJavaPretty(cachePath);
        
        File tmpdir = new File(jpath);
		if (tmpdir == null)
			throw new IOException(getResString("InvalidCacheDirectory"));

		newFile = GenUtils.createTempFile(prefix, extension, tmpdir);
		logCacheMessage(getResString("CreatedNewCacheFile") + 
                        newFile.getName(), 5);
	}
	catch (IOException e) {
		System.out.println(e);
		newFile = null;
	}
	
	return newFile;
}


/* make Java friendly path name, NULL if inexisting file */

private File makeFileFromCacheFilePath(String fileName)
{
	if (fileName == null)
		return null;

	String tmpfname = makeJavaPretty(fileName);

	File result = new File(tmpfname);
	if (result != null && result.exists())
		return result;
	else
		return null;
}

                                                        
/* find/make cache directory */  	

private String getCachePath()
{
	if (mCachePath != null) return mCachePath;

	String fileSeparator = System.getProperty("file.separator");
	String genpath = System.getProperty("com.lanvadex.generator.installpath");
	if (genpath == null) return null;
	genpath = genpath.replace(fileSeparator.charAt(0), kFileSeparator.charAt(0));

	mCachePath = genpath + kFileSeparator + "cache" +
		kFileSeparator;

    String jcpath = makeJavaPretty(mCachePath);
    
	File tmp = new File(jcpath);
	if (!tmp.exists()) {
		// if we cannot create cache directory, return null
		if (!tmp.mkdir()) {
			mCachePath = null;
			return null;
		}
	}
	return mCachePath;
}


/* create index file */

private File createCacheIndexFile()
{
	File index = null;
	
	try {
		index = getCacheIndexFile();
		if (index == null)
			throw new IOException(getResString("CouldntGetIndexFile"));
		
		if (!index.exists()) {
			if (GenUtils.createNewFile(index) != true)
				throw new IOException(getResString("CreateNewFileFailed"));
		} else {
			index.delete();
			if (GenUtils.createNewFile(index) != true)
				throw new IOException(getResString("CreateNewFileFailed"));
		}
	} catch (IOException e) {
		System.out.println(e);
		index = null;
	}  catch (SecurityException e) {
		System.out.println(e);
		index = null;
	}
	
	return index;
}


/* Get a hold on the index file, return null if we can't get one */

private File getCacheIndexFile()
{
	String cachePath = getCachePath();
	if (cachePath == null)
		return null;
        
	String idxfile = cachePath + kFileSeparator + kIndexFileName;
        
    String jidxfile = makeJavaPretty(idxfile);

	return new File(jidxfile);
}


/* Dump in memory index to disk
   Clean up cache folder too */

private synchronized void writeIndex()
{  			
	if (mIndex == null || mIndex.size() == 0)
		return;

	cleanupCacheDirectory(false);

	FileWriter fwrites = null;
	try 
	{
		File cacheIndex = createCacheIndexFile();
		if (cacheIndex == null)
			throw new IOException(getResString("CouldntCreateIndexFile"));
		
		fwrites = new FileWriter(cacheIndex);
		fwrites.write(kIndexHeader + "\r\n");
		
		// enumerate hashtable
		Enumeration keys = mIndex.keys();
		while (keys.hasMoreElements()) 
		{
			String key = (String) keys.nextElement();
			GenCacheEntry entry = (GenCacheEntry) mIndex.get(key);
			if (!isCacheEntryExpired(entry) && 
			    verifyCacheFile((String) entry.value))
             {
			fwrites.write(entry.key + "," + entry.value +
				"," + entry.size + "," +
				entry.time + "," + entry.expires + 
					"\r\n");
		}
		}
		
		fwrites.flush();
		fwrites.close();
	}
	catch (IOException e) {
		System.out.println(e);
	}
	finally {
		try { if (fwrites != null) fwrites.close(); } catch (IOException e) { }
	}

	return;
}


/* Read index file, load memory hash table,
   make sure all entries point to valid local URLs */

private synchronized void readIndex()
{
	if (mIndex == null) return;

	File cacheIndex = getCacheIndexFile();
	if (cacheIndex == null || !cacheIndex.exists())
		return;

	String cfpath = getCachePath();
	if (cfpath == null) return;

    String jcfpath = makeJavaPretty(cfpath);

	File cf = new File(jcfpath);
	if (cf == null) return;
		
	try 
	{
		FileInputStream fis = new FileInputStream(cacheIndex);
		BufferedReader rstream = new BufferedReader(new InputStreamReader(fis));
		
		try 
		{
			// read first line (it's the header)
			String s = rstream.readLine();		
			if (s == null || !s.equals(kIndexHeader))
				return; // give up, invalid index
					
			// read lines until EOF
			for (s = rstream.readLine(); s != null; s = rstream.readLine()) 
			{
				// tokenize
				StringTokenizer st = new StringTokenizer(s, 
														",");
						
				// create entry, populate it
				GenCacheEntry e = new GenCacheEntry();
				e.key = st.nextToken();
				e.value = st.nextToken();
				e.size = Long.parseLong(st.nextToken());
				e.time = Long.parseLong(st.nextToken());
				e.expires = Long.parseLong(st.nextToken());
				e.hits = 0;

				// if entry is valid, put it in hashtable
				if (!isCacheEntryExpired(e) && 
				    verifyCacheFile((String) e.value))
				{
					if (!setCacheEntry(e)) {
					// the cache refused the entry;
					// stop cache from further filling up!
						break;		
					}
				}
			}
	
			rstream.close();
	
			// clean up cache folder anyway
			// it may contain leftover files not in the index
			cleanupCacheDirectory(false);
		}
		catch (IOException e) {
			System.out.println(e);		 	
		}
		finally {
			try { rstream.close(); } catch (IOException e) { }
		}
	}
	catch (FileNotFoundException e) {
		System.out.println(e);
	}

	return;
}


/* Make sure the cache file exists */

private boolean verifyCacheFile(String path)
{	
    String jpath = makeJavaPretty(path);
    
	File f = new File(jpath);
	if (f != null && f.exists())
		return true;

	return false;
}


/* Clean up cache folder when
   1. files are not in the cache in memory index (unless it's the index file itself)
   2. force parameter is true */

private synchronized void cleanupCacheDirectory(boolean forceClear)
{
	if (mIndex == null) return;
	logCacheMessage(getResString("CleaningCacheDirectory"), 2);

	// get cache index file path, in java format
	String indexFilePath = null;
	File cacheIndex = getCacheIndexFile();
	if (cacheIndex != null && cacheIndex.exists())
		indexFilePath = cacheIndex.getPath();

	String cpath = getCachePath();
	if (cpath == null) return;

    String jcpath = makeJavaPretty(cpath);
    
	File cachePath = new File(jcpath);
	if (cachePath == null) return;

	// get file list and delete files out of cache
	File[] cacheFiles = null;

    if (GenUtils.isJava2()) {
		cacheFiles = cachePath.listFiles();
	    if (cacheFiles == null) return;
	} else {
		String[] cFiles = cachePath.list();
		if (cFiles == null) return;
		cacheFiles = GenUtils.makeFileArray(cachePath, cFiles);
	    if (cacheFiles == null) return;
	}
        
	int counter = Array.getLength(cacheFiles);

	for (int i = 0; i < counter; i++) 
	{
		if (cacheFiles[i] == null) continue;

		String filePath = cacheFiles[i].getPath();

		if (!forceClear) {
			// verify it's not the index file
			if (indexFilePath != null) {
			if (filePath.equals(indexFilePath)) continue;
			}
		}
		
		// is file in index ?
		GenCacheEntry e = null;
		boolean remove = true;
		Enumeration entries = mIndex.elements();
		if (entries == null) return;
			
		while (entries.hasMoreElements()) 
		{
			GenCacheEntry candidate = (GenCacheEntry) entries.nextElement();
			if (candidate.value.equals(filePath)) {
				e = candidate;
				if (!isCacheEntryExpired(e))
					remove = false;
				break;
			}
		}
		
		// if not in memory hash, remove file
		if (remove == true) {
			if (e != null) {
				removeCacheEntry(e);
				continue;
			}
			
			logCacheMessage(getResString("DeletingCacheFile") + cacheFiles[i].toString(), 
						2);
			cacheFiles[i].delete();
		}
	}
}


/* log message */

protected void logCacheMessage(String msg, int pri)
{
	if (mLog == null)
		return;

	super.logCacheMessage("FileCache: " + msg, pri);
}


// MEMBERS
//---------------------------------------------------------------------

// settings
private final String kIndexFileName = "index.dat";
private final String kIndexHeader = "Generator Disk Cache Index - DO NOT EDIT!";
private final String kFileSeparator = "/";

// state
private String mCachePath = null;
private boolean mFlushed = false;
private boolean mLoad = false;

}
