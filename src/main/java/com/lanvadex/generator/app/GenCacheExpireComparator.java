package com.lanvadex.generator.app;

import java.util.Vector;

/**
 * Orders GenCacheEntry objects in the order they are dropped from a cache: the one that expires
 * soonest first, never-expiring ones (expires 0) last, and the older one first on a tie.
 */
public class GenCacheExpireComparator
{
	public int compare(Object anObject1, Object anObject2)
	{
		GenCacheEntry anEntry1 = (GenCacheEntry) anObject1;
		GenCacheEntry anEntry2 = (GenCacheEntry) anObject2;

		if ((anEntry1.expires == 0) != (anEntry2.expires == 0))
		{
			// Only one of them never expires: it goes last
			return (anEntry1.expires == 0) ? 1 : -1;
		}

		if (anEntry1.expires != 0)
		{
			long expiry1 = anEntry1.time + anEntry1.expires;
			long expiry2 = anEntry2.time + anEntry2.expires;
			if (expiry1 != expiry2) return (expiry1 < expiry2) ? -1 : 1;
		}

		if (anEntry1.time != anEntry2.time) return (anEntry1.time < anEntry2.time) ? -1 : 1;
		return 0;
	}

	// Sorts the vector in place (a stable insertion sort)
	public void Sort(Vector aVector)
	{
		int count = aVector.size();
		for (int i = 1; i < count; i++)
		{
			Object anObject = aVector.elementAt(i);
			int j = i - 1;
			while ((j >= 0) && (compare(aVector.elementAt(j), anObject) > 0))
			{
				aVector.setElementAt(aVector.elementAt(j), j + 1);
				j--;
			}
			aVector.setElementAt(anObject, j + 1);
		}
	}
}
