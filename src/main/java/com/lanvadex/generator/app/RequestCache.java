package com.lanvadex.generator.app;

import com.lanvadex.generator.api.Buffer;
import com.lanvadex.generator.api.GeneratorApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Caches whole response bytes keyed by request URL; entry size is the byte count.
 */
public class RequestCache extends GenCache
{
    // Indicates whether all requests should be forced
    // into the cache
    protected boolean mForce = false;

    public RequestCache(long aMaxSize,
                        boolean aForce,
                        boolean aRecycle,
                        long aDefaultExpire,
                        CacheLog aLog)
    {
        super(aMaxSize, aRecycle, aDefaultExpire, aLog);

        setForce(aForce);
    }

    /**
     * A request is stored only when the cache is enabled and either the cache-wide force flag or
     * aForce is set. Returns false if a live entry for the URL already exists.
     */
    protected boolean addRequest(String aURL, Buffer aBuffer, boolean aForce, long aExpireTime)
    {
        // Verify that the cache is enabled
        if (isCacheEnabled() == false) return false;

        // Verify that the cache allows this command or whether the command overrides the cache
        if (getForce() == false) // The cache isn't required to force all of its commands 
        {
            if (aForce == false) return false; // The cache isn't being forced for this command
        }

        RequestCacheValue aValue = new RequestCacheValue();
        if (aValue == null) return false;

        // All buffer chunks are joined into one array; its length becomes the entry size.
        byte[] bufferData = getBufferData(aBuffer);
        if (bufferData == null) return false;

        aValue.request = aURL;
        aValue.data = bufferData;

        if (verifyRequestCacheValue(aValue) == false)
        {
            return false;
        }

        return setCacheRequest(aValue, aExpireTime);
    }

    /**
     * Builds a new Buffer from the cached bytes. Returns null on a miss, an expired entry, or a
     * write failure.
     */
    protected Buffer getMatchingRequestBuffer(String aURL)
    {
        if (isCacheEnabled() == false) return null;

        RequestCacheValue aValue = getCacheRequest(aURL);
        // Verify whether the value exists
        if (aValue == null) return null;

        // Verify the value was correct
        if (verifyRequestCacheValue(aValue) == false)
        {
            return null;
        }

        Buffer aBuffer = null;

        try
        {
            aBuffer = new Buffer();
            if (aBuffer == null) return null;

            aBuffer.write(aValue.data);
        }
        catch (GeneratorApiException anException)
        {
            logCacheMessage(anException.toString(), 5);
            return null;
        }
        return aBuffer;
    }

    /**
     * Null chunks are skipped. A Buffer or I/O error returns null, so the request is not cached.
     */
    private byte[] getBufferData(Buffer aBuffer)
    {
        ByteArrayOutputStream byteArrayOutputStream = null;
        int count = 0;

        try
        {
            count = aBuffer.getBufferCount();
            byteArrayOutputStream = new ByteArrayOutputStream();
            for (int i = 0; i < count; i++)
            {
                byte[] currBuffer = aBuffer.getBuffer(i);
                if (currBuffer != null)
                {
                    byteArrayOutputStream.write(currBuffer);
                }
            }
            byteArrayOutputStream.close();
        }
        catch (GeneratorApiException anException)
        {
            logCacheMessage(anException.toString(), 5);
            return null;
        }
        catch (IOException anException)
        {
            logCacheMessage(anException.toString(), 5);
            return null;
        }
        return byteArrayOutputStream.toByteArray();
    }

    protected boolean setCacheRequest(RequestCacheValue aValue, long aExpireTime)
    {
        if (isCacheEnabled() == false) return false;

        if (verifyRequestCacheValue(aValue) == false)
        {
            return false;
        }
        long size = aValue.data.length;
        return setCacheValue(aValue.request, aValue, size, aExpireTime);
    }

    protected RequestCacheValue getCacheRequest(String aURL)
    {
        if (isCacheEnabled() == false) return null;

        return (RequestCacheValue) getCacheValue(aURL);
    }

    protected boolean verifyRequestCacheValue(RequestCacheValue aValue)
    {
        // Verify that the value is non-null and valid
        if ((aValue != null) && (aValue.request != null) && (aValue.data != null))
        {
            return true;    
        }            
        return false;
    }

    public boolean getForce()
    {
        return mForce;
    }

    public void setForce(boolean aForce)
    {
        mForce = aForce;
        logCacheMessage(getResString("SetForce") + new Boolean(aForce).toString(), 2);
    }

    /**
     * This cast requires every stored value to be a RequestCacheValue. An entry without a request
     * or data fails here and is removed by getCacheValue.
     */
    protected boolean verifyCacheValue(GenCacheEntry aEntry)
    {

        // Verify that the cache entry is non-null
        if (aEntry == null) return false;

        // Verify that the cache entry is a valid request entry
        if (verifyRequestCacheValue((RequestCacheValue) aEntry.value) == false)
        {
            return false;
        }
        return true;        
    }

    // CacheLog must be non-null for logging to work
    protected void logCacheMessage(String aMessage, int aLevel)
    {
        // The prefix marks messages from this cache when it shares a log with other caches.
        if (mLog != null)
        {
            super.logCacheMessage("RequestCache: " + aMessage, aLevel);
        }
    }
}
