package com.lanvadex.generator.app;

import java.util.Comparator;

/**
 * The order of GenCacheExpireComparator as a java.util.Comparator, for Java 2 runtimes.
 */
public class GenCacheExpireComparator2 extends GenCacheExpireComparator implements Comparator
{
}
