/*
 * Keeps the single-choice behavior of SingleOptionPanel and only reports a different option type.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.content.Context;

/**
 * 判断题选项面板
 */
public class TrueOrFalseOptionPanel extends SingleOptionPanel
{
	public TrueOrFalseOptionPanel(Context context)
	{
		super(context);
	}

	@Override
	public String getOptionType()
	{
		return "TRUE_OR_FALSE";
	}
}
