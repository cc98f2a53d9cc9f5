/*
 * An input method service that hosts a Kee4View keyboard and turns the codes a Kee4Engine reports
 * through onKey into edits on the focused editor. onCreate builds the engine once, and
 * onCreateInputView inflates the view, links it to that engine and registers this service as the
 * engine's listener. The cursor position is cached in mSelStart and mSelEnd by onStartInput and
 * onUpdateSelection. The cursor and deletion helpers compute target offsets from that cache plus
 * text read around the cursor through the InputConnection. onComputeInsets restricts touches to
 * the keyboard region the view reports, so the app stays usable around it.
 */
package com.tellario.android.kee4a;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class Kee4keyboard extends InputMethodService implements
		KeyboardView.OnKeyboardActionListener {

	// Function codes delivered by the engine through onKey()
	private static final int FUNC_WORD_LEFT = -10;
	/**
	 * All function codes are negative so they cannot collide with character codes, which onKey's
	 * fallback commits as text by casting to char.
	 */
	private static final int FUNC_WORD_RIGHT = -11;
	private static final int FUNC_LINE_END = -12;
	private static final int FUNC_LINE_START = -13;
	private static final int FUNC_FORWARD_DEL = -14;
	private static final int FUNC_BACK = -15;
	private static final int FUNC_DEL_LINE_END = -16;
	private static final int FUNC_DEL_WORD = -17;
	private static final int FUNC_TEXT_END = -18;
	private static final int FUNC_TEXT_START = -19;
	private static final int FUNC_UP = -20;
	private static final int FUNC_LEFT = -21;
	private static final int FUNC_RIGHT = -22;
	private static final int FUNC_DOWN = -23;
	private static final int FUNC_PASTE = -25;

	private Kee4View mInputView;
	private Kee4Engine mEngine;
	/**
	 * Both values can be negative when the editor does not know its selection, and posCursor
	 * refuses to move in that case.
	 */
	private int mSelStart;
	private int mSelEnd;

	/**
	 * Creates the engine driving the keyboard.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		mEngine = new Kee4Engine();
	}

	/**
	 * Called by the framework when your view for creating input needs to be
	 * generated. This will be called the first time your input method is
	 * displayed, and every time it needs to be re-created such as due to a
	 * configuration change.
	 */
	@Override
	public View onCreateInputView() {
		// The cast requires the root of the input layout to be a Kee4View.
		mInputView = (Kee4View) getLayoutInflater().inflate(R.layout.input,
				null);
		mInputView.setKee4Engine(mEngine);
		mEngine.setOnKeyboardActionListener(this);

		
		  DisplayMetrics metrics = new DisplayMetrics();
		  WindowManager wm = (WindowManager)
		  getSystemService(Context.WINDOW_SERVICE);
		  // The horizontal pixel density and, below, the display height in pixels are handed to
		  // the view for its own layout.
		  wm.getDefaultDisplay().getMetrics(metrics); 
		  
		  mInputView.setPixelsPerInch(metrics.xdpi);
		 
		
		
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		mInputView.setDisplayHigh(size.y);
		
		return mInputView;
	}

	/**
	 * This is the main point where we do our initialization of the input method
	 * to begin operating on an application. At this point we have been bound to
	 * the client, and are now receiving all of the detailed information about
	 * the target of our edits.
	 */
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);

		// Remember where the selection is in the text.
		mSelStart = attribute.initialSelStart;
		mSelEnd = attribute.initialSelEnd;

		// Reset to a known state when a new input starts.
		if (!restarting) {
			// A restart of the same field skips this, so the engine keeps its current mode; a
			// fresh field resets it first.
			mEngine.reset();

			// Figure out the mode for our input type
			switch (attribute.inputType & EditorInfo.TYPE_MASK_CLASS) {
			// Number, date/time and phone fields switch the engine to numeric mode; every other
			// class keeps the mode reset left.
			case EditorInfo.TYPE_CLASS_NUMBER:
			case EditorInfo.TYPE_CLASS_DATETIME:
			case EditorInfo.TYPE_CLASS_PHONE:
				mEngine.setModeNum();
				break;
			}

		}
	}

	/**
	 * Called when the input view is being shown for a field.
	 */
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
	}

	/**
	 * Deal with the editor reporting movement of its cursor.
	 */
	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd, int candidatesStart,
			int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
				candidatesStart, candidatesEnd);
		// This also fires after moves made by posCursor and delText, so the next step always
		// starts from the editor's confirmed position.
		mSelStart = newSelStart;
		mSelEnd = newSelEnd;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			// Let the underlying text editor always handle these.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Simulates a full key press by sending a down event and then an up event with the same code.
	 */
	private void keyDownUp(int keyCode) {
		getCurrentInputConnection()
				.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		getCurrentInputConnection().sendKeyEvent(
				new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Override
	public void onComputeInsets(Insets outInsets) {
		super.onComputeInsets(outInsets);
		// Before the view exists, fixed fallback values are used; afterwards content and visible
		// insets both follow the view, and touches outside mKeybRegion pass through to the app.
		if (mInputView == null) {
			outInsets.contentTopInsets = 200;
			outInsets.visibleTopInsets = 200;
			outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
			outInsets.touchableRegion.set(780, 0, 1280, 200);
		} else {
			outInsets.contentTopInsets = mInputView.getTopInsets();
			outInsets.visibleTopInsets = mInputView.getTopInsets();
			outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
			outInsets.touchableRegion.set(mInputView.mKeybRegion);
		}
	}

	// Implementation of KeyboardViewListener

	// Get the key and send it to the client application.
	public void onKey(int primaryCode, int[] keyCodes) {
		// The engine's redraw request redraws the view and commits nothing.
		if (primaryCode == Kee4Engine.CC_REDRAW) {
			mInputView.invalidate();
		} else if (primaryCode == FUNC_WORD_LEFT) {
			posCursor(FUNC_WORD_LEFT);
		} else if (primaryCode == FUNC_WORD_RIGHT) {
			posCursor(FUNC_WORD_RIGHT);
		} else if (primaryCode == FUNC_LINE_END) {
			posCursor(FUNC_LINE_END);
		} else if (primaryCode == FUNC_LINE_START) {
			posCursor(FUNC_LINE_START);
		} else if (primaryCode == FUNC_FORWARD_DEL) {
			keyDownUp(KeyEvent.KEYCODE_FORWARD_DEL);
		} else if (primaryCode == FUNC_BACK) {
			// Forward delete, backspace, up and down go to the editor as key events, while left
			// and right are computed in posCursor.
			keyDownUp(KeyEvent.KEYCODE_DEL);
		} else if (primaryCode == FUNC_DEL_LINE_END) {
			delText(FUNC_DEL_LINE_END);
		} else if (primaryCode == FUNC_DEL_WORD) {
			delText(FUNC_DEL_WORD);
		} else if (primaryCode == FUNC_TEXT_END) {
			posCursor(FUNC_TEXT_END);
		} else if (primaryCode == FUNC_TEXT_START) {
			posCursor(FUNC_TEXT_START);
		} else if (primaryCode == FUNC_UP) {
			keyDownUp(KeyEvent.KEYCODE_DPAD_UP);
		} else if (primaryCode == FUNC_LEFT) {
			posCursor(FUNC_LEFT);
		} else if (primaryCode == FUNC_RIGHT) {
			posCursor(FUNC_RIGHT);
		} else if (primaryCode == FUNC_DOWN) {
			keyDownUp(KeyEvent.KEYCODE_DPAD_DOWN);
		} else if (primaryCode == FUNC_PASTE) {
			handlePaste();
		} else if (primaryCode == '\n') {
			// A newline is sent as an Enter key press instead of committed text, so the editor
			// treats it like a hardware Enter.
			keyDownUp(KeyEvent.KEYCODE_ENTER);
		} else
			getCurrentInputConnection().commitText(
					String.valueOf((char) primaryCode), 1);
	}

	/**
	 * Pastes only when the primary clip is plain text, takes its first item only, and commits it
	 * with the cursor placed after the inserted text.
	 */
	private void handlePaste() {
		ClipboardManager cmgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (!cmgr.hasPrimaryClip())
			return;

		if (!cmgr.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
			return;

		ClipData.Item item = cmgr.getPrimaryClip().getItemAt(0);
		if (item == null)
			return;

		CharSequence clipText = item.getText();
		if (clipText == null)
			return;

		String text = clipText.toString();
		if (text == null || text.length() == 0)
			return;

		getCurrentInputConnection().commitText(text, 1);
	}

	/**
	 * Moves only a collapsed cursor at a known position; each branch reads a bounded window of
	 * text, counts characters and sets the selection relative to the cached position.
	 */
	private void posCursor(int func) {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null)
			return;

		if (mSelStart < 0 || mSelEnd < 0)
			return;

		if (mSelStart != mSelEnd)
			return;

		if (func == FUNC_LEFT) {
			if (mSelStart > 0)
				ic.setSelection(mSelStart - 1, mSelStart - 1);

		} else if (func == FUNC_RIGHT) {
			// Right moves only when a character exists after the cursor, just as left moves only
			// when the cursor is past offset 0.
			CharSequence cs = ic.getTextAfterCursor(1, 0);
			if (cs != null && cs.length() > 0)
				ic.setSelection(mSelEnd + 1, mSelEnd + 1);

		} else if (func == FUNC_WORD_LEFT) {
			// Example: with "foo bar  " before a cursor at 9, the space loop counts 2 and the word
			// loop counts 3, so the cursor lands at 4, just after "foo ". Only 40 characters are
			// read, so a longer run stops at the window edge.
			CharSequence cs = ic.getTextBeforeCursor(40, 0);
			if (cs == null)
				return;

			int count = 0;
			int pos = cs.length() - 1;
			// skip the spaces before the cursor, then the word
			while (pos >= 0 && cs.charAt(pos) == ' ') {
				count++;
				pos--;
			}

			while (pos >= 0 && cs.charAt(pos) != ' ' && cs.charAt(pos) != '\n') {
				count++;
				pos--;
			}

			ic.setSelection(mSelStart - count, mSelStart - count);

		} else if (func == FUNC_WORD_RIGHT) {
			// Example: with "ab  cd" after the cursor, the word loop counts 2 and the space loop
			// 2, so the cursor lands before "cd".
			CharSequence cs = ic.getTextAfterCursor(80, 0);
			if (cs == null)
				return;

			int count = 0;
			int len = cs.length();
			int pos = 0;
			if (len <= 0)
				return;

			// A cursor directly before a newline stays put rather than crossing to the next line.
			if (cs.charAt(0) == '\n')
				return;

			// skip the word after the cursor, then the following spaces
			while (pos < len && cs.charAt(pos) != ' ' && cs.charAt(pos) != '\n') {
				count++;
				pos++;
			}

			while (pos < len && cs.charAt(pos) == ' ') {
				count++;
				pos++;
			}

			ic.setSelection(mSelEnd + count, mSelEnd + count);

		} else if (func == FUNC_LINE_END) {
			// Stops just before the next newline; if none appears within the 80 characters read,
			// the cursor moves by that window or to the end of the text.
			CharSequence cs = ic.getTextAfterCursor(80, 0);
			if (cs == null)
				return;

			int count = 0;
			int len = cs.length();
			int pos = 0;
			if (len <= 0)
				return;

			if (cs.charAt(0) == '\n')
				return;

			while (pos < len && cs.charAt(pos) != '\n') {
				count++;
				pos++;
			}
			ic.setSelection(mSelEnd + count, mSelEnd + count);

		} else if (func == FUNC_LINE_START) {
			// Mirrors the line-end case backwards: a cursor already at a line start does not move,
			// otherwise it moves back to just after the previous newline within 80 characters.
			CharSequence cs = ic.getTextBeforeCursor(80, 0);
			if (cs == null)
				return;

			int count = 0;
			int pos = cs.length() - 1;
			if (pos < 0)
				return;

			if (cs.charAt(pos) == '\n')
				return;

			while (pos >= 0 && cs.charAt(pos) != '\n') {
				count++;
				pos--;
			}
			ic.setSelection(mSelStart - count, mSelStart - count);

		} else if (func == FUNC_TEXT_END) {
			// At most 16000 characters are read, so on a longer tail the cursor stops short of the
			// true end.
			CharSequence cs = ic.getTextAfterCursor(16000, 0);
			if (cs == null)
				return;

			int len = cs.length();
			ic.setSelection(mSelEnd + len, mSelEnd + len);

		} else if (func == FUNC_TEXT_START) {
			ic.setSelection(0, 0);
		}
	}

	/**
	 * Line-end deletion removes characters after the cursor up to, but not including, the next
	 * newline within 80 characters. Word deletion removes the spaces and then the word before the
	 * cursor, scanning the same way as word-left.
	 */
	private void delText(int func) {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null)
			return;

		int countBefore = 0;
		int countAfter = 0;

		if (func == FUNC_DEL_LINE_END) {
			CharSequence cs = ic.getTextAfterCursor(80, 0);
			if (cs == null)
				return;

			int len = cs.length();
			int pos = 0;

			while (pos < len && cs.charAt(pos) != '\n') {
				countAfter++;
				pos++;
			}

		} else if (func == FUNC_DEL_WORD) {
			CharSequence cs = ic.getTextBeforeCursor(40, 0);
			if (cs == null)
				return;

			int pos = cs.length() - 1;
			while (pos >= 0 && cs.charAt(pos) == ' ') {
				countBefore++;
				pos--;
			}
			while (pos >= 0 && cs.charAt(pos) != ' ' && cs.charAt(pos) != '\n') {
				countBefore++;
				pos--;
			}
		}
		// At a line end or a text start both counts are 0, and no delete request is sent.
		if (countBefore + countAfter > 0)
			ic.deleteSurroundingText(countBefore, countAfter);
	}

	/**
	 * Commits the whole sequence in one call, leaving the cursor after it.
	 */
	public void onText(CharSequence text) {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null)
			return;
		ic.commitText(text, 1);
	}

	/**
	 * The swipe, press and release callbacks of the listener interface do nothing here.
	 */
	public void swipeRight() {
	}

	public void swipeLeft() {
	}

	public void swipeDown() {
	}

	public void swipeUp() {
	}

	public void onPress(int primaryCode) {
	}

	public void onRelease(int primaryCode) {
	}

	private void handleCopy() {

	}

	@Override
	public View onCreateCandidatesView() {
		// Returning null means no candidates strip is shown.
		return null;
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		// The keyboard is never shown in fullscreen mode, so the app's own editor stays visible
		// even in landscape.
		return false;
	}
}
