/*
 * Draws and drives a four-key on-screen keyboard whose keys stand at staggered heights, sized in
 * physical inches from a pixels-per-inch value. Host code supplies the display height and pixels
 * per inch, which onMeasure and onSizeChanged read to fix the view height, key width, key tops,
 * the right-hand margin and the positions of the logo and status icons. onTouchEvent maps each
 * pointer's x position to key 1 to 4 through getBtn and forwards presses and releases to the
 * attached Kee4Engine. onDraw reads that engine's state to colour the key rings and to choose
 * which status icons are lit. The engine must be attached before any touch arrives, because touch
 * handling calls it without checking for null.
 */
package com.tellario.android.kee4a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

public class Kee4View extends View {
	private Paint mPaint;

	/**
	 * View size in pixels as last passed to onSizeChanged; onDraw and the logo and status
	 * placement measure from these.
	 */
	private int mWide, mHigh;

	/**
	 * Keyboard width is trimmed to exactly four key widths; keyboard height runs from the view's
	 * top edge to the keys' common bottom edge.
	 */
	private int mKeybWide, mKeybHigh;

	/**
	 * Equal to mKeybHigh when the display is taller than MIN_WIN_HIGH_INCHES, otherwise 0; read by
	 * callers through getTopInsets.
	 */
	private int mTopInsets;

	/**
	 * Y coordinate of each key's top edge. All keys share the bottom edge mKeybHigh, so a smaller
	 * top value gives a taller key.
	 */
	private int mKey1top, mKey2top, mKey3top, mKey4top;

	/**
	 * mKeyW is one key's side in pixels; mKeybLeft is the x of the first key's left edge, with the
	 * keys running right from there.
	 */
	private int mKeyW, mKeybLeft;
	private int mLogoX, mLogoY;
	private int mStatX, mStatY;

	// Computed values based on pixels-per-inch of the hardware
	private float mPixelsPerInch = 150f;
	private final float REF_SCREEN_WIDE_INCHES = 8.5f; // 215.9mm
	private final float MAX_KEY_SIDE_INCHES = 0.78f; // 20mm
	private final float MAX_KEYB_WIDE_INCHES = 3.12f; // 4 * MAX_KEY_SIDE_INCHES
	private final float MAX_KEYB_HIGH_INCHES = 1.33f;
	/**
	 * Each key's extra height is its inch value multiplied by univDisplayHigh, a 0 to 1 factor, so
	 * keys stagger only on displays taller than MIN_WIN_HIGH_INCHES.
	 */
	private final float MAX_VERT_SHIFT_INCHES = 0.5f;
	private final float MAX_KEY1_VSHIFT_INCHES = 0f * MAX_VERT_SHIFT_INCHES;
	private final float MAX_KEY2_VSHIFT_INCHES = 0.33f;
	private final float MAX_KEY3_VSHIFT_INCHES = 0.48f;
	private final float MAX_KEY4_VSHIFT_INCHES = 0.8f * MAX_VERT_SHIFT_INCHES;
	private final float APP_BTN_WIDE_INCHES = 0.33f; // 8.4mm

	private final float MIN_WIN_HIGH_INCHES = 3.0f;
	private final float MAX_EXTRA_SPACE_FOR_VSCALC = 5.05f;

	/**
	 * Given in pixels, not inches; onSizeChanged divides it by mPixelsPerInch before comparing it
	 * with the inch constants.
	 */
	private final int APP_BTN_WIDE = 50;

	private Drawable mLogo, mStatShiftOff, mStatShiftOn, mStatSLockOff, mStatSLockOn, mStatNumOff, mStatNumOn, mStatNLockOff, mStatNLockOn, mStatLangOff, mStatLangOn, mStatLLockOff, mStatLLockOn, mStatCtrlOff, mStatCtrlOn, mStatCLockOff, mStatCLockOn;
	/**
	 * onSizeChanged resets these to the same pixel sizes, so changing them here alone has no
	 * lasting effect.
	 */
	private int mLogoW = 124, mLogoH = 40, mStatW = 240, mStatH = 17;

	/**
	 * Stays 0 until setDisplayHigh is called, and 0 yields univDisplayHigh 0, which means no
	 * staggering and no top insets.
	 */
	private int mDisplayHigh;

	private int mStFldW = 30;

	/**
	 * Union of the four key rectangles, giving the stepped outline of the keys; it is rebuilt on
	 * every onSizeChanged.
	 */
	public Region mKeybRegion = new Region();

