package com.lanvadex.generator.app;

import com.lanvadex.generator.platform.Mac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A GenCache of data read from URLs, keyed by the URL string. The value kept is the data itself
 * (a byte array); FileCache keeps a file path instead and overrides the read and lookup methods.
 */
public class URLCache extends GenCache
{
	// Every fetched URL is kept, not only those the caller asks to keep
	protected boolean mForce = false;

	// A cached file: URL is dropped when the file changed after it was cached
	protected boolean mCheckModifiedSince = true;

	// Sizes of the read buffers for files and for network streams, in bytes
	protected int mDiskBufferSize = kDefaultBufferSize;
	protected int mNetBufferSize = kDefaultBufferSize;

	// Used when a buffer size is 0 or less
	private static final int kDefaultBufferSize = 4096;

	public URLCache(long aMaxSize,
					boolean aForce,
					boolean aRecycle,
					long aDefaultExpire,
					boolean aCheckModifiedSince,
					int aDiskBufferSize,
					int aNetBufferSize,
					CacheLog aLog)
	{
		super(aMaxSize, aRecycle, aDefaultExpire, aLog);

		setForce(aForce);
		setCheckModifiedSince(aCheckModifiedSince);
		setBufferSize(aDiskBufferSize, aNetBufferSize);
	}

	public boolean getForce()
	{
		return mForce;
	}

	public void setForce(boolean aForce)
	{
		mForce = aForce;
		logCacheMessage(getResString("SetForce") + aForce, 2);
	}

	public boolean getCheckModifiedSince()
	{
		return mCheckModifiedSince;
	}

	public void setCheckModifiedSince(boolean aCheckModifiedSince)
	{
		mCheckModifiedSince = aCheckModifiedSince;
		logCacheMessage(getResString("SetCheckModifiedSince") + aCheckModifiedSince, 2);
	}

	public void setBufferSize(int aDiskBufferSize, int aNetBufferSize)
	{
		mDiskBufferSize = aDiskBufferSize;
		mNetBufferSize = aNetBufferSize;
		logCacheMessage(getResString("SetBufferSize") + aDiskBufferSize + ", " + aNetBufferSize, 2);
	}

	public int getDiskBufferSize()
	{
		return mDiskBufferSize;
	}

	public int getNetBufferSize()
	{
		return mNetBufferSize;
	}

	/**
	 * The cached data for the URL, or null. With check-modified-since on, a cached file: URL whose
	 * file changed after it was cached is dropped and null returned.
	 */
	public Object getURLData(URL aURL)
	{
		if (isCacheEnabled() == false) return null;

		if (mCheckModifiedSince && aURL.getProtocol().equals("file"))
		{
			removeIfModified(aURL);
		}
		return getCacheURL(aURL);
	}

	/**
	 * Reads the URL and keeps the data when the cache is enabled and either force or aCacheIt is
	 * set. aExpire is in seconds (0: the default). The data is returned whether kept or not.
	 */
	public Object fetchURLData(URL aURL, boolean aCacheIt, long aExpire)
		throws IOException
	{
		if (aURL.getProtocol().equals("file"))
		{
			return readURLLocalFile(aURL, aCacheIt, aExpire);
		}

		URLConnection aConnection = aURL.openConnection();
		InputStream anInputStream = aConnection.getInputStream();
		try
		{
			return readURLInputStream(aURL, anInputStream, aConnection.getContentLength(), 0, aCacheIt, aExpire);
		}
		finally
		{
			anInputStream.close();
		}
	}

	/**
	 * Keeps aData for the URL; aSize is in bytes, aExpire in seconds. Returns false when the cache
	 * is disabled or refuses the entry.
	 */
	public boolean setCacheURL(URL aURL, Object aData, long aSize, long aExpire)
	{
		if (isCacheEnabled() == false) return false;

		return setCacheValue(aURL.toString(), aData, aSize, aExpire);
	}

	protected Object getCacheURL(URL aURL)
	{
		return getCacheValue(aURL.toString());
	}

	// Reads a stream opened on a URL and keeps the data when asked to
	protected byte[] readURLInputStream(URL aURL,
										InputStream anInputStream,
										long aLength,
										int aTimeout,
										boolean aCacheIt,
										long aExpire)
		throws IOException
	{
		byte[] data = readInputStream(anInputStream, aLength, aTimeout);

		if (isCacheEnabled() && (getForce() || aCacheIt))
		{
			setCacheURL(aURL, data, data.length, aExpire);
		}
		return data;
	}

	// Reads the file of a file: URL (its path, without a query such as gmc/gme) and keeps the
	// data when asked to
	protected byte[] readURLLocalFile(URL aURL, boolean aCacheIt, long aExpire)
		throws IOException
	{
		byte[] data = readFile(aURL.getPath());

		if (isCacheEnabled() && (getForce() || aCacheIt))
		{
			setCacheURL(aURL, data, data.length, aExpire);
		}
		return data;
	}

	/**
	 * Reads aLength bytes, or up to the end of the stream when aLength is negative, in chunks of
	 * the net buffer size. aTimeout is in milliseconds (0: no limit); once it has passed between
	 * chunks the read fails.
	 */
	protected byte[] readInputStream(InputStream anInputStream, long aLength, int aTimeout)
		throws IOException
	{
		return readStream(anInputStream, aLength, aTimeout, mNetBufferSize);
	}

	// Reads a whole file in chunks of the disk buffer size
	protected byte[] readFile(String aPath)
		throws IOException
	{
		File aFile = new File(aPath);
		FileInputStream anInputStream = new FileInputStream(aFile);
		try
		{
			return readStream(anInputStream, aFile.length(), 0, mDiskBufferSize);
		}
		finally
		{
			anInputStream.close();
		}
	}

	// Converts a path to the form java.io.File takes; only a Mac path changes
	protected String makeJavaPretty(String aPath)
	{
		Mac aMac = Mac.getMac();
		if (aMac != null)
		{
			return aMac.makeJavaPretty(aPath);
		}
		return aPath;
	}

	private byte[] readStream(InputStream anInputStream, long aLength, int aTimeout, int aBufferSize)
		throws IOException
	{
		if (aBufferSize <= 0) aBufferSize = kDefaultBufferSize;

		long startTime = System.currentTimeMillis();
		byte[] aBuffer = new byte[aBufferSize];
		ByteArrayOutputStream anOutputStream = new ByteArrayOutputStream();
		long total = 0;

		while ((aLength < 0) || (total < aLength))
		{
			int count = aBufferSize;
			if ((aLength >= 0) && (aLength - total < count)) count = (int) (aLength - total);

			count = anInputStream.read(aBuffer, 0, count);
			if (count == -1) break;

			anOutputStream.write(aBuffer, 0, count);
			total += count;

			if ((aTimeout > 0) && (System.currentTimeMillis() - startTime > aTimeout))
			{
				throw new IOException(getResString("ReadTimeout"));
			}
		}
		return anOutputStream.toByteArray();
	}

	// Drops the entry of a file: URL whose file was modified after the entry was made
	private synchronized void removeIfModified(URL aURL)
	{
		if (mIndex == null) return;

		GenCacheEntry anEntry = (GenCacheEntry) mIndex.get(aURL.toString());
		if (anEntry == null) return;

		File aFile = new File(aURL.getPath());
		if (aFile.lastModified() > anEntry.time)
		{
			logCacheMessage(getResString("FileModified") + aURL, 3);
			removeCacheEntry(anEntry);
		}
	}
}
