/*
 * Turns button presses and releases into characters and editing commands sent to a KeyboardView
 * listener. btnDown and btnUp together build one stroke. The first button down adds key*100 to
 * state, a second adds key*10, and the first one lifted adds its own number, so the last three
 * digits name the stroke and the higher digits hold the current mode. btnUp then looks the sum up
 * in one table, emits the result through sendKey, sets state to the offset for the next stroke and
 * asks the listener to redraw with CC_REDRAW. The listener must be set before any button event, or
 * the onKey calls throw NullPointerException.
 */
package com.tellario.android.kee4a;

import android.inputmethodservice.KeyboardView;

/**
 * Modes by offset: 0 lowercase, 1000 capitals, 2000 digits and symbols, 4000 and 5000 lower and
 * upper accented letters, 10000 a function layer, 20000 a cursor layer. Only the cursor layer and
 * the two locks carry over to later strokes; every other mode lasts one stroke.
 */
public class Kee4Engine {

	/**
	 * Code passed to onKey to ask the listener to repaint, both after each decoded stroke and
	 * after an aborted one.
	 */
	public final static int CC_REDRAW = -1;

	/**
	 * Editing commands handed to onKey by sendKey; they are negative so they never clash with
	 * character codes, which are zero or above.
	 */
	public final static int CC_WORDLEFT = -10;
	public final static int CC_WORDRIGHT = -11;
	public final static int CC_EOL = -12;
	public final static int CC_HOME = -13;
	public final static int CC_FORWDEL = -14;
	public final static int CC_BACKSPACE = -15;
	public final static int CC_DELEOL = -16;
	public final static int CC_BACKSPWRD = -17;
	public final static int CC_EOF = -18;
	public final static int CC_BOF = -19;
	public final static int CC_CURSUP = -20;
	public final static int CC_CURSLEFT = -21;
	public final static int CC_CURSRIGHT = -22;
	public final static int CC_CURSDOWN = -23;
	public final static int CC_COPY = -24;
	public final static int CC_PASTE = -25;

	public int mMode = 0;

	/**
	 * Buttons pressed in the current stroke in order; 0 means none yet, so button numbers must be
	 * nonzero.
	 */
	private int key1 = 0;
	private int key2 = 0;

	/**
	 * Running stroke code: mode offset plus key1*100 plus key2*10 plus the released key. Between
	 * strokes it holds only the offset the next stroke starts from, which getState exposes.
	 */
	private int state = 0;
	/**
	 * Offset that was active when [4][0][4] opened the function layer; 10101 and 10303 read it to
	 * choose plain or accented letters. E.g. 4404 stores 4000, so a following 10101 goes to 5000
	 * rather than 1000.
	 */
	private int lastState = 0;

	/**
	 * bStrokeDone is true once the stroke's last button is up, so the next btnDown starts afresh;
	 * bHalfDone marks a two-button stroke that already emitted on the first release and waits for
	 * the second; bComp marks that a second button joined.
	 */
	private boolean bStrokeDone = true;
	private boolean bHalfDone = false;
	private boolean bComp = false;
	/**
	 * Locks that send each stroke back to 1000 or 2000 instead of 0; each place that sets one
	 * clears the other, so at most one is on.
	 */
	private boolean bSftLock = false;
	private boolean bNumLock = false;

	public int getState() {
		return state;
	}

	public boolean isSftLock() {
		return bSftLock;
	}

	public boolean isNumLock() {
		return bNumLock;
	}

	private KeyboardView.OnKeyboardActionListener mKeyListener;

	/**
	 * Receives every character, CC_ code and redraw request from this engine.
	 */
	public void setOnKeyboardActionListener(KeyboardView.OnKeyboardActionListener listener) {
		mKeyListener = listener;
	}

