/*
 * Multiple-choice option panel. In answer mode every check toggle reports the joined labels of all
 * checked options without asking to advance. In review mode the items are disabled.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.content.Context;
import android.view.View;

/**
 * 多选模式选项面板
 */
public class MultiOptionPanel extends OptionPanel
{
	public MultiOptionPanel(Context context)
	{
		super(context);
	}

	@Override
	public String getOptionType()
	{
		return "MULTI";
	}

	@Override
	protected void onItemCreated(final OptionItem item, int index, boolean reviewMode)
	{
		super.onItemCreated(item, index, reviewMode);

		if (reviewMode)
		{
			item.setEnabled(false);
		}
		else
		{
			item.setOnCheckStateChangeListener(new OptionItem.OnCheckStateChangeListener()
			{
				@Override
				public void onCheckStateChanged(boolean enabled)
				{
					// Reports the whole current selection rather than only the toggled item, so
					// unchecking B from "ABC" reports "AC".
					String selection = getCheckedOptionsText(item);
					optionListener.onOptionSelected(selection, false);
				}
			});
		}
	}

	/**
	 * 返回当前被选中的选项
	 */
	public String getCheckedOptionsText(OptionItem item)
	{
		int childCount = getChildCount();
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < childCount; i++)
		{
			View view = getChildAt(i);
			if (view instanceof OptionItem)
			{
				OptionItem option = (OptionItem) view;
				if (option.isChecked())
				{
					builder.append(option.getOptionButtonText());
				}
			}
		}
		return builder.toString();
	}
}
