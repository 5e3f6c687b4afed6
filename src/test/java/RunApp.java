import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.Contacts;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.belralia.client.UIEngine;
import net.belralia.platform.android.AppHarness;
import net.belralia.platform.android.biNuApp;
import net.belralia.platform.android.biNuMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import contacts.ContactsProvider;
import pageserver.PageServer;

/**
 * Starts the program: mvn -q test -Dtest=RunApp -Dkeys=DOWN,DPAD_CENTER,BACK
 * <p>
 * Plays the host: starts the stand-in server (none with -Dserver=none), registers the contacts
 * provider stand-in and starts biNuMainActivity, waits for the first page, then takes each item of
 * -Dkeys as a step and saves the screen after it as target/screen-N.png (step 0: the first page),
 * printing the lines the stand-in received during the step. An item is a key (KeyEvent names
 * without KEYCODE_; DOWN stands for DPAD_DOWN), TOUCH:x:y (a finger's press and release at that
 * point, in pixels, of the top window), LANDSCAPE or PORTRAIT (the device turns), PAUSE or
 * RESUME (the user leaves for another app, and comes back), WAIT:seconds, or server:command (a
 * command of the stand-in's console). The program's own activities it starts are run and their
 * result handed back; a permission asked for is granted; the contact picker is answered with the
 * first contact; intents for other applications (browser, call) are printed. At the end the
 * activities are closed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
	private static final long FIRST_PAGE_MS = 30000;
	private static final long STEP_MS = 10000;

	// The running activities, the top first, with the requests that started them
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
	// The window keys last went to, and the host's cursor on its list
	private View keyWindow;
	private int menuCursor;
	private PageServer server;
	// The lines of the stand-in and the toasts already printed
	private int heard, toasts;

	@Test
	public void run () throws Exception
	{
		if (!"none".equals(System.getProperty("server")))
		{
			server = new PageServer(AppHarness.configPort(), new File("stubs/pages.txt"));
			server.start();
		}
		Robolectric.buildContentProvider(ContactsProvider.class).create(Contacts.CONTENT_URI.getAuthority());
		try
		{
			activities.push(Robolectric.buildActivity(biNuMainActivity.class).setup());
			settle(FIRST_PAGE_MS);
			save(0);
			int step = 1;
			for (String name : System.getProperty("keys", "").split(","))
			{
				name = name.trim();
				if (name.isEmpty())
				{
					continue;
				}
				if (activities.isEmpty())
				{
					System.out.println("the program has ended; " + name + " and later keys not sent");
					break;
				}
				step(name);
				settle(STEP_MS);
				save(step++);
			}
			while (!activities.isEmpty())
			{
				activities.pop().pause().stop().destroy();
			}
			idle();
		}
		finally
		{
			if (server != null)
			{
				server.stop();
			}
		}
	}

	private void step (String aItem) throws Exception
	{
		if (aItem.startsWith("server:"))
		{
			System.out.println("server: " + (server == null ? "none (-Dserver=none)" : server.command(aItem.substring(7))));
		}
		else if (aItem.startsWith("WAIT:"))
		{
			long end = System.currentTimeMillis() + (long)(Double.parseDouble(aItem.substring(5)) * 1000);
			while (System.currentTimeMillis() < end && !activities.isEmpty())
			{
				idle();
				switchActivities();
				Thread.sleep(50);
			}
		}
		else if (aItem.equals("LANDSCAPE") || aItem.equals("PORTRAIT"))
		{
			RuntimeEnvironment.setQualifiers(aItem.equals("LANDSCAPE") ? "+land" : "+port");
			// the lowest first, so that the top's window stays on top
			for (Iterator<ActivityController<? extends Activity>> i = activities.descendingIterator(); i.hasNext(); )
			{
				ActivityController<? extends Activity> a = i.next();
				Activity before = a.get();
				// an activity that does not take the change itself is made anew, and shown again
				if (a.configurationChange().get() != before)
				{
					a.visible();
				}
			}
		}
		else if (aItem.startsWith("TOUCH:"))
		{
			String[] at = aItem.split(":");
			touch(Float.parseFloat(at[1]), Float.parseFloat(at[2]));
		}
		else if (aItem.equals("PAUSE"))
		{
			activities.peek().pause().stop();
		}
		else if (aItem.equals("RESUME"))
		{
			activities.peek().restart().resume();
		}
		else
		{
			press(keyCode(aItem));
		}
	}

	private static int keyCode (String aName)
	{
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + aName);
		if (code == KeyEvent.KEYCODE_UNKNOWN)
		{
			code = KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + aName);
		}
		if (code == KeyEvent.KEYCODE_UNKNOWN)
		{
			throw new IllegalArgumentException("unknown key " + aName);
		}
		return code;
	}

	/**
	 * Sends the key to the top window. On a list (the options menu, a contact list) the host keeps
	 * the cursor, as lists take no keys in touch mode: up and down move it, centre or enter chooses
	 * its item, a digit chooses that item; other keys go to the window. On the program's other
	 * screens (forms) the keys move the focus as a device with a keyboard does (see focus).
	 */
	private void press (int aCode)
	{
		Activity top = activities.peek().get();
		View window = topWindow();
		if (window != keyWindow)
		{
			keyWindow = window;
			menuCursor = -1;
		}
		ListView list = findList(window);
		if (list != null && list.getCount() > 0)
		{
			int choose = -1;
			if (aCode == KeyEvent.KEYCODE_DPAD_DOWN || aCode == KeyEvent.KEYCODE_DPAD_UP)
			{
				menuCursor = Math.max(0, Math.min(list.getCount() - 1, menuCursor + (aCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)));
				list.setSelection(menuCursor);
				return;
			}
			if (aCode == KeyEvent.KEYCODE_DPAD_CENTER || aCode == KeyEvent.KEYCODE_ENTER)
			{
				choose = Math.max(0, menuCursor);
			}
			else if (aCode >= KeyEvent.KEYCODE_1 && aCode <= KeyEvent.KEYCODE_9)
			{
				choose = aCode - KeyEvent.KEYCODE_1;
			}
			if (choose >= 0 && choose < list.getCount())
			{
				list.performItemClick(list.getChildAt(choose - list.getFirstVisiblePosition()), choose, list.getItemIdAtPosition(choose));
				return;
			}
		}
		else if (!(top instanceof biNuMainActivity) && focus(window, aCode))
		{
			return;
		}
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, aCode));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, aCode));
	}

	/** The top window: the last one the top activity opened (a menu, a dialog), else its own. */
	private View topWindow ()
	{
		Activity top = activities.peek().get();
		List<View> windows = ((ShadowWindowManagerImpl)Shadow.extract(top.getWindowManager())).getViews();
		return windows.isEmpty() ? top.getWindow().getDecorView() : windows.get(windows.size() - 1);
	}

	/** Presses and, a moment later, releases at (aX, aY) of the top window, as a finger does. */
	private void touch (float aX, float aY)
	{
		View window = topWindow();
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, aX, aY, 0));
		idle();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, aX, aY, 0));
	}

	/**
	 * With nothing focused, the first key focuses the first field (a down or up key does only
	 * that); down and up move the focus through the fields and buttons. A field takes the focus with
	 * its cursor at the end. Returns whether the key was used.
	 */
	private static boolean focus (View aWindow, int aCode)
	{
		ArrayList<View> all = new ArrayList<>();
		aWindow.addFocusables(all, View.FOCUS_FORWARD, View.FOCUSABLES_ALL);
		int at = all.indexOf(aWindow.findFocus());
		boolean move = aCode == KeyEvent.KEYCODE_DPAD_DOWN || aCode == KeyEvent.KEYCODE_DPAD_UP;
		if (all.isEmpty() || at >= 0 && !move)
		{
			return false;
		}
		View next = all.get(at < 0 ? 0 : Math.max(0, Math.min(all.size() - 1, at + (aCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1))));
		// leaves touch mode, as a key does on a device, so buttons take the focus too
		next.requestFocusFromTouch();
		if (next instanceof EditText)
		{
			((EditText)next).setSelection(((EditText)next).length());
		}
		return move;
	}

	private static ListView findList (View aView)
	{
		if (aView instanceof ListView)
		{
			return (ListView)aView;
		}
		if (aView instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)aView;
			for (int i = 0; i < group.getChildCount(); ++i)
			{
				ListView found = findList(group.getChildAt(i));
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static void idle ()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Runs the main looper until the top screen has been the same for a few looks and the program
	 * is not loading a page, or until aLimitMs passes.
	 */
	private void settle (long aLimitMs) throws Exception
	{
		long end = System.currentTimeMillis() + aLimitMs;
		Bitmap last = null;
		int same = 0;
		while (System.currentTimeMillis() < end && !activities.isEmpty())
		{
			idle();
			switchActivities();
			if (activities.isEmpty())
			{
				break;
			}
			Bitmap shot = capture();
			if (last != null && shot != null && last.sameAs(shot) && !busy())
			{
				if (++same >= 4)
				{
					return;
				}
			}
			else
			{
				same = 0;
			}
			last = shot;
			Thread.sleep(100);
		}
	}

	// The main screen waits for its page: loading, or not yet drawn in full.
	private boolean busy ()
	{
		if (!(activities.peek().get() instanceof biNuMainActivity))
		{
			return false;
		}
		biNuApp app = (biNuApp)RuntimeEnvironment.getApplication();
		UIEngine ui = app.getController() == null ? null : app.getController().getUIEngine();
		if (ui == null)
		{
			return true;
		}
		int state = ui.getUIState();
		return state != UIEngine.UI_STATE_DISPLAYING_ERROR && state != UIEngine.UI_STATE_INVALID_ORIENTATION
				&& state != UIEngine.UI_STATE_REQUEST_FAILED && !ui.isImpressionFullyRendered();
	}

	/**
	 * The host's part: grants a permission asked for, starts the program's own activities asked
	 * for, hands a finished one's result to the one below, answers the contact picker as the
	 * contacts application would (with the first contact), and prints intents for other
	 * applications.
	 */
	private void switchActivities ()
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
		{
			ShadowActivity.IntentForResult request = shadowOf(activities.peek().get()).getNextStartedActivityForResult();
			String target = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			if (target != null && target.startsWith("net.belralia."))
			{
				try
				{
					@SuppressWarnings("unchecked")
					Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(target);
					activities.peek().pause();
					activities.push(Robolectric.buildActivity(type, intent).setup());
					requests.push(request != null ? request : new ShadowActivity.IntentForResult(intent, -1));
					System.out.println("started " + type.getSimpleName());
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
			}
			else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && request != null)
			{
				// the permission dialog: the user allows (every result PERMISSION_GRANTED, 0)
				String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
				System.out.println("granted " + String.join(", ", names));
				shadowOf(activities.peek().get()).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
			}
			else if (Intent.ACTION_PICK.equals(intent.getAction()) && Contacts.CONTENT_URI.equals(intent.getData()) && request != null)
			{
				Intent picked = null;
				try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Contacts.CONTENT_URI, new String[] {Contacts._ID, Contacts.DISPLAY_NAME}, null, null, null))
				{
					if (c.moveToFirst())
					{
						picked = new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(0)));
						System.out.println("contacts application: picked " + c.getString(1));
					}
				}
				shadowOf(activities.peek().get()).callOnActivityResult(request.requestCode, picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked);
			}
			else
			{
				System.out.println("outside application: " + intent.getAction() + " " + intent.getDataString());
			}
			idle();
		}
		while (!activities.isEmpty() && activities.peek().get().isFinishing())
		{
			ActivityController<? extends Activity> done = activities.pop();
			Activity finished = done.get();
			done.pause().stop().destroy();
			if (activities.isEmpty() || requests.isEmpty())
			{
				System.out.println(finished.getClass().getSimpleName() + " has finished");
				activities.clear();
				break;
			}
			ShadowActivity.IntentForResult request = requests.pop();
			ActivityController<? extends Activity> below = activities.peek();
			if (request.requestCode >= 0)
			{
				shadowOf(below.get()).callOnActivityResult(request.requestCode, shadowOf(finished).getResultCode(),
						shadowOf(finished).getResultIntent());
			}
			below.resume();
			idle();
		}
	}

	// The top activity's window and the windows over it (an options menu, placed by its gravity).
	private Bitmap capture ()
	{
		Activity top = activities.peek().get();
		View screen = top.getWindow().getDecorView();
		if (screen.getWidth() <= 0 || screen.getHeight() <= 0)
		{
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		List<View> windows = ((ShadowWindowManagerImpl)Shadow.extract(top.getWindowManager())).getViews();
		for (int i = Math.max(0, windows.indexOf(screen)); i < windows.size(); ++i)
		{
			View window = windows.get(i);
			Rect at = new Rect(0, 0, window.getWidth(), window.getHeight());
			if (window != screen && window.getLayoutParams() instanceof WindowManager.LayoutParams)
			{
				Gravity.apply(((WindowManager.LayoutParams)window.getLayoutParams()).gravity, window.getWidth(), window.getHeight(),
						new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), at);
			}
			canvas.save();
			canvas.translate(at.left, at.top);
			window.draw(canvas);
			canvas.restore();
		}
		return bitmap;
	}

	private void save (int aStep) throws Exception
	{
		List<String> lines = server == null ? List.of() : server.received();
		for (; heard < lines.size(); ++heard)
		{
			System.out.println("< " + lines.get(heard));
		}
		if (ShadowToast.shownToastCount() > toasts)
		{
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Bitmap shot = activities.isEmpty() ? null : capture();
		if (shot == null)
		{
			System.out.println("step " + aStep + ": no screen");
			return;
		}
		File file = new File("target/screen-" + aStep + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file.getPath());
	}
}
