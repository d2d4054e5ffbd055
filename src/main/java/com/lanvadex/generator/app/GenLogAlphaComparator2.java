package com.lanvadex.generator.app;

import java.util.Comparator;

/**
 * The order of GenLogAlphaComparator as a java.util.Comparator, for Java 2 runtimes.
 */
public class GenLogAlphaComparator2 extends GenLogAlphaComparator implements Comparator
{
}
