package com.tellario.android.kee4a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts Kee4keyboard as Android does and types on its Kee4View with touches, into an EditText.
 * A stroke is written as [first key][second key or 0][key released first], as in Kee4Engine.
 */
@RunWith(RobolectricTestRunner.class)
public class Kee4keyboardTest {

	private Kee4keyboard ime;
	private Kee4View view;
	private EditText edit;

	private void start(int inputType) {
		ime = Robolectric.setupService(Kee4keyboard.class);
		view = (Kee4View) ime.onCreateInputView();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		edit = new EditText(activity);
		edit.setInputType(inputType);
		activity.setContentView(edit);
		EditorInfo info = new EditorInfo();
		// Android hands the key events that the keyboard sends to the focused editor.
		InputConnection ic = new InputConnectionWrapper(edit.onCreateInputConnection(info), false) {
			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				return edit.dispatchKeyEvent(event);
			}
		};
		((InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface()).startInput(ic, info);
		view.measure(MeasureSpec.makeMeasureSpec(ime.getResources().getDisplayMetrics().widthPixels,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	private void startText(String text, int cursor) {
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		edit.setText(text);
		edit.setSelection(cursor);
	}

	private float keyX(char key) {
		Rect keys = view.mKeybRegion.getBounds();
		return keys.left + (key - '0' - 0.5f) * keys.width() / 4;
	}

	private void touch(int action, int index, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = view.getHeight() - 1;
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0,
				action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, xs.length, props, coords,
				0, 0, 1, 1, 0, 0, 0, 0));
	}

	// Types strokes such as "233 202", after reporting the selection as Android does.
	private void type(String strokes) {
		for (String s : strokes.split(" ")) {
			ime.onUpdateSelection(0, 0, edit.getSelectionStart(), edit.getSelectionEnd(), -1, -1);
			float x1 = keyX(s.charAt(0));
			touch(MotionEvent.ACTION_DOWN, 0, x1);
			if (s.charAt(1) != '0') {
				float x2 = keyX(s.charAt(1));
				boolean firstUp = s.charAt(2) == s.charAt(0);
				touch(MotionEvent.ACTION_POINTER_DOWN, 1, x1, x2);
				touch(MotionEvent.ACTION_POINTER_UP, firstUp ? 0 : 1, x1, x2);
				x1 = firstUp ? x2 : x1;
			}
			touch(MotionEvent.ACTION_UP, 0, x1);
		}
	}

	private int pixel(int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	private String text() {
		return edit.getText().toString();
	}

	@Test
	public void startDrawsKeysAndGivesTheirTouchRegion() {
		start(InputType.TYPE_CLASS_TEXT);
		// 320 px at 160 ppi is narrow: four 80 px keys, ring tops at y 8, logo and status bar below.
		assertEquals(80, view.getHeight());
		assertEquals(0xFFFFF070, pixel(40, 8));
		assertEquals(0xFF808090, pixel(200, 20));
		assertEquals(0xFF444444, pixel(90, 70));
		InputMethodService.Insets insets = new InputMethodService.Insets();
		ime.onComputeInsets(insets);
		assertEquals(new Rect(0, 0, 320, 80), insets.touchableRegion.getBounds());

		// Function mode rings are orange and light the Ctrl lamp.
		type("404");
		assertEquals(0xFFFF6600, pixel(40, 8));
		assertEquals(0xFFFF6600, pixel(270, 70));
	}

	@Test
	public void typesLowercaseLettersAndSpace() {
		start(InputType.TYPE_CLASS_TEXT);
		type("233 202 242 303 101");
		assertEquals("face ", text());
	}

	@Test
	public void numberFieldTypesDigitsFromItsFirstStroke() {
		start(InputType.TYPE_CLASS_PHONE);
		type("121 212 131");
		assertEquals("123", text());
	}
}
