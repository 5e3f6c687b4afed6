/*
 * Draws the client on an Android View and passes input on to it. Callbacks that may come from
 * other threads only store state in volatile fields and call postInvalidate. Work on the HashMaps,
 * the media player and the options menu is posted to the main-looper Handler, the same thread
 * onDraw and the input handlers run on. onDraw chooses the screen from the UIEngine state. For an
 * impression it walks the segment tree and records each scroll area with its offset; the key and
 * touch handlers then rely on those records from the last draw. The complete flag gathered during
 * a draw tells the UIEngine when everything was on screen.
 */
package net.belralia.platform.android;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.belralia.client.AppParameters;
import net.belralia.client.Area;
import net.belralia.client.Controller;
import net.belralia.client.DisplaySegment;
import net.belralia.client.Engine;
import net.belralia.client.EventMapper;
import net.belralia.client.Glyph;
import net.belralia.client.IEngine;
import net.belralia.client.IMainCanvas;
import net.belralia.client.Img;
import net.belralia.client.Impression;
import net.belralia.client.ImpressionManager;
import net.belralia.client.MenuSegment;
import net.belralia.client.Rectangle;
import net.belralia.client.ReplaceableSegment;
import net.belralia.client.ScrollArea;
import net.belralia.client.ScrollBar;
import net.belralia.client.SegmentBase;
import net.belralia.client.UIEngine;
import net.belralia.client.Utilities;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqAttrsPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRawTextPacket;
import net.belralia.client.comms.protocol.pup.PUPRectPacket;
import net.belralia.platform.android.binufacebook.R;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;

/**
 * The one view of the client. It draws the splash, the error screen, the invalid orientation
 * image or the impression on screen, and hands keys, touches and size changes to the client.
 * Segment positions are absolute in the view, scroll area children relative to their area, and
 * artifact positions relative to their segment.
 */
public class MainView extends View implements IMainCanvas
{
	// Raw text sizes in pixels by FONT_SIZE_* (medium 0, small 1, large 2)
	private static final int[] FONT_SIZES = { 16, 12, 20 };
	// Nesting bound for replaceable segments and scroll areas
	private static final int MAX_DEPTH = 4;

	private final biNuMainActivity activity;
	/**
	 * Runnables posted here run on the UI thread, where onDraw also reads glyphBitmaps and
	 * scrollOffsets, so those maps are only used on that one thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private UIEngine uiEngine;
	private EventMapper eventMapper;
	private Controller controller;
	private IEngine engine;

	/**
	 * Volatile so that a draw on the UI thread sees an impression set by another thread. onDraw
	 * copies it into a local once, so each frame uses a single impression.
	 */
	private volatile Impression impression;
	private volatile MenuSegment popupMenu;
	private volatile String errorMessage;
	private volatile boolean loading;

	private final Bitmap logoImage, connectingImage, initialisingImage, loadingImage, failedImage,
			noRotateImage, missingImage, scrollTopImage, scrollCentreImage, scrollBottomImage;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	// Coloured glyph bitmaps by glyph id and colour; glyph ids hold for the session
	private final HashMap<Long, Bitmap> glyphBitmaps = new HashMap<Long, Bitmap>();
	// Vertical scroll offset by scroll area id, for the impression on screen
	private final HashMap<Integer, Integer> scrollOffsets = new HashMap<Integer, Integer>();
	// Set while drawing: the scroll areas on screen (for keys), and the one holding each scrolled
	// segment
	private final HashMap<Integer, Scroll> scrolledSegments = new HashMap<Integer, Scroll>();
	/**
	 * Cleared and refilled in drawing order on each impression draw. Key and touch handling read
	 * these afterwards, so they describe the frame drawn last.
	 */
	private final ArrayList<Scroll> scrollAreas = new ArrayList<Scroll>();
	// Set while drawing: false once something the page needs is not there yet
	private boolean complete;
	/**
	 * Taken once at the start of drawImpression. drawScrollArea uses it to bring the active area
	 * into view, and drawHighlight outlines it.
	 */
	private Area activeArea;

	private MediaPlayer player;

	public MainView (biNuMainActivity aActivity)
	{
		super(aActivity);
		activity = aActivity;
		setFocusable(true);
		// Stays focusable in touch mode, so key events still reach onKeyDown after the screen has
		// been touched.
		setFocusableInTouchMode(true);
		logoImage = ImageManager.getLogo(getResources());
		connectingImage = ImageManager.getConnectingSequenceImage(getResources());
		initialisingImage = ImageManager.getInitialisingSequenceImage(getResources());
		loadingImage = ImageManager.getLoadingSequenceImage(getResources());
		failedImage = ImageManager.getFailedImage(getResources());
		noRotateImage = ImageManager.getNoRotate(getResources());
		missingImage = ImageManager.getMissingImage(getResources());
		scrollTopImage = ImageManager.getScrollBarTop(getResources());
		scrollCentreImage = ImageManager.getScrollBarCentre(getResources());
		scrollBottomImage = ImageManager.getScrollBarBottom(getResources());
	}

	public boolean supportsTouchEvents ()
	{
		// Only TOUCHSCREEN_NOTOUCH counts as no touch, so an undefined touchscreen value still
		// reports touch support.
		return getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
	}

