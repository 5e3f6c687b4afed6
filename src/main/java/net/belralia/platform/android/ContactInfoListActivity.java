/*
 * Lists the phone numbers or email addresses handed over in the launching Intent and returns the
 * one the user taps. onCreate copies the item count, then each value and type, from indexed extras
 * into two parallel arrays. The adapter reads those same arrays to draw each row, with an icon
 * chosen by selection type. A tap puts the value at that position under SELECTED_ITEM, sets
 * RESULT_OK and finishes, so the arrays must be filled before the adapter is built.
 */
package net.belralia.platform.android;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.belralia.platform.android.binufacebook.R;

public class ContactInfoListActivity extends ListActivity
{
	// Intent keys
	public static final String CONTACT_NAME = "net.belralia.android.contactName";
	public static final String NUMBER_OF_ITEMS = "net.belralia.android.numItems";
	public static final String SELECTION_TYPE = "net.belralia.android.selectionType";
	public static final String SELECTED_ITEM = "net.belralia.android.selectedItem";
	/**
	 * ITEM_TYPE and ITEM_VALUE are key prefixes: the item index is appended, so item 2's value is
	 * read from ITEM_VALUE + 2.
	 */
	public static final String ITEM_TYPE = "net.belralia.android.itemType";
	public static final String ITEM_VALUE = "net.belralia.android.itemValue";

	// Selection Types
	public static final int SELECT_PHONE_NUMBER_FROM_LIST = 1003;
	/**
	 * Only SELECT_PHONE_NUMBER_FROM_LIST gets phone icons; any other value, including a missing
	 * extra (0), gets email icons.
	 */
	public static final int SELECT_EMAIL_ADDRESS_FROM_LIST = 1004;

	// Data about this select list
	private String contactName;
	private int selectionType;
	private int itemCount;
	/**
	 * Indexed by list position and sized to itemCount, like itemTypes.
	 */
	private String[] itemValues;
	private int[] itemTypes;

	// Helper for obtaining the icon for a phone number type
	private Bitmap getPhoneTypeIcon (int type, Resources resrc)
	{
		Bitmap bm;
		// Both fax types share one icon, and any type not listed here, such as 0, gets the "other"
		// icon.
		switch (type)
		{
			case Contacts.PhonesColumns.TYPE_HOME:
				bm = ImageManager.getPhoneHome(resrc);
				break;

			case Contacts.PhonesColumns.TYPE_MOBILE:
				bm = ImageManager.getPhoneMobile(resrc);
				break;

			case Contacts.PhonesColumns.TYPE_WORK:
				bm = ImageManager.getPhoneWork(resrc);
				break;

			case Contacts.PhonesColumns.TYPE_FAX_WORK:
				bm = ImageManager.getPhoneFax(resrc);
				break;

			case Contacts.PhonesColumns.TYPE_FAX_HOME:
				bm = ImageManager.getPhoneFax(resrc);
				break;

			case Contacts.PhonesColumns.TYPE_PAGER:
				bm = ImageManager.getPhonePager(resrc);
				break;

			default:
				bm = ImageManager.getPhoneOther(resrc);
		}
		return bm;
	}

	// Helper for obtaining the icon for an email address type
	private Bitmap getEmailTypeIcon (int type, Resources resrc)
	{
		Bitmap bm;
		// Only home and work have their own icons; every other type falls to "other".
		switch (type)
		{
			case Contacts.ContactMethodsColumns.TYPE_HOME:
				bm = ImageManager.getEmailHome(resrc);
				break;

			case Contacts.ContactMethodsColumns.TYPE_WORK:
				bm = ImageManager.getEmailWork(resrc);
				break;

			default:
				bm = ImageManager.getEmailOther(resrc);
		}
		return bm;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// get the intent and extract the parameters
		Intent intent = this.getIntent();
		contactName = intent.getStringExtra(CONTACT_NAME);
		selectionType = intent.getIntExtra(SELECTION_TYPE, 0);
		// A missing count defaults to 0, which gives empty arrays and an empty list.
		itemCount = intent.getIntExtra(NUMBER_OF_ITEMS, 0);
		itemValues = new String[itemCount];
		itemTypes = new int[itemCount];
		for (int index = 0; index < itemCount; ++index)
		{
			// A missing value extra yields null, and a missing type yields 0, which shows the
			// "other" icon.
			itemValues[index] = intent.getStringExtra(ITEM_VALUE+index);
			itemTypes[index] = intent.getIntExtra(ITEM_TYPE+index, 0);
		}

        // The layout must be set before findViewById can find the name view.
        setContentView(R.layout.contactitemslist);
        ((TextView)findViewById(R.id.contactname)).setText(contactName);

        // Build the list
        setListAdapter(new ContactItemsAdapter(this));
    }

	@Override
    public void onListItemClick (ListView l, View v, int position, long id)
	{
    	Intent data = new Intent();
    	// return the selected item value to the caller
        data.putExtra(SELECTED_ITEM, itemValues[position]);
        // ...and close the list
        setResult(RESULT_OK, data);
        finish();
	}

	private class ContactItemsAdapter extends ArrayAdapter<String>
	{
		private Activity context;

		public ContactItemsAdapter(Activity context)
		{
			// Backing the adapter with itemValues makes its row count equal itemCount.
			super(context, R.layout.contactitem, itemValues);
			this.context = context;
		}

		public View getView (int position, View convertView, ViewGroup parent)
		{
			View contactItemView = convertView;
			// A recycled row is reused; a new one is inflated only when none is given.
			if (null == contactItemView)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				contactItemView = inflater.inflate(R.layout.contactitem, null);
			}

			ImageView icon = contactItemView.findViewById(R.id.icon);
			if (selectionType == SELECT_PHONE_NUMBER_FROM_LIST)
	            icon.setImageBitmap(getPhoneTypeIcon(itemTypes[position], getResources()));
			else
	            icon.setImageBitmap(getEmailTypeIcon(itemTypes[position], getResources()));

            TextView label = contactItemView.findViewById(R.id.label);
            label.setText(itemValues[position]);

			return contactItemView;
		}
	}
}
