/*
 * Single-choice option panel. Checking an option unchecks all the others and reports its label
 * with a request to move on. Unchecking reports a null selection. In review mode the items are
 * disabled.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.content.Context;
import android.view.View;

/**
 * 单选模式选项面板
 */
public class SingleOptionPanel extends OptionPanel
{
	public SingleOptionPanel(Context context)
	{
		super(context);
	}

	@Override
	public String getOptionType()
	{
		return "SINGLE";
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
					// Only a check sends immediateNext as true. An uncheck clears the selection
					// with null and stays on the question.
					if (enabled)
					{
						String selection = getSelectedOptionText(item);
						optionListener.onOptionSelected(selection, true);
					}
					else
					{
						optionListener.onOptionSelected(null, false);
					}
				}
			});
		}
	}

	/**
	 * 获取当前选择的选项
	 */
	public String getSelectedOptionText(OptionItem item)
	{
		String selection = "";
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View view = getChildAt(i);
			if (view instanceof OptionItem)
			{
				OptionItem option = (OptionItem) view;
				if (option == item)
				{
					selection = option.getOptionButtonText();
				}
				else
				{
					if (option.isChecked())
					{
						option.setChecked(false);
					}
				}
			}
		}
		return selection;
	}
}