	/**
	 * The menu segment of the pop-up menu to show, or null.
	 */
	public MenuSegment getPopupMenu ()
	{
		return popupMenu;
	}

	// Called by the activity when the options menu has closed.
	void onPopupMenuClosed ()
	{
		popupMenu = null;
	}

	//
	// IMainCanvas
	//

	public void completeConstruction (UIEngine aUIEngine, EventMapper aEventMapper, ImpressionManager aImpressionManager)
	{
		uiEngine = aUIEngine;
		eventMapper = aEventMapper;
	}

	public void initialise (Controller aController, IEngine aEngine)
	{
		controller = aController;
		engine = aEngine;
		impression = null;
		errorMessage = null;
		updateScreen();
	}

	public void onErrorCondition (String aMessage)
	{
		errorMessage = aMessage;
		// Clears the indicator so it is not drawn over the next impression. The error screen
		// itself never draws it.
		loading = false;
		updateScreen();
	}

	public void imageInflationCompleted (Img[] aImages)
	{
		updateScreen();
	}

	public void stopLoadingAnimation ()
	{
		// No redraw is requested here, so the indicator goes away with the next redraw.
		loading = false;
	}

	public void startLoadingAnimation ()
	{
		loading = true;
		updateScreen();
	}

	public boolean isVisible ()
	{
		return isShown();
	}

	public void updateScreen ()
	{
		postInvalidate();
	}

	public void onBackStackRequestExpired ()
	{
		loading = false;
		updateScreen();
	}

	public void onImpressionRequestExpired ()
	{
		loading = false;
		updateScreen();
	}

	public void onConnectAttemptStarted (boolean aIsRetry)
	{
		updateScreen();
	}

	public void onEngineInitialisationCompleted ()
	{
		updateScreen();
	}

	public void onLoginStarted ()
	{
		updateScreen();
	}

	public void onShowPopupMenu (SegmentBase aSegment)
	{
		if (aSegment instanceof MenuSegment)
		{
			// Stored before the post, so getPopupMenu already returns it when openOptionsMenu runs
			// on the UI thread. A segment that is not a menu opens nothing.
			popupMenu = (MenuSegment)aSegment;
			handler.post(new Runnable()
			{
				public void run ()
				{
					activity.openOptionsMenu();
				}
			});
		}
	}

	public void onClosePopupMenu ()
	{
		handler.post(new Runnable()
		{
			public void run ()
			{
				activity.closeOptionsMenu();
			}
		});
	}

	public void onNewImpression (Impression aImpression)
	{
		final Impression old = impression;
		// Offsets are kept when an impression with the same id arrives again, and cleared for a
		// different id. The clear is posted because scrollOffsets is only used on the UI thread.
		if (old == null || old.iId != aImpression.iId)
		{
			handler.post(new Runnable()
			{
				public void run ()
				{
					scrollOffsets.clear();
				}
			});
		}
		impression = aImpression;
		updateScreen();
	}

	public void resume ()
	{
		// Unlike reset, resume also turns off the loading indicator.
		impression = null;
		loading = false;
		clearCaches();
		updateScreen();
	}

	public void reset ()
	{
		impression = null;
		clearCaches();
		updateScreen();
	}

	public void shutDown ()
	{
		impression = null;
		// Posted because the player is only created and released on the UI thread.
		handler.post(new Runnable()
		{
			public void run ()
			{
				stopAudio();
			}
		});
	}

	private void clearCaches ()
	{
		// Both maps are cleared on the UI thread. Glyph ids hold for one session only, so coloured
		// glyph bitmaps must not survive a reset or resume.
		handler.post(new Runnable()
		{
			public void run ()
			{
				glyphBitmaps.clear();
				scrollOffsets.clear();
			}
		});
	}

