/*
 * Holds GenObject items so they can be released together. add stores non-null objects and returns
 * its argument, release(GenObject) releases one object and removes it, and release() releases
 * every stored object and then empties the vector, which finalize also does.
 */
package com.lanvadex.generator.app;

import com.lanvadex.generator.api.GenObject;

import java.util.Enumeration;
import java.util.Vector;

public class GenVector
{
    /**
     * Elements are all cast to GenObject on release, so only objects added through add belong
     * here.
     */
    Vector vector;

    public GenVector()
    {
        vector = new Vector();
    }

    public GenVector(int initialSize)
    {
        vector = new Vector(initialSize);
    }

    public GenVector(int initialSize, int growthSize)
    {
        vector = new Vector(initialSize, growthSize);
    }

    protected void finalize() throws Throwable
    {
        release();
    }

    public GenObject add(GenObject anObject)
    {
        if (anObject != null)
        {
            vector.addElement(anObject);
        }
        return anObject;
    }

    public void release(GenObject anObject)
    {
        if (anObject != null)
        {
            // release is called even if the object was never added; removeElement then finds
            // nothing to remove.
            anObject.release();
            vector.removeElement(anObject);
        }
    }

    public void release()
    {
        Enumeration anEnum = vector.elements();
        while (anEnum.hasMoreElements() == true)
        {
                GenObject anObject = (GenObject) anEnum.nextElement();
                anObject.release();
        }
        vector.removeAllElements();
    }
}