	private Kee4Engine mEngine;

	// The key that each pointer pressed, by pointer id, so the same key is released.
	private final SparseIntArray mDownBtn = new SparseIntArray( );

	/**
	 * Only sets up the outline paint and loads drawables here; every size and position waits for
	 * onSizeChanged.
	 */
	public Kee4View(Context ctx, AttributeSet attrs, int defStyle) {
		super( ctx, attrs, defStyle );
		mPaint = new Paint();
		mPaint.setStyle( Paint.Style.STROKE );
		mPaint.setAntiAlias( true );

		// Load up drawable resources from Context
		mLogo = ctx.getResources( ).getDrawable( R.drawable.logo );
		mStatShiftOff = ctx.getResources( ).getDrawable(
				R.drawable.stat_shift_off );
		mStatShiftOn = ctx.getResources( ).getDrawable(
				R.drawable.stat_shift_on );
		mStatSLockOff = ctx.getResources( ).getDrawable(
				R.drawable.stat_lock_off );
		mStatSLockOn = ctx.getResources( ).getDrawable(
				R.drawable.stat_lock_on );
		mStatNumOff = ctx.getResources( ).getDrawable( R.drawable.stat_num_off );
		mStatNumOn = ctx.getResources( ).getDrawable( R.drawable.stat_num_on );
		// The four lock slots load the same resource into separate fields so that each slot's
		// drawable gets its own bounds.
		mStatNLockOff = ctx.getResources( ).getDrawable(
				R.drawable.stat_lock_off );
		mStatNLockOn = ctx.getResources( ).getDrawable( R.drawable.stat_lock_on );
		mStatLangOff = ctx.getResources( ).getDrawable(
				R.drawable.stat_lang_off );
		mStatLangOn = ctx.getResources( ).getDrawable( R.drawable.stat_lang_on );
		mStatLLockOff = ctx.getResources( ).getDrawable(
				R.drawable.stat_lock_off );
		mStatLLockOn = ctx.getResources( ).getDrawable( R.drawable.stat_lock_on );
		mStatCtrlOff = ctx.getResources( ).getDrawable(
				R.drawable.stat_ctrl_off );
		mStatCtrlOn = ctx.getResources( ).getDrawable( R.drawable.stat_ctrl_on );
		mStatCLockOff = ctx.getResources( ).getDrawable(
				R.drawable.stat_lock_off );
		mStatCLockOn = ctx.getResources( ).getDrawable( R.drawable.stat_lock_on );
	}

	public Kee4View(Context ctx, AttributeSet attrs) {
		this( ctx, attrs, 0 );
	}

	public Kee4View(Context ctx) {
		this( ctx, null );
	}

	public int getWinWide( ) {
		return mWide;
	}

	public int getWinHigh( ) {
		return mHigh;
	}

	public int getKeybWide( ) {
		return mKeybWide;
	}

	public int getKeybHigh( ) {
		return mKeybHigh;
	}

	public int getKeybMarg( ) {
		return mKeybMarg;
	}

	public int getTopInsets( ) {
		return mTopInsets;
	}

	/**
	 * Right-hand gap in pixels, set to APP_BTN_WIDE only when the keyboard plus that gap fits in
	 * the width; 0 otherwise.
	 */
	private int mKeybMarg;

	/**
	 * Call before the first layout, since onMeasure and onSizeChanged read this value.
	 */
	public void setDisplayHigh(int displayHighPx) {
		mDisplayHigh = displayHighPx;
	}

	/**
	 * Default is 150; set this before layout so that inch-based sizes match the hardware.
	 */
	public void setPixelsPerInch(float pixelsPerInch) {
		mPixelsPerInch = pixelsPerInch;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is taken as offered, ignoring the spec mode, and the height spec is ignored
		// entirely in favour of calcKeyboardHigh.
		setMeasuredDimension( MeasureSpec.getSize( widthMeasureSpec ),
				calcKeyboardHigh( MeasureSpec.getSize( widthMeasureSpec ) ) );
	}

