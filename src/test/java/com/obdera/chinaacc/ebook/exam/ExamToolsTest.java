/*
 * Exercises the exercise screen's tools on section 102, whose first question contains a picture:
 * text size, night and day mode, the calculator's memory, pause and exit through their dialogs,
 * plus ShowImageActivity's zoom buttons. The tool menu is a popup opened from the bottom bar and
 * found as the application's latest popup window. Dialogs are found by fragment tag after
 * Exams.settle lets the transaction run. Night mode is checked by screenshot brightness, and
 * tearDown restores the default skin because the skin state outlives the activity.
 */
package com.obdera.chinaacc.ebook.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.ui.ShowImageActivity;
import com.obdera.chinaacc.ebook.read.ui.ImageZoomAct;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.Screens;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Views;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.frame.preference.PreferenceManager;
import com.skin.manager.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** The exercise screen's tools: text size, night mode, the calculator with its memory, pause and exit; zooming a question's image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamToolsTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        Exams.clear();
    }

    @After
    public void tearDown() {
        StandIn.stop();
        AppInitializer.getInstance().restoreDefaultSkin();
    }

    @Test
    public void textSizeNightCalculatorPauseExit() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamExerciseAct.class)
                .putExtra("chapterID", "1").putExtra("sectionID", "102").putExtra("ebookID", "2001").putExtra("source_type", 10);
        final ExamExerciseAct act = Robolectric.buildActivity(ExamExerciseAct.class, intent).setup().get();
        // Uses ExamPracticeTest.page to wait for the first question of section 102.
        Wait.until(() -> ExamPracticeTest.page(act) != null);
        assertTrue(Views.texts(ExamPracticeTest.page(act)).toString(), Views.texts(ExamPracticeTest.page(act)).toString().contains("资产总额"));
        // Gives the picture time to load before the screenshot.
        Exams.settle();
        Screens.save(act, "exam-image-question");

        // opened again (the picture now kept on the phone): a tap on the picture opens it zoomed
        final ExamExerciseAct act2 = Robolectric.buildActivity(ExamExerciseAct.class, intent).setup().get();
        Wait.until(() -> ExamPracticeTest.page(act2) != null);
        Exams.settle();
        TextView text = (TextView) ExamPracticeTest.page(act2).findViewById(R.id.question_content);
        Spanned shown = (Spanned) text.getText();
        // Offset of the first ImageSpan in the question text; this throws if the picture was not
        // laid out as a span.
        int at = shown.getSpanStart(shown.getSpans(0, shown.length(), ImageSpan.class)[0]);
        // A point 5 pixels right of the image's left edge and 5 above the bottom of its line, in
        // the text view's own coordinates after padding; with padding 10, the image at 40 and its
        // line ending at 120, the point is (55, 125).
        float x = text.getTotalPaddingLeft() + text.getLayout().getPrimaryHorizontal(at) + 5;
        float y = text.getTotalPaddingTop() + text.getLayout().getLineBottom(text.getLayout().getLineForOffset(at)) - 5;
        // A down and then an up 10 ms later at the same point form the tap that opens the zoomed
        // picture.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent zoom = shadowOf(act2).getNextStartedActivity();
        assertEquals(ImageZoomAct.class.getName(), zoom.getComponent().getClassName());
        // The zoom activity is built only to save a screenshot of it.
        Screens.save(Robolectric.buildActivity(ImageZoomAct.class, zoom).setup().get(), "exam-image-zoom");

        // larger text, then night
        menu(act).findViewById(R.id.text_size_big).performClick();
        // The big size is stored in the user preference as the pixel size of text_xlarge.
        assertEquals(act.getResources().getDimensionPixelSize(R.dimen.text_xlarge), AppPreferences.getInstance().getUserTextSize());
        menu(act).findViewById(R.id.night_mode).performClick();
        assertTrue(AppInitializer.getInstance().isSkinLoaded());
        // Night mode loads a skin, and the page must then be dark: a mean channel value below 60
        // of 255.
        assertTrue(brightness(act, "exam-night") < 60);
        menu(act).findViewById(R.id.day_mode).performClick();
        // Day mode must give a light page, above 200 of 255.
        assertTrue(brightness(act, "exam-day") > 200);
        menu(act).findViewById(R.id.night_mode).performClick();

        // calculator: 12 into memory, then M+ 3 gives 15 (added once)
        menu(act).findViewById(R.id.do_ques_calculator).performClick();
        Exams.settle();
        // The calculator is a dialog fragment found by its tag, and its keys live in the dialog's
        // window.
        DialogFragment calc = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("calculatorDialog");
        View keys = calc.getDialog().getWindow().getDecorView();
        keys.findViewById(R.id.tv_cal_1).performClick();
        keys.findViewById(R.id.tv_cal_2).performClick();
        // MS puts the shown 12 into memory, C clears only the display, and then 3 with M+ adds to
        // memory: 12 + 3 = 15.
        keys.findViewById(R.id.tv_cal_ms).performClick();
        Exams.withText(keys, "C").performClick();
        keys.findViewById(R.id.tv_cal_3).performClick();
        keys.findViewById(R.id.tv_cal_madd).performClick();
        // The memory is kept as text in the preferences under this key; if the addition ran twice,
        // the value would be 18.
        assertEquals("15", PreferenceManager.getInstance().getString("AppPreference_cache", ""));
        calc.dismiss();

        // pause: the clock stops until the member goes on
        ((android.view.ViewGroup) act.findViewById(R.id.do_question_bar)).getChildAt(1).performClick();
        Exams.settle();
        DialogFragment pause = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("pauseExamDialog");
        // Section 102 has three questions, and none was answered in this activity.
        assertTrue(Views.texts(pause.getDialog().getWindow().getDecorView()).contains("共3道题，剩3道未做"));
        Exams.withText(pause.getDialog().getWindow().getDecorView(), "继续做题").performClick();

        // back asks before leaving
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Exams.settle();
        DialogFragment exit = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("exitExamDialog");
        assertTrue(Views.texts(exit.getDialog().getWindow().getDecorView()).contains("确定退出考试吗？"));
        Exams.withText(exit.getDialog().getWindow().getDecorView(), "确定").performClick();
        // Only the confirmation finishes the activity.
        assertTrue(act.isFinishing());
    }

    /** A question's image opens zoomable; a tap on close closes it. */
    @Test
    public void imageZoom() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImageActivity.class)
                .putExtra("content", "<img src=\"figure.png\"/>");
        ShowImageActivity act = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        // Enlarging and narrowing leave the activity open; only close finishes it.
        act.findViewById(R.id.enlarge_image_btn).performClick();
        act.findViewById(R.id.narrow_image_btn).performClick();
        assertTrue(!act.isFinishing());
        act.findViewById(R.id.close_image_btn).performClick();
        assertTrue(act.isFinishing());
    }

    /** How light the question's page shows beside its text (0 black, 255 white). */
    private static int brightness(ExamExerciseAct act, String screen) throws Exception {
        // Saves a screenshot, decodes it from its file and samples one pixel.
        Bitmap shot = BitmapFactory.decodeFile(Screens.save(act, screen).getPath());
        // Three pixels from the left edge and two thirds down, beside the text; a shot 1200 pixels
        // high is sampled at row 800, and its three channels are averaged.
        int c = shot.getPixel(3, shot.getHeight() * 2 / 3);
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    private static View menu(ExamExerciseAct act) throws Exception {
        // Each call taps the more button again and returns the newest popup's content, so every
        // menu action works on a popup opened just for it.
        Exams.withText(act.findViewById(R.id.do_question_bar), "更多").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }
}
