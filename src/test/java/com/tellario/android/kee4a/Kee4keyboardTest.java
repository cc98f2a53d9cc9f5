/*
 * Runs the Kee4keyboard input method end to end under Robolectric. Each test starts the service
 * with an editor of a chosen input type, touches its Kee4View to type strokes, then checks the
 * editor's text and selection, the drawn pixels or the touch region. start must run first, because
 * every other helper reads the ime, view and edit fields it sets. Before each stroke, type reports
 * the current selection to the keyboard, then sends the stroke's down and up events in the order
 * two fingers would give them.
 */
package com.tellario.android.kee4a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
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

	/**
	 * Set by start and read by every helper; JUnit builds a fresh instance for each test, so no
	 * state carries between tests.
	 */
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
		// Lays the editor out, for its up and down arrow keys.
		shadowOf(Looper.getMainLooper()).idle();
		// onCreateInputConnection below fills this from the editor, so startInput passes the
		// keyboard the field's input type.
		EditorInfo info = new EditorInfo();
		// Android hands the key events that the keyboard sends to the focused editor.
		InputConnection ic = new InputConnectionWrapper(edit.onCreateInputConnection(info), false) {
			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				return edit.dispatchKeyEvent(event);
			}
		};
		((InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface()).startInput(ic, info);
		// Exact display width with unspecified height lets the view choose its own height, which
		// the tests check; layout then gives the bounds that keyX, touch and pixel read.
		view.measure(MeasureSpec.makeMeasureSpec(ime.getResources().getDisplayMetrics().widthPixels,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	/**
	 * Multi-line, as the text in these tests spans lines that the cursor and Enter work across.
	 */
	private void startText(String text, int cursor) {
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		edit.setText(text);
		edit.setSelection(cursor);
	}

	/**
	 * Maps key digit '1' to '4' to the centre of that quarter of the key region's bounds: with
	 * bounds from x 0 to 320, '2' gives (2 - 0.5) * 80 = 120, and '5' gives 360, past the right
	 * edge.
	 */
	private float keyX(char key) {
		Rect keys = view.mKeybRegion.getBounds();
		return keys.left + (key - '0' - 0.5f) * keys.width() / 4;
	}

	// Pointers take the ids firstId, firstId + 1 and so on.
	private void touch(int action, int index, int firstId, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			// Every pointer sits on the view's bottom row, which lies below the staggered key tops
			// of the wide layout, so it is inside every key.
			coords[i].y = view.getHeight() - 1;
		}
		// The index shifted into the action picks which pointer goes down or up for the POINTER
		// actions; precisions are 1 and the other fields are zero.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0,
				action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, xs.length, props, coords,
				0, 0, 1, 1, 0, 0, 0, 0));
	}

	// Types strokes such as "233 202", after reporting the selection as Android does.
	private void type(String strokes) {
		for (String s : strokes.split(" ")) {
			// Sent before each stroke so the keyboard's cursor matches the editor, whose selection
			// the last stroke or a setSelection call may have moved.
			ime.onUpdateSelection(0, 0, edit.getSelectionStart(), edit.getSelectionEnd(), -1, -1);
			float x1 = keyX(s.charAt(0));
			touch(MotionEvent.ACTION_DOWN, 0, 0, x1);
			// A '0' second key means a single press: down and up on the first key only.
			if (s.charAt(1) != '0') {
				float x2 = keyX(s.charAt(1));
				// For "233" the third digit is 3, not 2, so pointer index 1 (key 3) lifts first
				// and the final ACTION_UP is pointer id 0 at key 2.
				boolean firstUp = s.charAt(2) == s.charAt(0);
				touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, x1, x2);
				touch(MotionEvent.ACTION_POINTER_UP, firstUp ? 0 : 1, 0, x1, x2);
				// After a POINTER_UP the remaining pointer has index 0; its id is 1 only when the
				// first finger left.
				touch(MotionEvent.ACTION_UP, 0, firstUp ? 1 : 0, firstUp ? x2 : x1);
			} else
				touch(MotionEvent.ACTION_UP, 0, 0, x1);
		}
	}

	/**
	 * Renders the whole view into a new bitmap on each call, so the colour reflects the latest
	 * touches.
	 */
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
		// The bounds of the touchable region cover the whole 320 by 80 view.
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

	@Test
	public void shiftGivesOneCapitalThenLocks() {
		start(InputType.TYPE_CLASS_TEXT);
		// One shift capitalises only the next letter (A, then a); shift given twice locks it, so
		// both later letters are capitals.
		type("404 101 202 202 404 101 101 202 202");
		assertEquals("AaAA", text());
	}

	@Test
	public void numbersForOneStrokeThenLocked() {
		start(InputType.TYPE_CLASS_TEXT);
		// [4][0][4] [2][0][2] gives digits for one stroke, so 1 then l; given with [2][0][2] twice
		// it locks, so 1 and 2.
		type("404 202 121 121 404 202 202 121 212");
		assertEquals("1l12", text());
	}

	@Test
	public void numberLockClearsShiftLock() {
		start(InputType.TYPE_CLASS_TEXT);
		// A comes under shift lock; number lock then turns both [1][2][1] strokes into 1.
		type("404 101 101 202 404 202 202 121 121");
		assertEquals("A11", text());
	}

	@Test
	public void czechLetterForOneStroke() {
		start(InputType.TYPE_CLASS_TEXT);
		// Czech mode lasts one stroke: [3][2][3] gives ť once, then plain t.
		type("404 303 323 323");
		assertEquals("ťt", text());
	}

	@Test
	public void czechCaseFollowsTheModeFunctionCameFrom() {
		start(InputType.TYPE_CLASS_TEXT);
		// From shift, a Czech capital; from Czech, [1][0][1] gives a Czech capital.
		type("404 101 404 303 202 404 303 404 101 322");
		assertEquals("ÁŠ", text());
	}

	@Test
	public void functionModeEditsText() {
		startText("", 0);
		type("202 404 311 404 121 212 404 212 202 404 323");
		assertEquals("a!\to\n", text());
		edit.setText("foo bar\nbaz");
		edit.setSelection(7);
		// With the cursor at 7, just after bar, [4][2][4] removes bar and leaves foo, the space
		// and the newline.
		type("404 424");
		assertEquals("foo \nbaz", text());
		edit.setSelection(0);
		// From 0, the two strokes together remove foo and its space, stopping at the newline.
		type("404 232 404 242");
		assertEquals("\nbaz", text());
	}

	@Test
	public void cursorMovesByWordLineAndText() {
		startText("foo bar\nbaz qux", 0);
		// In "foo bar\nbaz qux" from 0: word right to 4, line end 7, text end 15, word left to 12
		// (qux), line start 8, text start 0.
		int[] expected = { 4, 7, 15, 12, 8, 0 };
		String[] strokes = { "131", "141", "343", "313", "414", "434" };
		for (int i = 0; i < strokes.length; i++) {
			// Each move is its own function stroke, entered again by [4][0][4].
			type("404 " + strokes[i]);
			assertEquals(strokes[i], expected[i], edit.getSelectionStart());
		}
	}

	@Test
	public void cursorAndDeleteScansStopAtEdges() {
		startText("ab\ncd", 2);
		// At a newline: no word right, no line end, nothing deleted to the line end.
		type("404 131 404 141 404 242");
		assertEquals(2, edit.getSelectionStart());
		edit.setSelection(3);
		type("404 414");
		assertEquals(3, edit.getSelectionStart());
		edit.setSelection(0);
		type("404 424 404 313 404 404 202");
		assertEquals(0, edit.getSelectionStart());
		edit.setSelection(5);
		// Right at the end, and paste with an empty clipboard.
		type("303 311");
		assertEquals(5, edit.getSelectionStart());
		assertEquals("ab\ncd", text());
	}

	@Test
	public void cursorModeMovesAndPastes() {
		startText("ab\ncd", 4);
		// [4][0][4] twice enters cursor mode; [1][0][1] then moves from 4, between c and d, up a
		// line to the same column, 1.
		type("404 404 101");
		assertEquals(1, edit.getSelectionStart());
		type("404 202");
		assertEquals(3, edit.getSelectionStart());
		type("303");
		assertEquals(4, edit.getSelectionStart());
		((ClipboardManager) ime.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("", "xy"));
		// Paste inserts xy at 4 and leaves the cursor after it, at 6.
		type("311");
		assertEquals("ab\ncxyd", text());
		assertEquals(6, edit.getSelectionStart());
	}

	@Test
	public void cursorModeStaysUntilTheSecondKeyIsReleasedFirst() {
		startText("", 0);
		// Tab and left keep cursor mode; [1][2][2] leaves it, so [2][0][2] types a.
		type("404 404 121 202 122 202");
		assertEquals("a\t", text());
	}

	@Test
	public void keyReleasedWhereverTheFingerLifts() {
		start(InputType.TYPE_CLASS_TEXT);
		// Pressed on 2, lifted on 3, lifted off the keys, and cancelled: each stroke is [2][0][2].
		touch(MotionEvent.ACTION_DOWN, 0, 0, keyX('2'));
		touch(MotionEvent.ACTION_UP, 0, 0, keyX('3'));
		touch(MotionEvent.ACTION_DOWN, 0, 0, keyX('2'));
		touch(MotionEvent.ACTION_UP, 0, 0, keyX('5'));
		touch(MotionEvent.ACTION_DOWN, 0, 0, keyX('2'));
		touch(MotionEvent.ACTION_CANCEL, 0, 0, keyX('2'));
		type("233");
		// The three dropped-in strokes give aaa, then [2][3][3] gives f.
		assertEquals("aaaf", text());
	}

	@Test
	public void threeKeysDropStrokeLocksAndMode() {
		start(InputType.TYPE_CLASS_TEXT);
		type("404 101 101 404");
		// Shift is locked and function mode begun when three fingers press; afterwards [2][0][2]
		// gives a plain a.
		float x1 = keyX('1'), x2 = keyX('2'), x3 = keyX('3');
		touch(MotionEvent.ACTION_DOWN, 0, 0, x1);
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, x1, x2);
		touch(MotionEvent.ACTION_POINTER_DOWN, 2, 0, x1, x2, x3);
		touch(MotionEvent.ACTION_POINTER_UP, 2, 0, x1, x2, x3);
		touch(MotionEvent.ACTION_POINTER_UP, 1, 0, x1, x2);
		touch(MotionEvent.ACTION_UP, 0, 0, x1);
		type("202");
		assertEquals("a", text());
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp")
	public void wideScreenGetsPhysicalStaggeredKeysRightAligned() {
		start(InputType.TYPE_CLASS_TEXT);
		// 800 px at 160 ppi: four 124 px keys ending 50 px before the right edge, a 3.75 inch
		// display giving 60 px of stagger; key 1 starts at 60, key 3 highest at 3.
		assertEquals(184, view.getHeight());
		assertEquals(new Rect(254, 3, 750, 184), view.mKeybRegion.getBounds());
		assertFalse(view.mKeybRegion.contains(255, 59));
		assertTrue(view.mKeybRegion.contains(255, 60));
		// Going by these x positions, 254 and 751 fall outside any key (0), 255 and 378 are key 1,
		// 379 is key 2 and 750 is key 4.
		int[] xs = { 254, 255, 378, 379, 750, 751 };
		int[] keys = { 0, 1, 1, 2, 4, 0 };
		for (int i = 0; i < xs.length; i++)
			assertEquals("x " + xs[i], keys[i], view.getBtn(xs[i], 0));
		type("244");
		assertEquals("g", text());
	}

	@Test
	public void textCommitsAndEnterPassesToTheEditor() {
		start(InputType.TYPE_CLASS_TEXT);
		// Each call commits its string at the cursor, so h then i append in order.
		ime.onText("h");
		ime.onText("i");
		assertEquals("hi", text());
		// Enter returns false, so the event is left for the editor to handle.
		assertFalse(ime.onKeyDown(KeyEvent.KEYCODE_ENTER,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
	}
}
