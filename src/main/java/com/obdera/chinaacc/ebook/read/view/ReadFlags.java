/*
 * Holds a global on/off flag and an empty marker interface.
 */
package com.obdera.chinaacc.ebook.read.view;

/**
 * 标记
 */
public class ReadFlags
{

	public static boolean enabled = false;
	public interface ReadMarker{}

}
