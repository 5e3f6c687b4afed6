/*
 * Builds a form of labelled input fields from numbered intent extras, lets the user fill them in,
 * and returns the values as this activity's result. onCreate fills four parallel arrays (labels,
 * fieldTypes, mandatory, fields), and submit and the contact flow all address a field by its
 * shared index. Phone and e-mail fields can take a value from a contact through a chain of calls:
 * pickContact, an optional permission request, the system picker, showContactItems,
 * ContactInfoListActivity, then onActivityResult. The field index travels in each request code.
 * Date and time defaults are shown in user form and converted back to serialised form on submit.
 */
package net.belralia.platform.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.belralia.client.DateTimeUtilities;
import net.belralia.platform.android.binufacebook.R;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * Shows the text entry form PlatformController.showTextEntry describes in its intent extras and
 * returns the entered values (RESULT_OK) under IMPR_ID, IS_ACTION, FIELD_TYPES and VALUES.
 * Date/time fields are edited in user form and returned in serialised form.
 */
public class TextEntryActivity extends Activity
{
	// Intent keys: the request ones are those PlatformController writes (per-entry keys have the
	// index appended), the result ones are read by biNuMainActivity.
	private static final String EXTRA = "net.belralia.android.";
	public static final String IMPR_ID = "net.belralia.android.imprId";
	public static final String IS_ACTION = "net.belralia.android.isAction";
	public static final String FIELD_TYPES = "net.belralia.android.fieldTypes";
	public static final String VALUES = "net.belralia.android.values";

	// Request codes, plus the index of the field they fill.
	private static final int REQUEST_PICK_CONTACT = 100;
	/**
	 * The two bases are 100 apart, so field index 3 uses 103 for the picker and 203 for the item
	 * list.
	 */
	private static final int REQUEST_CONTACT_ITEM = 200;

