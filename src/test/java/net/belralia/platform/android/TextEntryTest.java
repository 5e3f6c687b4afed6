/*
 * Opens the form with key 3 on home, then builds the TextEntryActivity the main activity started
 * for a result and plays the part of the platform between the two: pausing the main activity,
 * building the form from the request intent, and handing the form's result back before resuming
 * the main activity. collect reads the form's labels and fields in screen order and must run again
 * whenever the form is rebuilt, as after a turn. The tests check field settings, the checks that
 * keep the form open, the TEXT_ENTRY line for submit, cancel and back, and a phone number picked
 * from the contacts list.
 */
package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.belralia.platform.android.binufacebook.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import contacts.ContactsProvider;

/**
 * The form page in TextEntryActivity, its checks, submit and cancel, and a contact
 * picked for a phone field.
 */
public class TextEntryTest extends AppHarness
{
	/**
	 * The form's start request, reused by handBack to deliver the result.
	 */
	private ShadowActivity.IntentForResult request;
	private ActivityController<TextEntryActivity> formController;
	private TextEntryActivity form;
	/**
	 * Labels and fields are kept in screen order, so index i of fields is the field under label i.
	 */
	private final List<String> labels = new ArrayList<>();
	private final List<EditText> fields = new ArrayList<>();

	/** Follows link 3 of the home page; builds the activity the main activity started, which pauses. */
	private void openForm()
	{
		request = null;
		// Clears request first, so the wait takes the form started now and not an earlier one.
		waitUntil("text entry started", () -> (request = shadowOf(activity.get()).getNextStartedActivityForResult()) != null);
		assertEquals(TextEntryActivity.class.getName(), request.intent.getComponent().getClassName());
		activity.pause();
		// The form is built from the intent the main activity sent.
		formController = Robolectric.buildActivity(TextEntryActivity.class, request.intent).setup();
		form = formController.get();
		collect();
	}

	/** Reads the labels and fields the form shows. */
	private void collect()
	{
		labels.clear();
		fields.clear();
		ViewGroup box = form.findViewById(R.id.textentryfields);
		for (int i = 0; i < box.getChildCount(); i++)
		{
			View v = box.getChildAt(i);
			if (v instanceof ViewGroup)
			{
				// A field with extra controls is wrapped in a group whose first child is the
				// EditText; the pick button beside the phone field is its second child.
				v = ((ViewGroup)v).getChildAt(0);
			}
			if (v instanceof EditText)
			{
				fields.add((EditText)v);
			}
			else
			{
				labels.add(((TextView)v).getText().toString());
			}
		}
	}

	private String text(Activity aActivity, int aId)
	{
		return ((TextView)aActivity.findViewById(aId)).getText().toString();
	}

	/** Clicks a form button; if the form closes, hands its result back to the main activity, which resumes. */
	private boolean press(int aButton)
	{
		form.findViewById(aButton).performClick();
		// Short-circuits: handBack runs only when the click finished the form, and a false return
		// means the form stayed open.
		return form.isFinishing() && handBack();
	}

	private boolean handBack()
	{
		// The form's result code and data go back to the main activity under the original request.
		shadowOf(activity.get()).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		activity.resume();
		return true;
	}

	@Test
	public void formFieldsAreShownAndSubmittedValuesComeBackOnTheAnswerPage()
	{
		launch();
		key(KeyEvent.KEYCODE_3);
		openForm();
		assertEquals("Sign up", text(form, R.id.textentrytitle));
		assertEquals("Send", text(form, R.id.textentryaction));
		assertEquals("Cancel", text(form, R.id.textentrynav));
		// Five labels with five matching fields; the date label carries its input pattern.
		assertEquals(List.of("Name", "Password", "Phone", "E-mail", "Birthday (dd/MM/yyyy)"), labels);
		assertEquals("Ann", fields.get(0).getText().toString());
		// The first field's first input filter caps it at 40 characters.
		assertEquals(40, ((InputFilter.LengthFilter)fields.get(0).getFilters()[0]).getMax());
		assertTrue(fields.get(1).getTransformationMethod() instanceof PasswordTransformationMethod);
		// Each field's input type follows its label, checked index by index.
		int[] types = {InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_CLASS_PHONE,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE};
		for (int i = 0; i < types.length; i++)
		{
			assertEquals(labels.get(i), types[i], fields.get(i).getInputType());
		}
		assertEquals("31/01/2000", fields.get(4).getText().toString());
		fields.get(1).setText("pw");
		fields.get(2).setText("5550100");
		fields.get(3).setText("a@b.c");
		fields.get(4).setText("29/02/2004");
		fields.get(0).setText("Bob");
		// a turn keeps what was typed
		RuntimeEnvironment.setQualifiers("+land");
		form = formController.configurationChange().get();
		collect();
		assertTrue(press(R.id.textentryaction));
		// The date is sent as yyyy-MM-dd (29/02/2004 becomes 2004-02-29), and the values follow
		// field order, so the name set last is sent first.
		assertEquals("TEXT_ENTRY 4 action [Bob, pw, 5550100, a@b.c, 2004-02-29]", waitForReceived("TEXT_ENTRY"));
		// The answer page is waited for as any impression id of 3000 or more.
		waitUntil("answer page", () -> engine().getCurrentImpressionId() >= 3000);
		waitForPage(engine().getCurrentImpressionId());
	}