	// [1][2][3]のいずれかをタッチした時
	public void btnDown(int key) {
		// A finished stroke leaves key1, key2 and the flags stale, so they are cleared here, while
		// state keeps the mode offset that the presses below add to.
		if (bStrokeDone) {
			key1 = 0;
			key2 = 0;
			bStrokeDone = false;
			bHalfDone = false;
			bComp = false;
		}
		// A button already held in this stroke is ignored, so a repeated down event for it leaves
		// the code unchanged.
		if (key != key1 && key != key2) {
			if (key1 == 0) {
				key1 = key;
				// E.g. in mode 0, pressing 3 gives state 300, and pressing 4 next gives 340.
				state += key * 100;
			} else if (key2 == 0) {
				key2 = key;
				state += key * 10;
				bComp = true;
			} else {
				// エラーは再入力を促す
				reset();
				// A third distinct button cannot be encoded, so the stroke is dropped. This also
				// happens when a new button goes down while a chord waits for its last release.
				// reset also clears the locks and mode. Buttons still held are then ignored on
				// release, because bStrokeDone is true.
				mKeyListener.onKey(CC_REDRAW, null);
			}
		}
	}

	// [1][2][3]のいずれかから指を離した時
	public void btnUp(int key) {
		// Release of the remaining button of a chord only closes the stroke; its character was
		// sent on the first release.
		if (bHalfDone) {
			// 残り1本リリース時
			bHalfDone = false;
			bStrokeDone = true;
		} else {
			// 第1[2]指リリース時
			if (!bStrokeDone && state != 0) {
				// ストローク中
				if (bComp) {
					// With two buttons down, the first release decides the output, and the stroke
					// stays open until the other button is lifted.
					bHalfDone = true;
				} else {
					bStrokeDone = true;
				}

				if (state == 0) return;

				// The released button is the last digit: press 2, then 3, release 2 gives 232
				// ('h'), release 3 first gives 233 ('f').
				state += key;

				int nextState = 0;

				// The cursor layer stays on while the released button is not the second one
				// pressed; single-button strokes have key2 = 0, so they always stay. E.g.
				// 20000+200+2 = 20202 moves left and keeps 20000, while 20133, released on key2 3,
				// falls back to the lock offset or 0. The cases below may still override
				// nextState.
				if (state >= 20000 && key != key2) {
					nextState = 20000;
				} else if (bSftLock) nextState = 1000;
				else if (bNumLock) nextState = 2000;

				// ストロークの状態の判定
				switch (state) {
				// 小文字
				case 101: // [1][0][1]
					// Each case is mode offset plus the three digits. A code not listed falls to
					// default: nothing is sent, but state still becomes nextState and a redraw is
					// requested.
					sendKey((int) ' ');
					break;
				case 121: // [1][2][1]
					sendKey((int) 'l');
					break;
				case 122: // [1][2][2]
					sendKey((int) 'n');
					break;
				case 131: // [1][3][1]
					sendKey((int) 'i');
					break;
				case 133: // [1][3][3]
					sendKey((int) 'p');
					break;
				case 141: // [1][4][1]
					sendKey((int) 'w');
					break;
				case 144: // [1][4][4]
					sendKey((int) 'j');
					break;
				case 202: // [2][0][2]
					sendKey((int) 'a');
					break;
				case 211: // [2][1][1]
					sendKey((int) 'm');
					break;
				case 212: // [2][1][2]
					sendKey((int) 'o');
					break;
				case 232: // [2][3][2]
					sendKey((int) 'h');
					break;
				case 233: // [2][3][3]
					sendKey((int) 'f');
					break;
				case 242: // [2][4][2]
					sendKey((int) 'c');
					break;
				case 244: // [2][4][4]
					sendKey((int) 'g');
					break;
				case 303: // [3][0][3]
					sendKey((int) 'e');
					break;
				case 311: // [3][1][1]
					sendKey((int) 'r');
					break;
				case 313: // [3][1][3]
					sendKey((int) 'y');
					break;
				case 322: // [3][2][2]
					sendKey((int) 's');
					break;
				case 323: // [3][2][3]
					sendKey((int) 't');
					break;
				case 343: // [3][4][3]
					sendKey((int) 'v');
					break;
				case 344: // [3][4][4]
					sendKey((int) 'x');
					break;
				case 404: // [4][0][4]
					// [4][0][4] opens the function layer for one stroke and records in lastState
					// the mode it came from.
					lastState = 0;
					nextState = 10000;
					break;
				case 411: // [4][1][1]
					sendKey((int) 'b');
					break;
				case 414: // [4][1][4]
					sendKey((int) 'u');
					break;
				case 422: // [4][2][2]
					sendKey((int) 'k');
					break;
				case 424: // [4][2][4]
					sendKey((int) 'd');
					break;
				case 433: // [4][3][3]
					sendKey((int) 'z');
					break;
				case 434: // [4][3][4]
					sendKey((int) 'q');
					break;

				// 大文字
				case 1101: // [1][0][1]
					// シフトロックでなければシフトロックに切り替え
					if (!bSftLock) {
						// Capitals reached from 10101 last one stroke; [1][0][1] typed in capitals
						// turns them into a lock and cancels number lock. Once locked, the same
						// stroke types a space.
						bSftLock = true;
						bNumLock = false;
						nextState = 1000;
					} else sendKey((int) ' ');
					break;
				case 1121: // [1][2][1]
					sendKey((int) 'L');
					break;
				case 1122: // [1][2][2]
					sendKey((int) 'N');
					break;
				case 1131: // [1][3][1]
					sendKey((int) 'I');
					break;
				case 1133: // [1][3][3]
					sendKey((int) 'P');
					break;
				case 1141: // [1][4][1]
					sendKey((int) 'W');
					break;
				case 1144: // [1][4][4]
					sendKey((int) 'J');
					break;
				case 1202: // [2][0][2]
					sendKey((int) 'A');
					break;
				case 1211: // [2][1][1]
					sendKey((int) 'M');
					break;
				case 1212: // [2][1][2]
					sendKey((int) 'O');
					break;
				case 1232: // [2][3][2]
					sendKey((int) 'H');
					break;
				case 1233: // [2][3][3]
					sendKey((int) 'F');
					break;
				case 1242: // [2][4][2]
					sendKey((int) 'C');
					break;
				case 1244: // [2][4][4]
					sendKey((int) 'G');
					break;
				case 1303: // [3][0][3]
					sendKey((int) 'E');
					break;
				case 1311: // [3][1][1]
					sendKey((int) 'R');
					break;
				case 1313: // [3][1][3]
					sendKey((int) 'Y');
					break;
				case 1322: // [3][2][2]
					sendKey((int) 'S');
					break;
				case 1323: // [3][2][3]
					sendKey((int) 'T');
					break;
				case 1343: // [3][4][3]
					sendKey((int) 'V');
					break;
				case 1344: // [3][4][4]
					sendKey((int) 'X');
					break;
				case 1404: // [4][0][4]
					lastState = 1000;
					nextState = 10000;
					break;
				case 1411: // [4][1][1]
					sendKey((int) 'B');
					break;
				case 1414: // [4][1][4]
					sendKey((int) 'U');
					break;
				case 1422: // [4][2][2]
					sendKey((int) 'K');
					break;
				case 1424: // [4][2][4]
					sendKey((int) 'D');
					break;
				case 1433: // [4][3][3]
					sendKey((int) 'Z');
					break;
				case 1434: // [4][3][4]
					sendKey((int) 'Q');
					break;

				// 数字・記号
				case 2101: // [1][0][1]
					sendKey((int) ' ');
					break;
				case 2121: // [1][2][1]
					sendKey((int) '1');
					break;
				case 2122: // [1][2][2]
					sendKey((int) '*');
					break;
				case 2131: // [1][3][1]
					sendKey((int) '3');
					break;
				case 2133: // [1][3][3]
					sendKey((int) '\\');
					break;
				case 2141: // [1][4][1]
					sendKey((int) '9');
					break;
				case 2144: // [1][4][4]
					sendKey((int) '-');
					break;
				case 2202: // [2][0][2]
					// [2][0][2] in the digit mode locks it and cancels shift lock, so later
					// strokes come back to 2000.
					nextState = 2000;

					bNumLock = true;
					bSftLock = false;

					break;
				case 2211: // [2][1][1]
					sendKey((int) '+');
					break;
				case 2212: // [2][1][2]
					sendKey((int) '2');
					break;
				case 2232: // [2][3][2]
					sendKey((int) '5');
					break;
				case 2233: // [2][3][3]
					sendKey((int) ',');
					break;
				case 2242: // [2][4][2]
					sendKey((int) '7');
					break;
				case 2244: // [2][4][4]
					sendKey((int) '&');
					break;
				case 2303: // [3][0][3]
					sendKey((int) '=');
					break;
				case 2311: // [3][1][1]
					sendKey((int) '/');
					break;
				case 2313: // [3][1][3]
					sendKey((int) '4');
					break;
				case 2322: // [3][2][2]
					sendKey((int) '.');
					break;
				case 2323: // [3][2][3]
					sendKey((int) '6');
					break;
				case 2343: // [3][4][3]
					sendKey((int) '^');
					break;
				case 2344: // [3][4][4]
					sendKey((int) '#');
					break;
				case 2404: // [4][0][4]
					lastState = 2000;
					nextState = 10000;
					break;
				case 2411: // [4][1][1]
					sendKey((int) '%');
					break;
				case 2414: // [4][1][4]
					sendKey((int) '0');
					break;
				case 2422: // [4][2][2]
					sendKey((int) '|');
					break;
				case 2424: // [4][2][4]
					sendKey((int) '8');
					break;
				case 2433: // [4][3][3]
					sendKey((int) '$');
					break;
				case 2434: // [4][3][4]
					sendKey((int) '@');
					break;

				// チェコ語 小文字
				case 4101: // [1][0][1]
					sendKey((int) 'ě');
					break;
				case 4121: // [1][2][1]
					sendKey((int) 'l');
					break;
				case 4122: // [1][2][2]
					sendKey((int) 'ň');
					break;
				case 4131: // [1][3][1]
					sendKey((int) 'í');
					break;
				case 4133: // [1][3][3]
					sendKey((int) 'p');
					break;
				case 4141: // [1][4][1]
					sendKey((int) 'w');
					break;
				case 4144: // [1][4][4]
					sendKey((int) 'ě');
					break;
				case 4202: // [2][0][2]
					sendKey((int) 'á');
					break;
				case 4211: // [2][1][1]
					sendKey((int) 'm');
					break;
				case 4212: // [2][1][2]
					sendKey((int) 'ó');
					break;
				case 4232: // [2][3][2]
					sendKey((int) 'h');
					break;
				case 4233: // [2][3][3]
					sendKey((int) 'f');
					break;
				case 4242: // [2][4][2]
					sendKey((int) 'č');
					break;
				case 4244: // [2][4][4]
					sendKey((int) 'g');
					break;
				case 4303: // [3][0][3]
					sendKey((int) 'é');
					break;
				case 4311: // [3][1][1]
					sendKey((int) 'ř');
					break;
				case 4313: // [3][1][3]
					sendKey((int) 'ý');
					break;
				case 4322: // [3][2][2]
					sendKey((int) 'š');
					break;
				case 4323: // [3][2][3]
					sendKey((int) 'ť');
					break;
				case 4343: // [3][4][3]
					sendKey((int) 'v');
					break;
				case 4344: // [3][4][4]
					sendKey((int) 'x');
					break;
				case 4404: // [4][0][4]
					lastState = 4000;
					nextState = 10000;
					break;
				case 4411: // [4][1][1]
					sendKey((int) 'ů');
					break;
				case 4414: // [4][1][4]
					sendKey((int) 'ú');
					break;
				case 4422: // [4][2][2]
					sendKey((int) 'k');
					break;
				case 4424: // [4][2][4]
					sendKey((int) 'ď');
					break;
				case 4433: // [4][3][3]
					sendKey((int) 'ž');
					break;
				case 4434: // [4][3][4]
					sendKey((int) 'q');
					break;

				// チェコ語 大文字
				case 5101: // [1][0][1]
					sendKey((int) 'Ě');
					break;
				case 5121: // [1][2][1]
					sendKey((int) 'L');
					break;
				case 5122: // [1][2][2]
					sendKey((int) 'Ň');
					break;
				case 5131: // [1][3][1]
					sendKey((int) 'Í');
					break;
				case 5133: // [1][3][3]
					sendKey((int) 'P');
					break;
				case 5141: // [1][4][1]
					sendKey((int) 'W');
					break;
				case 5144: // [1][4][4]
					sendKey((int) 'Ě');
					break;
				case 5202: // [2][0][2]
					sendKey((int) 'Á');
					break;
				case 5211: // [2][1][1]
					sendKey((int) 'M');
					break;
				case 5212: // [2][1][2]
					sendKey((int) 'Ó');
					break;
				case 5232: // [2][3][2]
					sendKey((int) 'H');
					break;
				case 5233: // [2][3][3]
					sendKey((int) 'F');
					break;
				case 5242: // [2][4][2]
					sendKey((int) 'Č');
					break;
				case 5244: // [2][4][4]
					sendKey((int) 'G');
					break;
				case 5303: // [3][0][3]
					sendKey((int) 'É');
					break;
				case 5311: // [3][1][1]
					sendKey((int) 'Ř');
					break;
				case 5313: // [3][1][3]
					sendKey((int) 'Ý');
					break;
				case 5322: // [3][2][2]
					sendKey((int) 'Š');
					break;
				case 5323: // [3][2][3]
					sendKey((int) 'Ť');
					break;
				case 5343: // [3][4][3]
					sendKey((int) 'V');
					break;
				case 5344: // [3][4][4]
					sendKey((int) 'X');
					break;
				case 5404: // [4][0][4]
					// The upper accented mode also records 4000, so the function layer treats both
					// accented modes alike.
					lastState = 4000;
					nextState = 10000;
					break;
				case 5411: // [4][1][1]
					sendKey((int) 'Ů');
					break;
				case 5414: // [4][1][4]
					sendKey((int) 'Ú');
					break;
				case 5422: // [4][2][2]
					sendKey((int) 'K');
					break;
				case 5424: // [4][2][4]
					sendKey((int) 'Ď');
					break;
				case 5433: // [4][3][3]
					sendKey((int) 'Ž');
					break;
				case 5434: // [4][3][4]
					sendKey((int) 'Q');
					break;

				// 機能キー・モード切替
				case 10101: // [1][0][1]
					// [1][0][1] in the function layer picks capitals, or accented capitals when
					// the layer was opened from an accented mode.
					if (lastState == 4000) {
						nextState = 5000;
					} else {
						nextState = 1000;
					}
					break;
				case 10121: // [1][2][1]
				// Paired cases share one action in both the function and cursor layers.
				case 20121:
					sendKey((int) '\t');
					break;
				case 10122: // [1][2][2]
					sendKey((int) ':');
					break;
				case 10131: // [1][3][1]
				case 20131:
					sendKey(CC_WORDRIGHT);
					break;
				case 10133: // [1][3][3]
					sendKey((int) '?');
					break;
				case 10141: // [1][4][1]
				case 20141:
					sendKey(CC_EOL);
					break;
				case 10144: // [1][4][4]
					sendKey((int) '©');
					break;
				case 10202: // [2][0][2]
					// Digits for one stroke only; 2202 from there makes them stick.
					nextState = 2000;
					break;
				case 10211: // [2][1][1]
					sendKey((int) ';');
					break;
				case 10212: // [2][1][2]
				case 20212:
					sendKey((int) '\n');
					break;
				case 10232: // [2][3][2]
				case 20232:
					sendKey(CC_FORWDEL);
					break;
				case 10233: // [2][3][3]
					sendKey((int) ',');
					break;
				case 10242: // [2][4][2]
				case 20242:
					sendKey(CC_DELEOL);
					break;
				case 10244: // [2][4][4]
					sendKey((int) '©');
					break;
				case 10303: // [3][0][3]
					// [3][0][3] picks accented lowercase, or accented capitals when the layer was
					// opened from capitals.
					if (lastState == 1000) {
						nextState = 5000;
					} else {
						nextState = 4000;
					}
					break;
				case 10311: // [3][1][1]
					sendKey((int) '!');
					break;
				case 10313: // [3][1][3]
				case 20313:
					sendKey(CC_WORDLEFT);
					break;
				case 10322: // [3][2][2]
					sendKey((int) '.');
					break;
				case 10323: // [3][2][3]
				case 20323:
					sendKey(CC_BACKSPACE);
					break;
				case 10343: // [3][4][3]
				case 20343:
					sendKey(CC_EOF);
					break;
				case 10344: // [3][4][4]
					sendKey((int) '(');
					break;
				case 10404: // [4][0][4]
					// Enters the cursor layer, which the released-button check above then keeps
					// active stroke after stroke.
					nextState = 20000;
					break;
				case 10411: // [4][1][1]
					sendKey((int) '\'');
					break;
				case 10414: // [4][1][4]
				case 20414:
					sendKey(CC_HOME);
					break;
				case 10422: // [4][2][2]
					sendKey((int) '"');
					break;
				case 10424: // [4][2][4]
				case 20424:
					sendKey(CC_BACKSPWRD);
					break;
				case 10433: // [4][3][3]
					sendKey((int) ')');
					break;
				case 10434: // [4][3][4]
				case 20434:
					sendKey(CC_BOF);
					break;

				case 20101: // [1][0][1]
					sendKey(CC_CURSUP);
					break;
				case 20133: // [1][3][3]
					sendKey((int) '©');
					break;
				case 20144: // [1][4][4]
					sendKey((int) '<');
					break;
				case 20202: // [2][0][2]
					sendKey(CC_CURSLEFT);
					break;
				case 20211: // [2][1][1]
					sendKey((int) '©');
					break;
				case 20233: // [2][3][3]
					sendKey((int) '_');
					break;
				case 20244: // [2][4][4]
					sendKey((int) '[');
					break;
				case 20303: // [3][0][3]
					sendKey(CC_CURSRIGHT);
					break;
				case 20311: // [3][1][1]
					sendKey(CC_PASTE);
					break;
				case 20322: // [3][2][2]
					sendKey((int) '~');
					break;
				case 20344: // [3][4][4]
					sendKey((int) '{');
					break;
				case 20404: // [4][0][4]
					sendKey(CC_CURSDOWN);
					break;
				case 20411: // [4][1][1]
					sendKey((int) '>');
					break;
				case 20422: // [4][2][2]
					sendKey((int) ']');
					break;
				case 20433: // [4][3][3]
					sendKey((int) '}');
					break;
				default:
					break;
				}

				// The offset chosen above is what the next btnDown adds to.
				state = nextState;

				mKeyListener.onKey(CC_REDRAW, null);

			}

		}
	}

	// キー入力を１文字ずつ送信
	public void sendKey(int code) {
		// Characters go out as their code values and commands as negative CC_ codes; what each one
		// does is up to the listener.
		mKeyListener.onKey(code, null);
	}

	/**
	 * Returns to lowercase with no locks and no stroke in progress, discarding any partly entered
	 * code.
	 */
	public void reset() {
		key1 = 0;
		key2 = 0;
		bStrokeDone = true;
		bHalfDone = false;
		bComp = false;
		bSftLock = false;
		bNumLock = false;

		state = 0;
		lastState = 0;
	}

	/**
	 * Clears any stroke in progress as reset does, then sets number lock and starts the next
	 * stroke at offset 2000.
	 */
	public void setModeNum() {
		key1 = 0;
		key2 = 0;
		bStrokeDone = true;
		bHalfDone = false;
		bComp = false;
		bSftLock = false;
		bNumLock = true;
		// Unlike reset, state keeps 2000, so the next stroke's digits add onto the digit offset.
		state = 2000;
		lastState = 0;
	}
}