	private int imprId;
	private String[] labels;
	private byte[] fieldTypes;
	private boolean[] mandatory;
	private EditText[] fields;
	private TextView errorView;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.textentry);

		Intent intent = getIntent();
		// Falls back to -1 when absent; submit returns it unchanged so the caller can match the
		// result to its request.
		imprId = intent.getIntExtra(IMPR_ID, -1);
		((TextView)findViewById(R.id.textentrytitle)).setText(intent.getStringExtra(EXTRA+"title"));
		// Must be assigned before the next line, because showError writes to this view.
		errorView = findViewById(R.id.textentryerror);
		showError(intent.getStringExtra(EXTRA+"displayErrorMsg"));
		boolean fullScreen = intent.getBooleanExtra(EXTRA+"isFullScreen", false);

		// With no entries the form has no fields, and submit returns empty arrays.
		int count = intent.getIntExtra(EXTRA+"numberOfEntries", 0);
		labels = new String[count];
		fieldTypes = new byte[count];
		mandatory = new boolean[count];
		fields = new EditText[count];
		LinearLayout container = findViewById(R.id.textentryfields);
		for (int index = 0; index < count; ++index)
		{
			String label = intent.getStringExtra(EXTRA+"label"+index);
			labels[index] = (label != null) ? label : "";
			int type = intent.getIntExtra(EXTRA+"fieldType"+index, ClientEnumerations.TEXT_ENTRY_NONE);
			// Narrowed to a byte because the result returns the types as a byte array under
			// FIELD_TYPES.
			fieldTypes[index] = (byte)type;
			mandatory[index] = intent.getBooleanExtra(EXTRA+"isMandatory"+index, false);
			boolean secure = intent.getBooleanExtra(EXTRA+"isSecure"+index, false);

			TextView labelView = new TextView(this);
			// Date and time labels get their expected format appended, so the user knows what to
			// type.
			labelView.setText(DateTimeUtilities.isDateTimeField(type) ? DateTimeUtilities.appendDateTimeFormatToLabel(labels[index], type) : labels[index]);
			container.addView(labelView);

			EditText field = new EditText(this);
			// Zero or a negative value means no length limit is applied.
			int maxLength = intent.getIntExtra(EXTRA+"maxLength"+index, 0);
			if (maxLength > 0)
				field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
			field.setInputType(toInputType(type, secure, intent.getBooleanExtra(EXTRA+"suppressT9"+index, false), fullScreen));
			if (secure)
				field.setTransformationMethod(PasswordTransformationMethod.getInstance());
			// A missing default becomes an empty field; date and time defaults are turned into the
			// form the user edits.
			field.setText(toUserForm(type, intent.getStringExtra(EXTRA+"defaultText"+index)));
			fields[index] = field;

			if (type == ClientEnumerations.TEXT_ENTRY_PHONE_NUMBER || type == ClientEnumerations.TEXT_ENTRY_EMAIL_ADDRESS)
			{
				// The field shares a row with a button that picks the value from a contact.
				LinearLayout row = new LinearLayout(this);
				// A zero width with weight 1 lets the field fill whatever width the Contacts
				// button leaves.
				row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				Button contacts = new Button(this);
				contacts.setText("Contacts");
				// A final copy of the loop index, so each button's listener fills its own field.
				final int fieldIndex = index;
				contacts.setOnClickListener(new View.OnClickListener()
				{
					public void onClick (View v)
					{
						pickContact(fieldIndex);
					}
				});
				row.addView(contacts);
				container.addView(row);
			}
			else
			{
				container.addView(field);
			}
		}

		Button action = findViewById(R.id.textentryaction);
		action.setText(intent.getStringExtra(EXTRA+"actionSoftKeylabel"));
		action.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View v)
			{
				// The action button validates and can keep the form open; the navigation button
				// below always returns.
				submit(true);
			}
		});
		Button navigation = findViewById(R.id.textentrynav);
		navigation.setText(intent.getStringExtra(EXTRA+"navSoftKeylabel"));
		navigation.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View v)
			{
				submit(false);
			}
		});
	}

	/*
	 * Returns the values. For the action button a missing mandatory value or a bad date/time is
	 * shown instead; for the navigation button bad date/time values are sent empty.
	 */
	private void submit (boolean inIsAction)
	{
		String problem = null;
		String[] values = new String[fields.length];
		for (int index = 0; index < fields.length; ++index)
		{
			// The raw text is returned as typed. Only the blank test trims it, so a value of two
			// spaces is returned as two spaces.
			String text = fields[index].getText().toString();
			values[index] = text;
			if (text.trim().length() == 0)
			{
				// Only the first problem found is kept and shown, so the fields are reported in
				// order.
				if (mandatory[index] && problem == null)
					problem = "Please enter " + labels[index];
			}
			else if (DateTimeUtilities.isDateTimeField(fieldTypes[index]))
			{
				try
				{
					// Non-blank date and time fields are returned in serialised form. A blank one
					// stays as its raw text.
					values[index] = toSerialisedForm(fieldTypes[index], text);
				}
				catch (Exception e)
				{
					// A value that fails conversion is sent as an empty string, which only reaches
					// the caller through the navigation button.
					values[index] = "";
					if (problem == null)
						problem = "Invalid value: " + DateTimeUtilities.appendDateTimeFormatToLabel(labels[index], fieldTypes[index]);
				}
			}
		}
		if (inIsAction && problem != null)
		{
			showError(problem);
			return;
		}
		Intent data = new Intent();
		data.putExtra(IMPR_ID, imprId);
		data.putExtra(IS_ACTION, inIsAction);
		// The types are returned next to the values so the receiver can read each value, with
		// index i of both arrays describing the same field.
		data.putExtra(FIELD_TYPES, fieldTypes);
		data.putExtra(VALUES, values);
		setResult(RESULT_OK, data);
		finish();
	}

	private void showError (String inMessage)
	{
		// A null or empty message clears and hides the error line rather than showing a blank gap.
		boolean show = inMessage != null && inMessage.length() > 0;
		errorView.setText(show ? inMessage : "");
		errorView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void pickContact (int inIndex)
	{
		// The numbers and addresses are read after the pick, which needs the contacts permission.
		if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
		{
			// The request code carries the field index. When the permission is granted,
			// onRequestPermissionsResult recovers the index and calls this method again.
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_PICK_CONTACT + inIndex);
			return;
		}
		try
		{
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_PICK_CONTACT + inIndex);
		}
		catch (ActivityNotFoundException e)
		{
			// The form stays open and unchanged; only the error line reports the failure.
			showError("No contacts application");
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		// A denied or cancelled request does nothing, so the user can press Contacts again.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			pickContact(requestCode - REQUEST_PICK_CONTACT);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// A cancelled picker or list leaves the field as it was.
		if (resultCode != RESULT_OK || data == null)
			return;
		// This branch must be tested first, because an item code such as 203 is also at least
		// REQUEST_PICK_CONTACT.
		if (requestCode >= REQUEST_CONTACT_ITEM)
		{
			String item = data.getStringExtra(ContactInfoListActivity.SELECTED_ITEM);
			if (item != null)
				fields[requestCode - REQUEST_CONTACT_ITEM].setText(item);
		}
		else if (requestCode >= REQUEST_PICK_CONTACT && data.getData() != null)
		{
			showContactItems(requestCode - REQUEST_PICK_CONTACT, data.getData());
		}
	}

	/*
	 * Lists the picked contact's phone numbers or e-mail addresses (by the field's type) in
	 * ContactInfoListActivity; the chosen one comes back to onActivityResult.
	 */
	private void showContactItems (int inIndex, Uri inContact)
	{
		boolean phone = fieldTypes[inIndex] == ClientEnumerations.TEXT_ENTRY_PHONE_NUMBER;
		ContentResolver resolver = getContentResolver();
		String contactId = null;
		String name = null;
		// The first query only gets the picked contact's id and display name. If no row comes
		// back, the method returns without a message.
		Cursor cursor = resolver.query(inContact, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				contactId = cursor.getString(0);
				name = cursor.getString(1);
			}
			cursor.close();
		}
		if (contactId == null)
			return;

		Intent list = new Intent(this, ContactInfoListActivity.class);
		list.putExtra(ContactInfoListActivity.CONTACT_NAME, name);
		list.putExtra(ContactInfoListActivity.SELECTION_TYPE, phone ? ContactInfoListActivity.SELECT_PHONE_NUMBER_FROM_LIST : ContactInfoListActivity.SELECT_EMAIL_ADDRESS_FROM_LIST);
		int count = 0;
		// Fetches every number or address for that contact id, with its type, in the provider's
		// order.
		cursor = phone
			? resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE }, Phone.CONTACT_ID + "=?", new String[] { contactId }, null)
			: resolver.query(Email.CONTENT_URI, new String[] { Email.ADDRESS, Email.TYPE }, Email.CONTACT_ID + "=?", new String[] { contactId }, null);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				// Each row goes into an extra whose key ends with its position, so rows 0 and 1
				// become ITEM_VALUE0 and ITEM_VALUE1. NUMBER_OF_ITEMS tells the list how many keys
				// to read.
				list.putExtra(ContactInfoListActivity.ITEM_VALUE+count, cursor.getString(0));
				list.putExtra(ContactInfoListActivity.ITEM_TYPE+count, cursor.getInt(1));
				++count;
			}
			cursor.close();
		}
		if (count == 0)
		{
			// An empty list is never opened. The message uses the contact's name, such as "Ann has
			// no phone number", or "The contact" when no name was stored.
			showError((name != null ? name : "The contact") + (phone ? " has no phone number" : " has no e-mail address"));
			return;
		}
		list.putExtra(ContactInfoListActivity.NUMBER_OF_ITEMS, count);
		startActivityForResult(list, REQUEST_CONTACT_ITEM + inIndex);
	}

	/**
	 * Maps a field type to an Android keyboard type. The secure, suppressT9 and fullScreen flags
	 * then adjust only the number and text classes.
	 */
	private static int toInputType (int inType, boolean inSecure, boolean inSuppressT9, boolean inFullScreen)
	{
		int inputType;
		switch (inType)
		{
			case ClientEnumerations.TEXT_ENTRY_NUMERIC:
				inputType = InputType.TYPE_CLASS_NUMBER;
				break;
			case ClientEnumerations.TEXT_ENTRY_DECIMAL:
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
				break;
			case ClientEnumerations.TEXT_ENTRY_PHONE_NUMBER:
				inputType = InputType.TYPE_CLASS_PHONE;
				break;
			case ClientEnumerations.TEXT_ENTRY_EMAIL_ADDRESS:
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;
			case ClientEnumerations.TEXT_ENTRY_URL:
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
				break;
			case ClientEnumerations.TEXT_ENTRY_DATE:
				inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
				break;
			case ClientEnumerations.TEXT_ENTRY_TIME:
				inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
				break;
			case ClientEnumerations.TEXT_ENTRY_DATE_TIME:
				inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL;
				break;
			default:
				inputType = InputType.TYPE_CLASS_TEXT;
		}
		if (inSecure && (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER)
		{
			// A secure numeric or decimal field keeps its decimal and signed flags and gains the
			// number-password variation.
			inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		}
		else if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT)
		{
			if (inSecure)
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			else if (inFullScreen && inputType == InputType.TYPE_CLASS_TEXT)
				inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			if (inSuppressT9)
				inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		return inputType;
	}

	/**
	 * The reverse of toSerialisedForm, used to show default values. Types that are not date or
	 * time pass through unchanged.
	 */
	private static String toUserForm (int inType, String inSerialised)
	{
		if (inSerialised == null)
			return "";
		switch (inType)
		{
			case ClientEnumerations.TEXT_ENTRY_DATE:
				return DateTimeUtilities.toUserDateString(inSerialised);
			case ClientEnumerations.TEXT_ENTRY_TIME:
				return DateTimeUtilities.toUserTimeString(inSerialised);
			case ClientEnumerations.TEXT_ENTRY_DATE_TIME:
				return DateTimeUtilities.toUserDateTimeString(inSerialised);
			default:
				return inSerialised;
		}
	}

	/*
	 * User form ("dd/MM/yyyy", "HH:mm:ss", both joined by a space) to the serialised form
	 * ("yyyy-MM-dd", "HH:mm:ss"), checked by DateTimeUtilities. Throws on a bad value.
	 */
	private static String toSerialisedForm (int inType, String inUser) throws BiNuException
	{
		switch (inType)
		{
			case ClientEnumerations.TEXT_ENTRY_DATE:
			{
				if (!inUser.matches("\\d\\d/\\d\\d/\\d\\d\\d\\d"))
					throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_VALUE);
				// Rebuilds the date from fixed positions: characters 6 to 9 give the year, 3 to 4
				// the month and 0 to 1 the day, joined with dashes.
				String serialised = inUser.substring(6) + "-" + inUser.substring(3, 5) + "-" + inUser.substring(0, 2);
				// The returned value is discarded. The call is the DateTimeUtilities check, and it
				// throws on a bad date.
				DateTimeUtilities.dateFromString(serialised);
				return serialised;
			}
			case ClientEnumerations.TEXT_ENTRY_TIME:
			{
				if (!inUser.matches("\\d\\d:\\d\\d:\\d\\d"))
					throw new BiNuException(ErrorCodes.ERROR_INVALID_TIME_VALUE);
				DateTimeUtilities.timeFromString(inUser);
				return inUser;
			}
			default:
			{
				// Every other type takes the combined path. The input must have the exact length
				// of DATE_TIME_FORMAT, with the separator at position 10, before it is split
				// there.
				if (inUser.length() != DateTimeUtilities.DATE_TIME_FORMAT.length() || inUser.charAt(10) != DateTimeUtilities.SPC)
					throw new BiNuException(ErrorCodes.ERROR_INVALID_DATE_TIME_VALUE);
				// Each half is checked again by its own pattern and conversion. The combined
				// result is then checked as a whole.
				String serialised = toSerialisedForm(ClientEnumerations.TEXT_ENTRY_DATE, inUser.substring(0, 10)) + DateTimeUtilities.SPC + toSerialisedForm(ClientEnumerations.TEXT_ENTRY_TIME, inUser.substring(11));
				DateTimeUtilities.dateTimeFromString(serialised);
				return serialised;
			}
		}
	}
}
