// Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts):
// serves the contacts listed in stubs/contacts.txt to the queries the client makes when a contact
// is picked for a form field. RunApp registers it at start, and so does the contact test.
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers queries on contacts (columns _id, display_name; content://com.android.contacts/contacts
 * for all, .../contacts/<id> for one) and on a contact's phone numbers or e-mail addresses
 * (.../data/phones or .../data/emails, selected by contact_id = ?; columns data1, the value, and
 * data2, its type). Read only.
 */
public class ContactsProvider extends ContentProvider
{
	public static final String FILE = "stubs/contacts.txt";

	// One row a line of the file: kind (contact, phone, email), contact id, type or name, value
	private final List<String[]> rows = new ArrayList<>();

	@Override
	public boolean onCreate()
	{
		try
		{
			String id = null;
			for (String line : Files.readAllLines(Paths.get(FILE), StandardCharsets.UTF_8))
			{
				String[] w = line.trim().split("\\s+", 3);
				if (w.length < 3 || w[0].startsWith("#"))
				{
					continue;
				}
				id = w[0].equals("contact") ? w[1] : id;
				rows.add(new String[] {w[0], id, w[1], w[2]});
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return true;
	}

	@Override
	public Cursor query(Uri aUri, String[] aColumns, String aWhere, String[] aArgs, String aOrder)
	{
		List<String> path = aUri.getPathSegments();
		boolean contacts = path.get(0).equals("contacts");
		// the contact asked for: by the path, or by the selection's argument; null for all
		String id = contacts ? (path.size() > 1 ? path.get(1) : null) : aArgs != null && aArgs.length > 0 ? aArgs[0] : "";
		String kind = contacts ? "contact" : path.get(path.size() - 1).equals("phones") ? "phone" : "email";
		MatrixCursor cursor = new MatrixCursor(aColumns);
		for (String[] row : rows)
		{
			if (row[0].equals(kind) && (id == null || id.equals(row[1])))
			{
				Object[] values = new Object[aColumns.length];
				for (int i = 0; i < aColumns.length; i++)
				{
					switch (aColumns[i])
					{
						case "_id":
						case "contact_id":
							values[i] = row[1];
							break;
						case "display_name":
						case "data1":
							values[i] = row[3];
							break;
						case "data2":
							values[i] = Integer.parseInt(row[2]);
							break;
						default:
							break;
					}
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri aUri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri aUri, ContentValues aValues)
	{
		return null;
	}

	@Override
	public int delete(Uri aUri, String aWhere, String[] aArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri aUri, ContentValues aValues, String aWhere, String[] aArgs)
	{
		return 0;
	}
}