	/**
	 * For example, at 160 ppi a 1080-pixel width is 6.75 inches, at least 3.12, so with a
	 * 1920-pixel display (12 inches, factor capped at 1) h = (int)124.8 + 80 = 204. A 400-pixel
	 * width is 2.5 inches, so h = 400 / 4 = 100, one square key.
	 */
	private int calcKeyboardHigh(int w) {
		int h = w / 4;
		if ( ( w / mPixelsPerInch ) >= MAX_KEYB_WIDE_INCHES ) {
			// Display inches above MIN_WIN_HIGH_INCHES, clamped to 0..1: 3.5 inches gives 0.5, and
			// any height of 4 inches or more gives 1.
			final float univDisplayHigh =
					Math.min( 1f, Math
							.max( 0f, mDisplayHigh / mPixelsPerInch -
							          MIN_WIN_HIGH_INCHES ) );
			h = (int) ( mPixelsPerInch * MAX_KEY_SIDE_INCHES ) +
					(int) ( mPixelsPerInch * univDisplayHigh * MAX_VERT_SHIFT_INCHES );
		}
		return h;

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWide = w;
		mHigh = h;

		final float bWInch = w / mPixelsPerInch;
		final float bHInch = mDisplayHigh / mPixelsPerInch;
		final float btnWInch = APP_BTN_WIDE / mPixelsPerInch;

		mKeybMarg = 0;

		if ( bWInch >= MAX_KEYB_WIDE_INCHES ) {

			// At 160 ppi the 50-pixel gap is 0.3125 inches, so a view wider than 3.4325 inches
			// (549 pixels) gets the margin.
			if ( bWInch > MAX_KEYB_WIDE_INCHES + btnWInch ) {
				mKeybMarg = APP_BTN_WIDE;
			}

			mKeybWide = (int) ( MAX_KEYB_WIDE_INCHES * mPixelsPerInch );

			// Floors the width to a whole number of keys: (int)(3.12 * 160) = 499 gives mKeyW 124
			// and mKeybWide 496.
			mKeyW = mKeybWide / 4;
			mKeybWide = mKeyW * 4;

			final float univDisplayHigh =
					Math.min(
							1f,
							Math
									.max(
											0f,
											( bHInch - MIN_WIN_HIGH_INCHES ) /
											1f ) );

			// Same clamp as calcKeyboardHigh; with factor 1 at 160 ppi, 124 + 80 = 204.
			mKeybHigh = mKeyW + (int) ( univDisplayHigh * mPixelsPerInch *
			                            MAX_VERT_SHIFT_INCHES );
			if ( bHInch > MIN_WIN_HIGH_INCHES ) {
				mTopInsets = mKeybHigh;
			} else {
				mTopInsets = 0;
			}

			// Key tops at 160 ppi with factor 1: key 1 is 204 - 124 - 0 = 80, key 2 is 80 - 52 =
			// 28, key 3 is 80 - 76 = 4, key 4 is 80 - 64 = 16, so key 3 is the tallest.
			mKey1top = mKeybHigh - mKeyW -
			           (int) ( MAX_KEY1_VSHIFT_INCHES * univDisplayHigh *
			                   mPixelsPerInch );
			mKey2top = mKeybHigh - mKeyW -
			           (int) ( MAX_KEY2_VSHIFT_INCHES * univDisplayHigh *
			                   mPixelsPerInch );
			mKey3top = mKeybHigh - mKeyW -
			           (int) ( MAX_KEY3_VSHIFT_INCHES * univDisplayHigh *
			                   mPixelsPerInch );
			mKey4top = mKeybHigh - mKeyW -
			           (int) ( univDisplayHigh * MAX_KEY4_VSHIFT_INCHES *
			                   mPixelsPerInch );
		} else {

			// Narrow view: the keys fill the width as four square keys on one line, with no margin
			// and no top insets.
			mKeybWide = w;
			mKeyW = mKeybWide / 4;
			mKeybWide = mKeyW * 4;

			mTopInsets = mKey1top = mKey2top = mKey3top = mKey4top = 0;

			mKeybHigh = mKeyW;
		}

		// Keys are right-aligned: 1080 - 496 - 50 = 534 in the example above.
		mKeybLeft = mWide - mKeybWide - mKeybMarg;

		mLogoW = 124;
		mLogoH = 40;

		mStatW = 240;
		mStatH = 17;

		mStFldW = 30;

		// Each rectangle spans one key column from its own top to the shared bottom, so the union
		// follows the staggered tops.
		mKeybRegion.set( mKeybLeft, mKey1top, mKeybLeft + mKeyW, mKeybHigh );
		mKeybRegion.op( mKeybLeft + mKeyW, mKey2top, mKeybLeft + mKeyW * 2,
				mKeybHigh, Region.Op.UNION );
		mKeybRegion.op( mKeybLeft + mKeyW * 2, mKey3top, mKeybLeft + mKeyW * 3,
				mKeybHigh, Region.Op.UNION );
		mKeybRegion.op( mKeybLeft + mKeyW * 3, mKey4top, mKeybLeft + mKeyW * 4,
				mKeybHigh, Region.Op.UNION );

		// Status bar is centred over the last three keys
		mStatX = mKeybLeft +
		         mKeybWide / 4 +
		         ( mKeybWide - mKeybWide / 4 - mStatW ) / 2;
		// Status strip sits against the bottom edge of the view.
		mStatY = mHigh - mStatH;

		// Logo is centred over the last three keys: 534 + 124 + 186 - 62 = 782 in the example,
		// with its top 80 pixels above the view's bottom.
		mLogoX = mKeybLeft + mKeybWide * 1 / 4 + mKeybWide * 3 / 8 -
		         ( mLogoW / 2 );
		mLogoY = mHigh - 80;

		if ( mLogo != null ) {
			mLogo.setBounds( mLogoX, mLogoY, mLogoX + mLogoW, mLogoY + mLogoH );
		}

		// Eight slots of mStFldW (8 × 30 = mStatW) in the order shift, shift lock, num, num lock,
		// lang, lang lock, ctrl, ctrl lock; each on and off pair shares a slot. onDraw uses the
		// same test, so it only draws icons that have bounds.
		if ( mStatX >= 0 ) {
			mStatShiftOff.setBounds( mStatX + mStFldW * 0, mStatY, mStatX +
			                                                       mStFldW *
			                                                       1,
					mStatY + mStatH );
			mStatShiftOn.setBounds( mStatX + mStFldW * 0, mStatY, mStatX +
			                                                      mStFldW *
			                                                      1,
					mStatY + mStatH );
			mStatSLockOff.setBounds( mStatX + mStFldW * 1, mStatY, mStatX +
			                                                       mStFldW *
			                                                       2,
					mStatY + mStatH );
			mStatSLockOn.setBounds( mStatX + mStFldW * 1, mStatY, mStatX +
			                                                      mStFldW *
			                                                      2,
					mStatY + mStatH );

			mStatNumOff.setBounds( mStatX + mStFldW * 2, mStatY, mStatX +
			                                                     mStFldW *
			                                                     3,
					mStatY + mStatH );
			mStatNumOn.setBounds( mStatX + mStFldW * 2, mStatY, mStatX +
			                                                    mStFldW * 3,
					mStatY + mStatH );
			mStatNLockOff.setBounds( mStatX + mStFldW * 3, mStatY, mStatX +
			                                                       mStFldW *
			                                                       4,
					mStatY + mStatH );
			mStatNLockOn.setBounds( mStatX + mStFldW * 3, mStatY, mStatX +
			                                                      mStFldW *
			                                                      4,
					mStatY + mStatH );

			mStatLangOff.setBounds( mStatX + mStFldW * 4, mStatY, mStatX +
			                                                      mStFldW *
			                                                      5,
					mStatY + mStatH );
			mStatLangOn.setBounds( mStatX + mStFldW * 4, mStatY, mStatX +
			                                                     mStFldW * 5,
					mStatY + mStatH );
			mStatLLockOff.setBounds( mStatX + mStFldW * 5, mStatY, mStatX +
			                                                       mStFldW *
			                                                       6,
					mStatY + mStatH );
			mStatLLockOn.setBounds( mStatX + mStFldW * 5, mStatY, mStatX +
			                                                      mStFldW *
			                                                      6,
					mStatY + mStatH );

			mStatCtrlOff.setBounds( mStatX + mStFldW * 6, mStatY, mStatX +
			                                                      mStFldW *
			                                                      7,
					mStatY + mStatH );
			mStatCtrlOn.setBounds( mStatX + mStFldW * 6, mStatY, mStatX +
			                                                     mStFldW * 7,
					mStatY + mStatH );
			mStatCLockOff.setBounds( mStatX + mStFldW * 7, mStatY, mStatX +
			                                                       mStFldW *
			                                                       8,
					mStatY + mStatH );
			mStatCLockOn.setBounds( mStatX + mStFldW * 7, mStatY, mStatX +
			                                                      mStFldW *
			                                                      8,
					mStatY + mStatH );
		}
	}

