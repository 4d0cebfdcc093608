/*
 * Handles the enlarge, shrink and close buttons of an image viewer held in a container. Enlarge
 * and shrink change the ImageView's layout height by half the original height, derive the width
 * from the original aspect ratio, and keep the size between half and double the original. Close
 * hides the container, removes it from the anchor's parent and recycles the bitmap. tryClose
 * performs the same close whenever the viewer is showing.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdera.chinaacc.ebook.R;

/**
 * 功能说明:图片的缩放过程
 */
public class ImageZoomListener implements View.OnClickListener
{
	private View anchorView;
	private RelativeLayout container;
	private ImageView imageView;
	private Bitmap bitmap;

	/**
	 * Fetched on the first resize and then edited in place; it is set back on the view after each
	 * change.
	 */
	private LinearLayout.LayoutParams layoutParams;
	private int origWidth;
	private int origHeight;

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.enlarge_image_btn:
			enlarge(0.5f);  // 放大
			break;
		case R.id.narrow_image_btn:
			narrow(0.5f); // 缩小
			break;
		case R.id.close_image_btn:
			container.setVisibility(View.INVISIBLE);
			((ViewGroup) anchorView.getParent()).removeView(container);
			if (bitmap != null)
			{
				bitmap.recycle();
			}
			break;
		}
	}

	private void enlarge(float scale)
	{
		if (layoutParams == null)
		{
			layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams(); // 长宽
		}

		// Grows only while both sides are under double: with an original 200x100, 200x100 becomes
		// 300x150 and then 400x200, after which a width of 400 is no longer under 400 and further
		// taps do nothing.
		if (layoutParams.width < origWidth * 2 && layoutParams.height < origHeight * 2)
		{
			// The -1 branch steps by origHeight/50 (2 for a height of 100), or by origHeight/5
			// when the height is under 50.
			if (scale == -1) // 未指定比例时按原高度的固定份数放大
			{
				if (origHeight >= 50)
				{
					layoutParams.height += origHeight / 50;
					layoutParams.width = layoutParams.height * origWidth / origHeight;
				} else
				{
					layoutParams.height += origHeight / 5;
					layoutParams.width = layoutParams.height * origWidth / origHeight;
				}
			} else
			{
				// The compound assignment narrows the float product to int.
				layoutParams.height += origHeight * scale; // 按比例放大,宽度随高度等比调整
				layoutParams.width = layoutParams.height * origWidth / origHeight;
			}

			imageView.setLayoutParams(layoutParams);
		}
	}

	private void narrow(float scale)
	{
		if (layoutParams == null)
		{
			layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		}

		// With an original 200x100, one shrink gives 100x50, and the next is refused because 100
		// is not above 100.
		if (layoutParams.width > (origWidth / 2) && layoutParams.height > (origHeight / 2))
		{
			if (scale == -1) // 未指定比例时按原高度的固定份数缩小
			{
				if (origHeight >= 50)
				{
					layoutParams.height -= (origHeight / 50);
					layoutParams.width = layoutParams.height * origWidth / origHeight;
				} else
				{
					layoutParams.height -= (origHeight / 5);
					layoutParams.width = layoutParams.height * origWidth / origHeight;
				}
			} else
			{
				layoutParams.height -= (origHeight * scale);
				layoutParams.width = layoutParams.height * origWidth / origHeight;
			}

			imageView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * 关闭图片，关闭了显示中的图片时返回false
	 */
	public boolean tryClose()
	{
		if (container != null && container.getVisibility() == View.VISIBLE && container.getParent() != null)
		{
			container.setVisibility(View.INVISIBLE);
			((ViewGroup) container.getParent()).removeView(container);
			if (bitmap != null)
			{
				bitmap.recycle();
			}
			// Returns false when it closed a visible viewer and true when there was nothing to
			// close.
			return false;
		}
		return true;
	}
}
