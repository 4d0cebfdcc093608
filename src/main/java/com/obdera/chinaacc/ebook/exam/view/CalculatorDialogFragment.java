/*
 * Implements a calculator dialog whose keypad comes partly from the inflated layout and partly
 * from three generated rows, with every key routed to onClick. Calculator state is kept as
 * strings: the first operand, the pending operator and the current input, all evaluated through
 * DecimalMath when an operator key is tapped. A memory value is stored in PreferenceManager, and
 * the visibility of the M indicator acts as the flag for whether memory holds a value. onAttach
 * must supply the context before onCreateDialog inflates, binds and builds the keypad.
 */
package com.obdera.chinaacc.ebook.exam.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skin.manager.AppInitializer;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.exam.calc.DecimalMath;
import com.obdera.frame.preference.PreferenceManager;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

public class CalculatorDialogFragment extends DialogFragment implements OnClickListener {

	private TextView closeButton;
	private TextView displayView;
	private TextView memoryIndicator;
	private Context context;
	private View calculatorView;
	/**
	 * Filled in onCreateDialog; only its second entry is used, as the dialog window's y position.
	 */
	int[] screenSize = null;
	/** String to keep track of the last tapped operator key */
	private String pendingOperator = "";
	/**
	 * Replaced with the displayed text each time an operator key is tapped, so after a computation
	 * it holds the result for chaining.
	 */
	private String firstOperand = "";// 第一个输入数
	// 操作符数组
	private String[][] buttonLabels = { { "C", "←", "√", "÷", "×" },
			{ "MC", "7", "8", "9", "－" }, { "MR", "4", "5", "6", "＋" } };
	// keys drawn with the white background
	private String digitButtonChars = "456789";
	/**
	 * True at start and after each operator key, so the next digit replaces the display instead of
	 * being appended to it.
	 */
	private boolean startNewInput = true;
	/**
	 * Mirrors the display after digit entry, backspace and MR, and serves as the right-hand
	 * operand in applyOperator.
	 */
	private String currentInput = "";// 当前输入的第二个数
	// for memory function
	private String memoryPreferenceKey = "AppPreference_cache";// 暂存功能