	@Test
	public void checksKeepTheFormOpenAndCancelShowsThePreviousPage()
	{
		launch();
		key(KeyEvent.KEYCODE_3);
		openForm();
		// A name made only of whitespace counts as empty and keeps the form open with an error.
		fields.get(0).setText(" ");
		assertFalse(press(R.id.textentryaction));
		assertEquals("Please enter Name", text(form, R.id.textentryerror));
		assertEquals(View.VISIBLE, form.findViewById(R.id.textentryerror).getVisibility());
		fields.get(0).setText("Bo");
		// 2001 is not a leap year, so 29 February fails the date check.
		fields.get(4).setText("29/02/2001");
		assertFalse(press(R.id.textentryaction));
		assertEquals("Invalid value: Birthday (dd/MM/yyyy)", text(form, R.id.textentryerror));
		// cancel sends the bad date empty
		assertTrue(press(R.id.textentrynav));
		// Cancel sends the current values, with the failing date sent empty.
		assertEquals("TEXT_ENTRY 4 cancel [Bo, , , , ]", waitForReceived("TEXT_ENTRY"));
		int home = server.pageId("home");
		waitUntil("home page again", () -> !ui().isShowingTextEntry() && engine().getCurrentImpressionId() == home && ui().isImpressionFullyRendered());
		// the form opens again from the page shown
		key(KeyEvent.KEYCODE_3);
		openForm();
		assertEquals("Ann", fields.get(0).getText().toString());
		// left by the back key it returns no data: a cancel all the same
		server.clearReceived();
		// Finishing without a result, as the back key does, gives an empty value list, still sent
		// as a cancel.
		form.finish();
		handBack();
		assertEquals("TEXT_ENTRY 4 cancel []", waitForReceived("TEXT_ENTRY"));
		waitUntil("home page again", () -> !ui().isShowingTextEntry() && ui().isImpressionFullyRendered());
	}

	@Test
	public void contactPickFillsThePhoneField()
	{
		// The contacts provider is registered under the contacts authority before the form queries
		// it.
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		launch();
		key(KeyEvent.KEYCODE_3);
		openForm();
		// The pick control is the second child of the phone field's group.
		View pick = ((ViewGroup)fields.get(2).getParent()).getChildAt(1);
		pick.performClick();
		// without the permission it is asked for first, as the host would
		ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The grant is delivered to the form as the platform would, which then starts the contact
		// pick.
		form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult contact = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, contact.intent.getAction());
		shadowOf(form).receiveResult(contact.intent, Activity.RESULT_OK,
			new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		ShadowActivity.IntentForResult items = shadowOf(form).getNextStartedActivityForResult();
		assertNotNull("the number list is started", items);
		// The number list is built from the intent the form started; it shows the contact's name
		// and its 2 numbers.
		ContactInfoListActivity list = Robolectric.buildActivity(ContactInfoListActivity.class, items.intent).setup().get();
		assertEquals("Bo Lee", text(list, R.id.contactname));
		assertEquals(2, list.getListAdapter().getCount());
		View work = list.getListAdapter().getView(1, null, list.getListView());
		assertEquals("+1 555 0102", ((TextView)work.findViewById(R.id.label)).getText().toString());
		ImageView icon = work.findViewById(R.id.icon);
		// The second number's icon must be the work phone picture and not the mobile one.
		assertTrue(((BitmapDrawable)icon.getDrawable()).getBitmap().sameAs(ImageManager.getPhoneWork(list.getResources())));
		assertFalse(((BitmapDrawable)icon.getDrawable()).getBitmap().sameAs(ImageManager.getPhoneMobile(list.getResources())));
		list.getListView().performItemClick(work, 1, 1);
		assertTrue(list.isFinishing());
		// The list's result is handed back to the form, which writes the chosen number into the
		// phone field.
		shadowOf(form).receiveResult(items.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("+1 555 0102", fields.get(2).getText().toString());
	}
}