	/**
	 * Plays an audio payload from a temporary file; a payload the player cannot take is ignored.
	 */
	public void play (final PUPPayloadPacket aPayload)
	{
		handler.post(new Runnable()
		{
			public void run ()
			{
				stopAudio();
				File file = null;
				try
				{
					String[] ext = { ".mid", ".wav", ".mp3", ".seq" };
					// The extension comes from the payload type minus the MIDI type, clamped to
					// 0..3. An offset of 0 gives ".mid", 1 ".wav", 2 ".mp3" and 3 ".seq". A
					// negative offset gives ".mid", and one above 3 gives ".seq".
					file = File.createTempFile("binu", ext[Math.max(0, Math.min(3, aPayload.iPayloadType - ClientEnumerations.PAYLOAD_TYPE_AUDIO_MIDI))], getContext().getCacheDir());
					FileOutputStream out = new FileOutputStream(file);
					try
					{
						out.write(aPayload.iPayloadData);
					}
					finally
					{
						out.close();
					}
					final File played = file;
					MediaPlayer mp = new MediaPlayer();
					// The player is stored before setDataSource and prepare, so if either throws,
					// stopAudio in the catch releases it.
					player = mp;
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						public void onCompletion (MediaPlayer aPlayer)
						{
							// A finished player that a later play has already replaced leaves the
							// newer player alone. Its temporary file is deleted either way.
							if (player == aPlayer)
							{
								stopAudio();
							}
							played.delete();
						}
					});
					mp.setDataSource(file.getPath());
					mp.prepare();
					mp.start();
				}
				catch (Exception e)
				{
					stopAudio();
					if (file != null)
					{
						file.delete();
					}
				}
			}
		});
	}

	private void stopAudio ()
	{
		if (player != null)
		{
			try
			{
				// Exceptions from release are ignored, so player is always null afterwards.
				player.release();
			}
			catch (Exception e)
			{
			}
			player = null;
		}
	}

	//
	// Input
	//

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		PlatformController platform = ((biNuApp)activity.getApplication()).getPlatformController();
		EventMapper em = eventMapper;
		if (platform != null && em != null)
		{
			int key = platform.toApplicationKey(keyCode);
			// Up and down first try to scroll the area the focus lies on. The EventMapper only
			// gets the key when no scrolling happened, for example at either end of that area, and
			// the key then moves the focus.
			try
			{
				// on the error screen every key is the error screen's
				if ((!uiEngine.isDisplayingError() && scrollWithKey(key)) || em.onKeyPressed(key))
				{
					return true;
				}
			}
			catch (Exception e)
			{
				// After a reported exception, the mapping check below still decides whether the
				// key is consumed.
				biNuMainActivity.report(controller, e);
			}
			// Mapped keys are the client's, also when they had no effect.
			if (key != ClientEnumerations.KEY_INVALID)
			{
				return true;
			}
		}
		// Unmapped keys, and all keys before the platform controller and event mapper exist, get
		// the default View handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		EventMapper em = eventMapper;
		if (em == null)
		{
			return super.onTouchEvent(event);
		}
		int x = (int)event.getX();
		int y = (int)event.getY();
		// children's areas in a scroll area are hit where they lie before scrolling
		for (Scroll s : scrollAreas)
		{
			if (s.childAreas && s.contains(x, y))
			{
				// For each scroll area that contains the touch and has children with geometry, its
				// offset is added. A touch at y 150 in an area scrolled by 40 is looked up at 190,
				// where the child's area lies before scrolling.
				y += s.offset;
			}
		}
		// outside its box, a scroll area's children are hidden: a touch there hits nothing
		Area hit = em.areaAt(x, y);
		for (Scroll s : scrollAreas)
		{
			// The box test uses the raw event y, because y may already include a scroll offset.
			// Setting both coordinates to -1 makes the down and up that follow hit nothing.
			if (hit != null && s.area.usesSegment(hit.componentId) && !s.contains(x, (int)event.getY()))
			{
				x = y = -1;
			}
		}
		try
		{
			// Only down and up are passed on. Moves and cancels are consumed without effect, and
			// true is returned so the view keeps getting the gesture.
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					em.onTouchDown(x, y);
					break;
				case MotionEvent.ACTION_UP:
					em.onTouchUp(x, y);
					// Lets accessibility services see the tap.
					performClick();
					break;
			}
		}
		catch (Exception e)
		{
			biNuMainActivity.report(controller, e);
		}
		return true;
	}

	@Override
	public boolean performClick ()
	{
		return super.performClick();
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// the first layout gives the size the environment already reported
		if (engine != null && oldw > 0 && oldh > 0)
		{
			try
			{
				// Errors from the engine are reported instead of being thrown out of layout.
				engine.sizeChanged(w, h);
			}
			catch (Exception e)
			{
				biNuMainActivity.report(controller, e);
			}
		}
	}

	//
	// Drawing
	//

	@Override
	protected void onDraw (Canvas c)
	{
		UIEngine ui = uiEngine;
		// With no UIEngine yet, the state counts as UI_STATE_NONE, so the splash is drawn.
		int state = ui == null ? UIEngine.UI_STATE_NONE : ui.getUIState();
		Impression imp = impression;
		try
		{
			if (state == UIEngine.UI_STATE_DISPLAYING_ERROR)
			{
				drawErrorScreen(c);
			}
			else if (state == UIEngine.UI_STATE_INVALID_ORIENTATION)
			{
				// The alpha byte is forced to opaque because the configured colours are RRGGBB
				// only.
				c.drawColor(0xFF000000 | AppParameters.SPLASH_BACKGROUND);
				drawCentred(c, noRotateImage, getHeight() / 2 - noRotateImage.getHeight() / 2);
			}
			else if (imp == null || state == UIEngine.UI_STATE_NONE || state == UIEngine.UI_STATE_CONNECTING
					|| state == UIEngine.UI_STATE_RECONNECTING || state == UIEngine.UI_STATE_INITIALISING)
			{
				drawSplash(c, state);
			}
			else
			{
				drawImpression(c, imp);
				// Full render is reported only when nothing was missing, the impression was not
				// replaced during the draw, and the UIEngine does not already count it as fully
				// rendered.
				if (complete && imp == impression && !ui.isImpressionFullyRendered())
				{
					ui.onFullRenderAchieved();
				}
			}
		}
		catch (Exception e)
		{
			// the caches change under the drawing: the next update draws again
		}
		// Also runs after a draw that threw, so the first paint is always signalled.
		if (ui != null && ui.isFirstPaint())
		{
			ui.onFirstPaintCompleted();
		}
	}

	private void drawCentred (Canvas c, Bitmap aImage, int aY)
	{
		// Integer centring: a 480-wide view and a 200-wide image give x 140. An image wider than
		// the view gets a negative x and is cut off on both sides.
		c.drawBitmap(aImage, (getWidth() - aImage.getWidth()) / 2, aY, null);
	}

	// Wrapped, centred text in the splash text colour from aY down.
	private void drawMessage (Canvas c, String aText, int aY)
	{
		// Leaves a 16-pixel margin on each side, matching the translate by 16 below.
		int width = getWidth() - 32;
		if (aText == null || width <= 0)
		{
			return;
		}
		textPaint.reset();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xFF000000 | AppParameters.SPLASH_TEXT);
		// 16 scaled by screen density, so a density of 2 gives 32-pixel text.
		textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
		StaticLayout layout = StaticLayout.Builder.obtain(aText, 0, aText.length(), textPaint, width)
				.setAlignment(Layout.Alignment.ALIGN_CENTER).build();
		c.save();
		c.translate(16, aY);
		layout.draw(c);
		c.restore();
	}

	private void drawSplash (Canvas c, int aState)
	{
		c.drawColor(0xFF000000 | AppParameters.SPLASH_BACKGROUND);
		int h = getHeight();
		drawCentred(c, logoImage, h / 3 - logoImage.getHeight() / 2);
		Bitmap image;
		int word;
		if (aState == UIEngine.UI_STATE_INITIALISING)
		{
			image = initialisingImage;
			word = R.string.splash_initialising;
		}
		else if (aState == UIEngine.UI_STATE_NONE || aState == UIEngine.UI_STATE_CONNECTING || aState == UIEngine.UI_STATE_RECONNECTING)
		{
			image = connectingImage;
			word = R.string.splash_connecting;
		}
		else
		{
			image = loadingImage;
			word = R.string.splash_loading;
		}
		// With a height of 800 and a status image 40 high, the image starts at 400 and the text at
		// 448.
		drawCentred(c, image, h / 2);
		drawMessage(c, getResources().getString(word), h / 2 + image.getHeight() + 8);
	}

	private void drawErrorScreen (Canvas c)
	{
		c.drawColor(0xFF000000 | AppParameters.SPLASH_BACKGROUND);
		int y = getHeight() / 4;
		drawCentred(c, failedImage, y);
		drawMessage(c, errorMessage, y + failedImage.getHeight() + 16);
	}

	private void drawImpression (Canvas c, Impression aImp) throws BiNuException
	{
		// Starts true. Any missing segment, glyph, image or payload met during the walk sets it to
		// false.
		complete = true;
		scrolledSegments.clear();
		scrollAreas.clear();
		activeArea = eventMapper.getActiveArea();
		c.drawColor(0xFFFFFFFF);
		int[] segs = aImp.getSegmentInfo();
		ArrayList<int[]> bars = new ArrayList<int[]>();
		// Each entry is SEGMENT_ENTRY_SIZE ints, with the segment id at offset 1, x at 3 and y at
		// 4. The i + 4 bound skips a trailing entry too short to hold y.
		for (int i = 0; i + 4 < segs.length; i += Utilities.SEGMENT_ENTRY_SIZE)
		{
			drawSegment(c, segs[i + 1], segs[i + 3], segs[i + 4], null, 0, bars);
		}
		// scroll bars last: one beside a scroll area of its height follows that area's scrolling
		for (int[] b : bars)
		{
			ScrollBar sb = (ScrollBar)engine.getSegment(b[0]);
			Scroll linked = null;
			for (Scroll s : scrollAreas)
			{
				// A bar is linked to the first recorded area that has the same top and the same
				// height. Horizontal bars are never linked.
				if (!sb.iIsHorizontal && s.y == b[2] && s.h == sb.iHeight && linked == null)
				{
					linked = s;
				}
			}
			int pos = sb.iThumbPos;
			if (linked != null)
			{
				linked.hasBar = true;
				// Bar height 100, thumb 20, offset 30 and max 120 give (100 - 20) * 30 / 120 = 20.
				// When the area cannot scroll (max 0), the server's thumb position stays.
				pos = linked.max == 0 ? pos : (sb.iHeight - sb.iThumbSize) * linked.offset / linked.max;
			}
			drawScrollBar(c, b[1], b[2], sb.iWidth, sb.iHeight, pos, sb.iThumbSize, sb.iIsHorizontal);
		}
		for (Scroll s : scrollAreas)
		{
			// An area whose content is taller than its box and that has no linked bar gets a bar
			// drawn inside its right edge.
			if (!s.hasBar && s.max > 0)
			{
				int w = scrollCentreImage.getWidth();
				// The thumb shows the visible share of the content, with a minimum of twice the
				// image width. Height 200 and max 200 give 200 * 200 / 400 = 100. An image width
				// of 10 sets the minimum at 20.
				int thumb = Math.max(w * 2, s.h * s.h / (s.h + s.max));
				drawScrollBar(c, s.x + s.w - w, s.y, w, s.h, (s.h - thumb) * s.offset / s.max, thumb, false);
			}
		}
		// Drawn after the bars so the outline lies on top.
		drawHighlight(c, activeArea);
		if (loading)
		{
			// The indicator sits in the top right corner, 4 pixels in from each edge.
			c.drawBitmap(loadingImage, getWidth() - loadingImage.getWidth() - 4, 4, null);
		}
	}

	// Draws segment aId at (aX, aY); aScroll is the scroll area holding it, or null. Scroll bars
	// are put in aBars as {id, x, y} for later.
	private void drawSegment (Canvas c, int aId, int aX, int aY, Scroll aScroll, int aDepth, ArrayList<int[]> aBars) throws BiNuException
	{
		SegmentBase seg = engine.getSegment(aId);
		if (seg == null)
		{
			// A missing segment draws nothing, so the frame is not counted as complete.
			complete = false;
			return;
		}
		if (aScroll != null)
		{
			// Recorded so that drawHighlight can shift and clip the outline of an active area
			// inside a scrolled segment.
			scrolledSegments.put(aId, aScroll);
		}
		if (seg instanceof ReplaceableSegment)
		{
			// The depth grows by one at each replacement or scroll area. A chain deeper than
			// MAX_DEPTH, or one that leads back to itself, stops there instead of recursing
			// without end.
			if (aDepth < MAX_DEPTH)
			{
				drawSegment(c, ((ReplaceableSegment)seg).iReplacementSegId, aX, aY, aScroll, aDepth + 1, aBars);
			}
		}
		else if (seg instanceof ScrollArea)
		{
			if (aDepth < MAX_DEPTH)
			{
				drawScrollArea(c, (ScrollArea)seg, aX, aY, aDepth, aBars);
			}
		}
		else if (seg instanceof ScrollBar)
		{
			// Bars are drawn after the whole tree, once every scroll area is recorded, so only the
			// id and position are kept here.
			aBars.add(new int[] { aId, aX, aY });
		}
		else if (seg instanceof DisplaySegment)
		{
			drawDisplaySegment(c, (DisplaySegment)seg, aX, aY);
		}
	}

	/**
	 * Children sit relative to the area, moved up by its scroll offset. The offset follows the
	 * keys (see scrollWithKey) and keeps an active child's area in view.
	 */
	private void drawScrollArea (Canvas c, ScrollArea aArea, int aX, int aY, int aDepth, ArrayList<int[]> aBars) throws BiNuException
	{
		int[] segs = aArea.iSegs;
		int content = aArea.iVirtualHeight;
		// A virtual height of 0 means the content height comes from the lowest child bottom. A
		// child at y 150 and 80 high gives 230, so an area 200 high gets max 30.
		if (content == 0)
		{
			for (int i = 0; i + 4 < segs.length; i += Utilities.SEGMENT_ENTRY_SIZE)
			{
				SegmentBase child = engine.getSegment(segs[i + 1]);
				content = Math.max(content, segs[i + 4] + (child == null ? 0 : child.iHeight));
			}
		}
		Scroll s = new Scroll();
		// Starts at index 1, the id of the first entry. Any child with a geometry definition makes
		// touches in this area shift by its offset.
		for (int i = 1; i < segs.length; i += Utilities.SEGMENT_ENTRY_SIZE)
		{
			SegmentBase child = engine.getSegment(segs[i]);
			s.childAreas |= child != null && child.hasGeometryDefinition();
		}
		s.area = aArea;
		s.x = aX;
		s.y = aY;
		s.w = aArea.iWidth;
		s.h = aArea.iHeight;
		s.max = Math.max(0, content - aArea.iHeight);
		Integer kept = scrollOffsets.get(aArea.iId);
		int offset = kept == null ? 0 : kept;
		Area active = activeArea;
		// The active area's points are in unscrolled view coordinates, which is why the offset is
		// subtracted before comparing them with the box.
		if (active != null && active.npoints > 0 && aArea.usesSegment(active.componentId))
		{
			int top = Integer.MAX_VALUE, low = Integer.MIN_VALUE;
			for (int p = 0; p < active.npoints; ++p)
			{
				top = Math.min(top, active.ypoints[p]);
				low = Math.max(low, active.ypoints[p]);
			}
			int step = Math.max(1, aArea.iVStepSize);
			if (low - offset > aY + s.h)
			{
				// The offset rounds up to a whole step. For aY 100, height 200, step 20, low 330
				// and offset 0, the overshoot of 30 gives (30 + 19) / 20 * 20 = 40.
				offset = ((low - aY - s.h + step - 1) / step) * step;
			}
			if (top - offset < aY)
			{
				// Checked second, so when the active area is taller than the box, its top wins.
				// For top 150, offset 100 and aY 100, the offset becomes (50 / 20) * 20 = 40.
				offset = ((top - aY) / step) * step;
			}
		}
		// Clamped to 0..max. The result is stored for the next draw and for key scrolling.
		s.offset = Math.max(0, Math.min(s.max, offset));
		scrollOffsets.put(aArea.iId, s.offset);
		scrollAreas.add(s);

		c.save();
		// The clip hides children outside the box, the same rule touch handling applies.
		c.clipRect(aX, aY, aX + s.w, aY + s.h);
		for (int i = 0; i + 4 < segs.length; i += Utilities.SEGMENT_ENTRY_SIZE)
		{
			// Child positions are relative to the area and moved up by the offset.
			drawSegment(c, segs[i + 1], aX + segs[i + 3], aY + segs[i + 4] - s.offset, s, aDepth + 1, aBars);
		}
		c.restore();
	}

	/**
	 * Up and down scroll the scroll area the active area lies on (not one of its children's) by
	 * its step; false when it is at that end, so the key moves the focus.
	 */
	private boolean scrollWithKey (int aAppKey)
	{
		Area a = eventMapper.getActiveArea();
		if ((aAppKey != ClientEnumerations.KEY_UP && aAppKey != ClientEnumerations.KEY_DOWN) || impression == null || a == null || a.npoints == 0)
		{
			return false;
		}
		int cx = 0, cy = 0;
		for (int p = 0; p < a.npoints; ++p)
		{
			cx += a.xpoints[p];
			cy += a.ypoints[p];
		}
		// The centre is the integer mean of the area's points. It is used to find the scroll area
		// the focus lies on.
		cx /= a.npoints;
		cy /= a.npoints;
		for (Scroll s : scrollAreas)
		{
			if (s.contains(cx, cy) && !s.area.usesSegment(a.componentId))
			{
				int step = Math.max(1, s.area.iVStepSize);
				// For step 20, offset 30 and max 40, down gives min(40, 50) = 40. A second down
				// leaves 40 unchanged, so it returns false.
				int offset = Math.max(0, Math.min(s.max, s.offset + (aAppKey == ClientEnumerations.KEY_DOWN ? step : -step)));
				if (offset == s.offset)
				{
					return false;
				}
				s.offset = offset;
				scrollOffsets.put(s.area.iId, offset);
				// invalidate rather than postInvalidate, because this runs on the UI thread from
				// onKeyDown.
				invalidate();
				return true;
			}
		}
		return false;
	}

	// A scroll area as last drawn.
	private static class Scroll
	{
		ScrollArea area;
		int x, y, w, h, offset, max;
		boolean hasBar, childAreas;

		boolean contains (int aX, int aY)
		{
			// Half-open bounds: a point on the right or bottom edge lies outside.
			return aX >= x && aX < x + w && aY >= y && aY < y + h;
		}
	}

	// A light track with the thumb; a vertical thumb is made of the scroll bar images.
	private void drawScrollBar (Canvas c, int aX, int aY, int aW, int aH, int aPos, int aSize, boolean aHorizontal)
	{
		paint.reset();
		paint.setColor(0xFFE0E0E0);
		c.drawRect(aX, aY, aX + aW, aY + aH, paint);
		if (aHorizontal)
		{
			paint.setColor(0xFF808080);
			c.drawRect(aX + aPos, aY, aX + aPos + aSize, aY + aH, paint);
			return;
		}
		int top = aY + aPos;
		int capT = scrollTopImage.getHeight();
		int capB = scrollBottomImage.getHeight();
		// The centre image is stretched between the two caps. For a 50-pixel thumb with 6-pixel
		// caps: top cap at 0..6, centre at 6..44, bottom cap at 44..50. The max keeps the centre
		// from getting a negative height.
		Rect dst = new Rect(aX, top + capT, aX + aW, top + Math.max(capT, aSize - capB));
		c.drawBitmap(scrollCentreImage, null, dst, null);
		c.drawBitmap(scrollTopImage, null, new Rect(aX, top, aX + aW, top + capT), null);
		c.drawBitmap(scrollBottomImage, null, new Rect(aX, dst.bottom, aX + aW, dst.bottom + capB), null);
	}

	private void drawDisplaySegment (Canvas c, DisplaySegment aSeg, int aX, int aY) throws BiNuException
	{
		// The dictionary may be null. sequenceId then resolves only ids written inline.
		PUPDictPacket dict = engine.getDictionary(aSeg.dictionaryId);
		c.save();
		c.translate(aX, aY);
		if (aSeg.iWidth > 0 && aSeg.iHeight > 0)
		{
			// Clipping to the segment happens only when both sizes are known.
			c.clipRect(0, 0, aSeg.iWidth, aSeg.iHeight);
		}
		// Carried across the loop, so a glyph sequence uses the last attributes artifact before it
		// in the same segment. With none, drawGlyphSequence starts at the origin in colour 0,
		// running horizontally.
		PUPGlyphSeqAttrsPacket attrs = null;
		ByteBuf buf = MainPool.getByteBuffer();
		try
		{
			for (PUPRawPacket raw : aSeg.getRawPackets())
			{
				if (raw == null || raw.iTypeCode != PUPPacket.ARTIFACT)
				{
					continue;
				}
				// own packet instances: the pool's shared ones are used by the other threads
				buf.initialise(raw.getBytes());
				switch (raw.iSubType)
				{
					case PUPPacket.ARTIFACT_RECTANGLE:
						PUPRectPacket rects = new PUPRectPacket();
						rects.initialise(buf);
						for (Rectangle r : rects.iRects)
						{
							drawRectangle(c, r);
						}
						break;
					case PUPPacket.ARTIFACT_GLYPH_SEQ_ATTRS:
						attrs = new PUPGlyphSeqAttrsPacket();
						attrs.initialise(raw);
						break;
					case PUPPacket.ARTIFACT_GLYPH_SEQ:
						PUPGlyphSeqPacket glyphs = new PUPGlyphSeqPacket();
						glyphs.initialise(buf);
						try
						{
							drawGlyphSequence(c, attrs, glyphs, dict);
						}
						finally
						{
							// In finally, so the sequence is reset even when drawing it throws.
							glyphs.reset();
						}
						break;
					case PUPPacket.ARTIFACT_IMAGE_SEQ:
						PUPImgSeqPacket images = new PUPImgSeqPacket();
						images.initialise(buf);
						drawImageSequence(c, images, dict);
						break;
					case PUPPacket.ARTIFACT_RAW_TEXT_SEQ:
						drawRawText(c, PUPRawTextPacket.makeNoPeek(buf));
						break;
				}
			}
		}
		finally
		{
			// Runs even when a packet fails, so the canvas save and restore stay balanced and the
			// buffer goes back to the pool.
			MainPool.returnByteBuffer(buf);
			c.restore();
		}
	}

	private void drawRectangle (Canvas c, Rectangle r)
	{
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(0xFF000000 | r.iColour);
		RectF box = new RectF(r.iX, r.iY, r.iX + r.iWidth, r.iY + r.iHeight);
		float rad = r.iCornerRadius;
		if (rad <= 0)
		{
			c.drawRect(box, paint);
			return;
		}
		// Each corner takes the radius only when it is flagged. addRoundRect reads x and y radii
		// in the order top-left, top-right, bottom-right, bottom-left.
		float tl = r.iTopLeftRounded ? rad : 0, tr = r.iTopRightRounded ? rad : 0;
		float br = r.iBottomRightRounded ? rad : 0, bl = r.iBottomLeftRounded ? rad : 0;
		Path path = new Path();
		path.addRoundRect(box, new float[] { tl, tl, tr, tr, br, br, bl, bl }, Path.Direction.CW);
		c.drawPath(path, paint);
	}

	// The id at index aAt of a sequence: a dictionary index, or 0xFF and a 16-bit id inline.
	// aAt[0] moves past the entry; -1 when the dictionary cannot resolve it.
	private static int sequenceId (byte[] aBytes, int[] aAt, PUPDictPacket aDict)
	{
		// The bytes FF 01 2C give id 0x012C, that is 300, and move aAt[0] on by 3. Any other byte,
		// such as 5, is a dictionary index read as iImgIds[5], for glyph sequences too.
		int index = aBytes[aAt[0]++] & 0xFF;
		if (index == 0xFF)
		{
			int id = ((aBytes[aAt[0]] & 0xFF) << 8) | (aBytes[aAt[0] + 1] & 0xFF);
			aAt[0] += 2;
			return id;
		}
		if (aDict == null || aDict.iImgIds == null || index >= aDict.iImgIds.length)
		{
			return -1;
		}
		return aDict.iImgIds[index];
	}

	/**
	 * Glyphs from the attributes' position in their colour: across by each glyph's width, or down
	 * by the attributes' increment, each plus its kern.
	 */
	private void drawGlyphSequence (Canvas c, PUPGlyphSeqAttrsPacket aAttrs, PUPGlyphSeqPacket aSeq, PUPDictPacket aDict) throws BiNuException
	{
		int x = aAttrs == null ? 0 : aAttrs.iX;
		int y = aAttrs == null ? 0 : aAttrs.iY;
		int colour = aAttrs == null ? 0 : aAttrs.iColor;
		boolean across = aAttrs == null || aAttrs.iIsHorizontal;
		int incr = aAttrs == null ? 0 : aAttrs.iIncr;
		int[] at = { 0 };
		for (int i = 0; i < aSeq.iNum; ++i)
		{
			int id = sequenceId(aSeq.iGlyphIndicesBuff.iBytes, at, aDict);
			Glyph g = id < 0 ? null : ((Engine)engine).getGlyph(id);
			// Vertical runs always advance by incr. Horizontal runs advance by the glyph width, or
			// by incr when the glyph is missing. With x 10, widths 8 and 9 and kerns 0 and -1, the
			// second glyph is at 18 and the next at 26.
			int advance = incr;
			if (g == null)
			{
				complete = false;
			}
			else
			{
				Bitmap bm = glyphBitmap(g, colour);
				if (bm != null)
				{
					// The inner offsets place the coloured bitmap inside the glyph's box.
					c.drawBitmap(bm, x + g.iInnerX, y + g.iInnerY, null);
				}
				if (across)
				{
					advance = g.getWidth();
				}
			}
			advance += aSeq.calcKern(i);
			if (across)
			{
				x += advance;
			}
			else
			{
				y += advance;
			}
		}
	}

	private Bitmap glyphBitmap (Glyph aGlyph, int aColour) throws BiNuException
	{
		// The glyph id fills the high 32 bits and the colour the low 32. The mask stops a colour
		// with its top bit set from spilling into the id half: id 5 with colour 0xFF0000 gives
		// 0x0000000500FF0000.
		Long key = ((long)aGlyph.iId << 32) | (aColour & 0xFFFFFFFFL);
		Bitmap bm = glyphBitmaps.get(key);
		// An empty glyph gets no bitmap and draws nothing, but it still advances the run.
		if (bm == null && aGlyph.iInnerWidth > 0 && aGlyph.iInnerHeight > 0)
		{
			Glyph coloured = new Glyph();
			coloured.initialise(aGlyph, aColour);
			int[] pixels = new int[aGlyph.iInnerWidth * aGlyph.iInnerHeight];
			// Copies only as many pixels as both arrays hold. Any pixels left over stay 0, which
			// is transparent.
			for (int p = 0; p < pixels.length && p < coloured.iData.length; ++p)
			{
				pixels[p] = coloured.iData.getElement(p);
			}
			coloured.reset();
			bm = Bitmap.createBitmap(pixels, aGlyph.iInnerWidth, aGlyph.iInnerHeight, Bitmap.Config.ARGB_8888);
			// Past 4096 entries the whole cache is dropped, and bitmaps are made again as they are
			// needed.
			if (glyphBitmaps.size() > 4096)
			{
				glyphBitmaps.clear();
			}
			glyphBitmaps.put(key, bm);
		}
		return bm;
	}

	// Images side by side (or stacked); one not there yet is drawn as the missing image.
	private void drawImageSequence (Canvas c, PUPImgSeqPacket aSeq, PUPDictPacket aDict)
	{
		int x = aSeq.iX;
		int y = aSeq.iY;
		int[] at = { 0 };
		for (int i = 0; i < aSeq.iNum; ++i)
		{
			int id = sequenceId(aSeq.iImageIndices, at, aDict);
			Img img = id < 0 ? null : engine.getImage(id);
			Bitmap bm = img == null ? null : img.iBitmap;
			if (bm == null)
			{
				complete = false;
				// The missing image stands in for the absent one, and the run advances by the
				// placeholder's own size.
				bm = missingImage;
			}
			c.drawBitmap(bm, x, y, null);
			if (aSeq.iIsHorizontal)
			{
				x += bm.getWidth();
			}
			else
			{
				y += bm.getHeight();
			}
		}
	}

	// The text of the packet's payloads, wrapped in its box.
	private void drawRawText (Canvas c, PUPRawTextPacket aText)
	{
		StringBuilder sb = new StringBuilder();
		for (int id : aText.iPayloadIds)
		{
			PUPPayloadPacket payload = engine.getPayload(id);
			if (payload == null)
			{
				complete = false;
				continue;
			}
			try
			{
				// Compressed payloads are unzipped. The texts of all payloads are joined with no
				// separator.
				byte[] bytes = payload.isCompressedText() ? Utilities.unzip(payload.iPayloadData) : payload.iPayloadData;
				sb.append(Utilities.stringFromUTF8(bytes));
			}
			catch (BiNuException e)
			{
				// undecodable text is left out
			}
		}
		if (sb.length() == 0 || aText.iWidth <= 0)
		{
			return;
		}
		textPaint.reset();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xFF000000 | aText.iFontColour);
		// Sizes above large are clamped to large. Font size 1, small, gives 12-pixel text.
		textPaint.setTextSize(FONT_SIZES[Math.min(ClientEnumerations.FONT_SIZE_LARGE, aText.iFontSize)]);
		int style = (aText.iIsBold ? Typeface.BOLD : 0) | (aText.iIsItalic ? Typeface.ITALIC : 0);
		textPaint.setTypeface(Typeface.create(aText.iFontSpacing == ClientEnumerations.FONT_SPACING_MONOSPACED ? Typeface.MONOSPACE : Typeface.SANS_SERIF, style));
		textPaint.setUnderlineText(aText.iIsUnderlined);
		StaticLayout layout = StaticLayout.Builder.obtain(sb, 0, sb.length(), textPaint, aText.iWidth).build();
		c.save();
		c.translate(aText.iX, aText.iY);
		if (aText.iHeight > 0)
		{
			// Without a height, the text is not clipped and may run below its box.
			c.clipRect(0, 0, aText.iWidth, aText.iHeight);
		}
		layout.draw(c);
		c.restore();
	}

	// The outline of the active area, moved with the scroll area holding its segment.
	private void drawHighlight (Canvas c, Area aArea)
	{
		if (aArea == null || aArea.npoints < 2)
		{
			return;
		}
		Scroll scroll = scrolledSegments.get(aArea.componentId);
		// The outline moves up by the scroll offset and is clipped to the area's box, like the
		// children drawn in it.
		int dy = scroll == null ? 0 : -scroll.offset;
		Path path = new Path();
		path.moveTo(aArea.xpoints[0], aArea.ypoints[0] + dy);
		for (int p = 1; p < aArea.npoints; ++p)
		{
			path.lineTo(aArea.xpoints[p], aArea.ypoints[p] + dy);
		}
		path.close();
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		// The outline is drawn at least 1 pixel wide, even for a border width of 0.
		paint.setStrokeWidth(Math.max(1, aArea.borderWidth));
		paint.setColor(0xFF000000 | aArea.highlightColour);
		c.save();
		if (scroll != null)
		{
			c.clipRect(scroll.x, scroll.y, scroll.x + scroll.w, scroll.y + scroll.h);
		}
		c.drawPath(path, paint);
		c.restore();
	}
}