	// keeps the host activity as context
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onCreateDialog and the key builders use this context, so it must be set before the
		// dialog is created.
		context = activity;

	}

	// builds the calculator dialog, placed at the vertical offset taken from the screen size
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		screenSize = ScreenUtil.getScreenSize(context);
		calculatorView = View.inflate(context,
				R.layout.view_calculator_dialog, null);
		bindViews(calculatorView);
		buildButtonRows((LinearLayout) calculatorView
				.findViewById(R.id.ll_cal_main));
		// The window position is set next: x is 0 and y comes from screenSize[1].
		Dialog dialogIndicators = new Dialog(context, R.style.takePhotoDialog);
		dialogIndicators.setContentView(calculatorView);
		WindowManager.LayoutParams wl = dialogIndicators.getWindow()
				.getAttributes();
		wl.x = 0;
		wl.y = screenSize[1];
		dialogIndicators.getWindow().setAttributes(wl);
		return dialogIndicators;
	}

	@Override
	public void onStart() {
		super.onStart();
		// calculatorView is removed from AppInitializer only when its instance reports that it is
		// initialized.
		if (AppInitializer.getInstance().isInitialized()) {
			AppInitializer.getInstance().removeView(calculatorView);
		}
	}

	/**
	 * Only the 0–3, dot, equals, MS, M+ and close keys come from the layout; buildButtonRows
	 * creates the rest.
	 */
	private void bindViews(View rootView) {
		closeButton = (TextView) rootView.findViewById(R.id.tv_cal_gone);
		displayView = (TextView) rootView.findViewById(R.id.tv_cal_value);
		memoryIndicator = (TextView) rootView.findViewById(R.id.tv_cal_m);
		closeButton.setOnClickListener(this);
		rootView.findViewById(R.id.tv_cal_ms).setOnClickListener(this);
		rootView.findViewById(R.id.tv_cal_1).setOnClickListener(this);
		rootView.findViewById(R.id.tv_cal_2).setOnClickListener(this);
		rootView.findViewById(R.id.tv_cal_3).setOnClickListener(this);
		rootView.findViewById(R.id.tv_cal_madd).setOnClickListener(this);
		rootView.findViewById(R.id.tv_cal_0).setOnClickListener(this);
		rootView.findViewById(R.id.tv_cal_dot).setOnClickListener(this);
		rootView.findViewById(R.id.tv_cal_equal).setOnClickListener(this);
	}

	/**
	 * Builds rows from buttonLabels and inserts them at indices 1 to 3 of topLayout, so they come
	 * after its first child and keep their top-to-bottom order.
	 */
	private void buildButtonRows(LinearLayout topLayout) {
		// for-loop goes through Label array
		for (int i = 0; i < 3; i++) {
			LinearLayout buttonRow = new LinearLayout(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The negative bottom margin makes each row overlap the next by one pixel.
			layoutParams.setMargins(0, 0, 0, -1);
			buttonRow.setLayoutParams(layoutParams);
			// keys laid out horizontally
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonRow.setBackgroundResource(R.color.common_content_bg_color);
			buttonRow.setTag("skin:common_content_bg_color:background");
			// create and customize all 5 buttons for the row with label from
			// array
			for (int j = 0; j < 5; j++) {
				TextView keyButton = new TextView(context);
				keyButton.setLayoutParams(buildButtonParams());
				keyButton.setGravity(Gravity.CENTER);
				keyButton.setText(buttonLabels[i][j]);
				// The id is taken from the label's hash; onClick reads the key text, and it checks
				// the id only for the close key.
				keyButton.setId(buttonLabels[i][j].hashCode());
				// Only the "C" key, at row 0, column 0, is drawn in red.
				if (i == 0 && j == 0) {
					keyButton.setTextColor(getResources().getColor(R.color.red));
				} else {
					keyButton.setTextColor(getResources().getColor(
							R.color.text_gray_button));
				}
				// Each label is a single character, so keys 4 to 9 get the white background at
				// size 21, while two-character labels such as "MC" fail the test and get the gray
				// one.
				if (digitButtonChars.contains(buttonLabels[i][j])) {
					keyButton
							.setBackgroundResource(R.drawable.button_cal_white_selector);
					keyButton.setTag("skin:button_cal_white_selector:background");
					keyButton.setTextSize(21);
				} else {
					keyButton
							.setBackgroundResource(R.drawable.button_cal_gray_selector);
					keyButton.setTag("skin:button_cal_gray_selector:background");
					keyButton.setTextSize(22);
				}
				keyButton.setOnClickListener(this);
				buttonRow.addView(keyButton);
			}

			// add complete row to linear layout
			topLayout.addView(buttonRow, i + 1);
		}
	}

	/**
	 * Helper Function - Creates the LayoutParams for buttons 每个输入控件的参数
	 * 
	 */
	private LinearLayout.LayoutParams buildButtonParams() {
		// Zero width with weight 1 splits the row width equally among the five keys; the height is
		// 74dp converted to pixels.
		LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(0,
				ScreenUtil.dip2px(context, 74));
		keyParams.weight = 1;
		return keyParams;
	}

	/**
	 * 操作符,将两个数字做operator的运算
	 * 
	 * @param lastOperator
	 */
	private void applyOperator(final CharSequence lastOperator) {
		// The square root acts on the displayed value at once, with scale 5, whatever operator is
		// pending.
		if ("√".equals(lastOperator)) {
			displayView.setText(String.valueOf(DecimalMath.sqrt(
					displayView.getText().toString(), 5)));
		} else if (firstOperand.equals("")) {
			firstOperand = "";
		} else if ("＋".equals(pendingOperator)) {
			displayView.setText(String.valueOf(DecimalMath.add(firstOperand,
					currentInput)));
		} else if ("－".equals(pendingOperator)) {
			displayView.setText(String.valueOf(DecimalMath.subtract(firstOperand,
					currentInput)));
		} else if ("×".equals(pendingOperator)) {
			String product=DecimalMath.multiply(firstOperand,
					currentInput);
			// A product longer than 16 characters is rejected with a toast, and the display keeps
			// the last input.
			if(product.length()>16){
				ToastUtil.showToast(context, "输入的已超出计算范围");
			}else{
				displayView.setText(product);
			}
		} else if ("÷".equals(pendingOperator)) {
			displayView.setText(String.valueOf(DecimalMath.divide(firstOperand,
					currentInput, 5)));
		}
	}

	/**
	 * Every button tap is processed here 对按钮的点击做出的处理
	 * 
	 */
	@Override
	public void onClick(View v) {
		TextView keyClick = (TextView) v;
		// The close key is the only one matched by id; every other branch dispatches on the key's
		// text.
		if (v.getId() == R.id.tv_cal_gone) {
			CalculatorDialogFragment.this.dismiss();
			return;
		} // 初始化输入框点击运算符控件时，不做任何操作
		else if ("＋C←√÷×－".contains(keyClick.getText())
				&& TextUtils.isEmpty(displayView.getText())) {
			currentInput = "";
			return;
		} // 删除back
		else if ("←".equals(keyClick.getText())
				&& !TextUtils.isEmpty(displayView.getText())) {
			// The last character of the trimmed text is dropped and copied to currentInput, while
			// startNewInput is left as it is.
			String tempString = displayView.getText().toString().trim();
			displayView.setText(tempString.substring(0, tempString.length() - 1));
			currentInput =tempString.substring(0, tempString.length() - 1);
			return;
		}// clear 清除输入框C
		else if ("C".equals(keyClick.getText())
				&& !TextUtils.isEmpty(displayView.getText())) {
			displayView.setText("");
			currentInput = "";
			firstOperand = "";
			pendingOperator = "";
			return;
		}// 判断是否输入了.
		else if (displayView.getText().toString().contains(".")
				&& ".".equals(keyClick.getText())) {
			return;
		}// end of the clear handling 处理存储器功能
		else if ("MCMRMSM+".contains(keyClick.getText())) {
			applyMemoryFunction(keyClick.getText());
			return;
		}// 操作符 √÷×－＋=
		else if ("√÷×－＋=".contains(keyClick.getText())) {
			applyOperator(keyClick.getText());
			pendingOperator = keyClick.getText().toString();
			firstOperand = displayView.getText().toString();
			startNewInput = true;
		} else {
			// now the general cases: input appended if it fits
			// 如果是第一次输入，那么直接显示
			if (startNewInput) {
				displayView.setText(keyClick.getText().toString());
				startNewInput = false;
			} // current input must stay below 15 digits
				// 接着上次输入的数字。
			else if (displayView.getText().length() >= 15) {
				ToastUtil.showToast(context, "最大能输入15位有效数字");
			} else {
				displayView.append(keyClick.getText().toString());
			}
			currentInput = displayView.getText().toString();
		}
		displayView.requestFocus(View.FOCUS_RIGHT);

	}

	/**
	 * 存储器功能，点击M后底部有M显示
	 * 
	 * @param memFunction
	 *            存储器操作类型
	 */
	private void applyMemoryFunction(final CharSequence memFunction) {
		// reset memory
		if ("MC".equals(memFunction)) {
			// The hidden indicator is what MR and M+ check to decide whether memory is empty.
			PreferenceManager.getInstance().remove(memoryPreferenceKey);
			memoryIndicator.setVisibility(View.GONE);
		} // save the displayed value to memory
		else if ("MS".equals(memFunction)
				&& StringUtil.isNotEmpty(displayView.getText().toString())) {
			PreferenceManager.getInstance().putString(memoryPreferenceKey,
					displayView.getText().toString());
			memoryIndicator.setVisibility(View.VISIBLE);
		} // recalling memories
		else if ("MR".equals(memFunction)) {
			// A recalled value does not reset startNewInput, so a following digit is appended to
			// it.
			if (memoryIndicator.isShown()) {
				String storedValue = PreferenceManager.getInstance().getString(
						memoryPreferenceKey,"0");
				displayView.setText(storedValue);
				currentInput = storedValue;
			} else {
				ToastUtil.showToast(context, "存储器中没有数值");
			}
		} // add function to memory
		else if ("M+".equals(memFunction)) {
			// An empty display makes M+ do nothing; otherwise the display is added to the stored
			// value, and the sum is both shown and stored.
			if (!memoryIndicator.isShown()) {
				ToastUtil.showToast(context, "存储器中没有数值");
			} else if (memoryIndicator.isShown()
					&& displayView.getText().length() > 0) {
				String storedValue = PreferenceManager.getInstance().getString(
						memoryPreferenceKey,"0");
				String sum = String.valueOf(DecimalMath.add(storedValue,
						displayView.getText().toString()));
				displayView.setText(sum);
				PreferenceManager.getInstance().putString(
						memoryPreferenceKey, sum);
			}
		}
	}

}