	public void setKee4Engine(Kee4Engine kee4Engine) {
		mEngine = kee4Engine;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int act = event.getAction( );

		switch ( act & MotionEvent.ACTION_MASK ) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// For secondary pointers the action word also carries the pointer index, which is
				// extracted so the right pointer's coordinates and id are used.
				act = ( event.getAction( ) & MotionEvent.ACTION_POINTER_INDEX_MASK ) >>
				      MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				{
					final int btn = getBtn( (int) event.getX( act ),
							(int) event.getY( act ) );
					// Stores the result even when it is 0 (no key) so the matching pointer-up
					// finds an entry and sends nothing.
					mDownBtn.put( event.getPointerId( act ), btn );
					if ( btn > 0 ) {
						mEngine.btnDown( btn );
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				act = ( event.getAction( ) & MotionEvent.ACTION_POINTER_INDEX_MASK ) >>
				      MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				{
					// Looks up the key stored at press time rather than the current position, so a
					// finger that slides off still releases the key it pressed.
					final int btn = mDownBtn.get( event.getPointerId( act ) );
					mDownBtn.delete( event.getPointerId( act ) );
					if ( btn > 0 ) {
						mEngine.btnUp( btn );
					}
				}
				break;

			case MotionEvent.ACTION_DOWN: {
				final int btn = getBtn( (int) event.getX( 0 ),
						(int) event.getY( 0 ) );
				mDownBtn.put( event.getPointerId( 0 ), btn );
				if ( btn > 0 ) {
					mEngine.btnDown( btn );
				}
			}
				break;

			case MotionEvent.ACTION_UP: {
				final int btn = mDownBtn.get( event.getPointerId( 0 ) );
				// ACTION_UP ends the gesture with its last pointer, so the whole map is cleared,
				// dropping any stray entries.
				mDownBtn.clear( );
				if ( btn > 0 ) {
					mEngine.btnUp( btn );
				}
			}
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture releases every key still held, so the engine is never left
				// with a key down.
				for ( int i = 0; i < mDownBtn.size( ); i++ ) {
					if ( mDownBtn.valueAt( i ) > 0 ) {
						mEngine.btnUp( mDownBtn.valueAt( i ) );
					}
				}
				mDownBtn.clear( );
				break;
		}
		return true; // we've responded to event
	}

	/**
	 * Only x is tested; each key owns the span (n-1)f < d ≤ nf from mKeybLeft. With left 534 and f
	 * 124, x = 600 gives d 66 and key 1, x = 800 gives d 266 and key 3, and x ≤ 534 or beyond 1030
	 * gives 0.
	 */
	public int getBtn(int x, int y) {
		final int f = mKeybWide / 4;
		final int d = x - mKeybLeft;
		if ( ( d > 0 ) && ( d <= f ) ) {
			return 1;
		} else if ( ( d > f ) && ( d <= 2 * f ) ) {
			return 2;
		} else if ( ( d > 2 * f ) && ( d <= 3 * f ) ) {
			return 3;
		} else if ( ( d > 3 * f ) && ( d <= 4 * f ) ) {
			return 4;
		}
		return 0;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw( canvas );

		int k1col;
		boolean slk = false;
		boolean nlk = false;
		int state = 0;

		// Without an engine the state stays 0, so the rings take the default colour and only the
		// off icons are drawn.
		if ( mEngine != null ) {
			state = mEngine.getState( );
			slk = mEngine.isSftLock( );
			nlk = mEngine.isNumLock( );
		}

		// Faint translucent square outline around each key, drawn before the rings.
		mPaint.setColor( 0x44CCCCCC );
		mPaint.setStrokeWidth( 3 );
		canvas.drawRect( mKeybLeft, mKey1top, mKeybLeft + mKeyW, mKeybHigh,
				mPaint );
		canvas.drawRect( mKeybLeft + mKeyW, mKey2top, mKeybLeft + mKeyW * 2,
				mKeybHigh, mPaint );
		canvas.drawRect( mKeybLeft + mKeyW * 2, mKey3top, mKeybLeft + mKeyW * 3,
				mKeybHigh, mPaint );
		canvas.drawRect( mKeybLeft + mKeyW * 3, mKey4top, mKeybLeft + mKeyW * 4,
				mKeybHigh, mPaint );

		// Ring colour depends on the engine state
		switch ( state ) {
			case 0:
				// FALL_THROUGH
			default:
				k1col = 0xFFFFF070;
				break;
			// For states 1000 and 2000 the ring colour also depends on the matching lock flag from
			// the engine.
			case 1000:
				k1col = slk
						? 0xFF128C12
						: 0xFF00CC00;
				break;
			case 2000:
				k1col = nlk
						? 0xFF0C0FA4
						: 0xFF0055CC;
				break;
			case 4000:
				k1col = 0xFFCC66FF;
				break;
			case 5000:
				k1col = 0xFF27FEEC;
				break;
			case 10000:
				k1col = 0xFFFF6600;
				break;
			case 20000:
				k1col = 0xFFCC0000;
				break;
		}

		final int cx1 = mKeybLeft + mKeyW / 2;
		final int cx2 = cx1 + mKeyW;
		final int cx3 = cx1 + mKeyW * 2;
		final int cx4 = cx1 + mKeyW * 3;

		final int cy1 = mKey1top + mKeyW / 2;
		final int cy2 = mKey2top + mKeyW / 2;
		final int cy3 = mKey3top + mKeyW / 2;
		final int cy4 = mKey4top + mKeyW / 2;

		// Ring radius leaves a tenth of a key as padding: keyW 124 gives 62 - 12 = 50.
		final int cr = mKeyW / 2 - mKeyW / 10;
		// Three strokes of decreasing width on the same circles build a dark halo under the final
		// ring, which is drawn last in the state colour.
		mPaint.setStrokeWidth( 12 );
		mPaint.setColor( 0x44000000 );
		canvas.drawCircle( cx1, cy1, cr, mPaint );
		canvas.drawCircle( cx2, cy2, cr, mPaint );
		canvas.drawCircle( cx3, cy3, cr, mPaint );
		canvas.drawCircle( cx4, cy4, cr, mPaint );

		mPaint.setStrokeWidth( 8 );
		mPaint.setColor( 0x88000000 );
		canvas.drawCircle( cx1, cy1, cr, mPaint );
		canvas.drawCircle( cx2, cy2, cr, mPaint );
		canvas.drawCircle( cx3, cy3, cr, mPaint );
		canvas.drawCircle( cx4, cy4, cr, mPaint );

		mPaint.setStrokeWidth( 4 );
		mPaint.setColor( k1col );
		canvas.drawCircle( cx1, cy1, cr, mPaint );
		canvas.drawCircle( cx2, cy2, cr, mPaint );
		canvas.drawCircle( cx3, cy3, cr, mPaint );
		canvas.drawCircle( cx4, cy4, cr, mPaint );

		if ( mLogo != null ) {
			mLogo.draw( canvas );
		}
		if ( mStatX >= 0 ) {
			// States of 10000 and above show only ctrl lit, with ctrl lock also lit from 20000.
			if ( state >= 10000 ) {
				mStatShiftOff.draw( canvas );
				mStatSLockOff.draw( canvas );
				mStatNumOff.draw( canvas );
				mStatNLockOff.draw( canvas );
				mStatLangOff.draw( canvas );
				mStatLLockOff.draw( canvas );
				mStatCtrlOn.draw( canvas );
				if ( state >= 20000 ) {
					mStatCLockOn.draw( canvas );
				} else {
					mStatCLockOff.draw( canvas );
				}
			} else {
				// Below 10000 the ctrl pair is off, shift is lit for 1000 or 5000, num for 2000,
				// lang for 4000 or 5000, and lang lock is always off.
				mStatCtrlOff.draw( canvas );
				mStatCLockOff.draw( canvas );

				if ( ( ( state == 1000 ) ||
				       ( state == 5000 ) ) ) {
					mStatShiftOn.draw( canvas );
				} else {
					mStatShiftOff.draw( canvas );
				}
				// A lock icon lights only when its flag is set and its own mode is active, so a
				// set flag in another mode stays dark.
				if ( slk &&
				     ( ( state == 1000 ) || ( state == 5000 ) ) ) {
					mStatSLockOn.draw( canvas );
				} else {
					mStatSLockOff.draw( canvas );
				}

				if ( ( state == 2000 ) ) {
					mStatNumOn.draw( canvas );
				} else {
					mStatNumOff.draw( canvas );
				}
				if ( nlk && ( state == 2000 ) ) {
					mStatNLockOn.draw( canvas );
				} else {
					mStatNLockOff.draw( canvas );
				}

				if ( ( state == 4000 ) || ( state == 5000 ) ) {
					mStatLangOn.draw( canvas );
				} else {
					mStatLangOff.draw( canvas );
				}
				mStatLLockOff.draw( canvas );

			}
		}

	}
}
