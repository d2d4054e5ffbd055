package com.lanvadex.generator.app;

import java.io.File;

/**
 * Orders log files by their _N index, highest first (name.ext counts as index 0), so that
 * renaming each one up by one index in this order never overwrites the next.
 */
public class GenLogAlphaComparator
{
	public int compare(Object anObject1, Object anObject2)
	{
		int index1 = new GenLogFile((File) anObject1).getIndex();
		int index2 = new GenLogFile((File) anObject2).getIndex();

		if (index1 == index2) return 0;
		return (index1 > index2) ? -1 : 1;
	}

	// Sorts the array in place (a stable insertion sort)
	public void Sort(File[] aFileArray)
	{
		for (int i = 1; i < aFileArray.length; i++)
		{
			File aFile = aFileArray[i];
			int j = i - 1;
			while ((j >= 0) && (compare(aFileArray[j], aFile) > 0))
			{
				aFileArray[j + 1] = aFileArray[j];
				j--;
			}
			aFileArray[j + 1] = aFile;
		}
	}
}
