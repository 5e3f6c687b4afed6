/*
 * Holds one pending navigation or input event and can be reused through the pool interface. Each
 * setter first calls reset, so nothing from an earlier event survives, then records the event kind
 * and its data. Callers test the kind with the is methods before reading the getters.
 */
package net.belralia.client;

import net.belralia.shared.IPoolable;

public class NavigationEvent implements IPoolable
{
	private static final int EVENT_TYPE_DELAYED_FILE_UPLOAD_NOTIFICATION = 0x04;
	private static final int EVENT_TYPE_DELAYED_KEYMAPPED = 0x03;
	private static final int EVENT_TYPE_DELAYED_TEXT_ENTRY_SUBMISSION = 0x02;
	private static final int EVENT_TYPE_IMPRESSION_NAVIGATION = 1;
	private static final int EVENT_TYPE_NONE = 0;

	/**
	 * After reset, the numeric fields hold -1 and the arrays are null; the setters keep the arrays
	 * they are given without copying them.
	 */
	private boolean actionKeyPressed;
	private int eventType;
	private byte[] fieldTypes;
	private boolean isBack;
	private int resultCode;
	private int targetId;
	private int targetType;
	private String[] values;
	
	public NavigationEvent(
	)
	{
		super();
		
		reset();
	}

	public boolean actionKeyPressed()
	{
		return actionKeyPressed;
	}

	public byte[] getFieldTypes()
	{
		return fieldTypes;
	}

	/**
	 * Returns the same value as getTargetId; setImpressionNavEvent stores its target there.
	 */
	public int getImpressionId()
	{
		return targetId;
	}
	
	public int getResultCode()
	{
		return resultCode ;
	}
	
	public int getTargetId()
	{
		return targetId;
	}

	public int getTargetType()
	{
		return targetType;
	}
	
	public String[] getValues()
	{
		return values;
	}
	
	public boolean isFileUploadNotificationEvent()
	{
		return ( eventType == EVENT_TYPE_DELAYED_FILE_UPLOAD_NOTIFICATION );
	}

	public boolean isImpressionNavEvent()
	{
		return ( eventType == EVENT_TYPE_IMPRESSION_NAVIGATION );
	}

	public boolean isKeyMappedEvent()
	{
		return ( eventType == EVENT_TYPE_DELAYED_KEYMAPPED );
	}

	public boolean isNullEvent()
	{
		return ( eventType == EVENT_TYPE_NONE );
	}

	public boolean isTextEntrySubmissionEvent()
	{
		return ( eventType == EVENT_TYPE_DELAYED_TEXT_ENTRY_SUBMISSION );
	}
	
	public boolean navigationIsBack()
	{
		return isBack;
	}

	@Override
	public void reset()
	{
		eventType = EVENT_TYPE_NONE;
		targetId = -1;
		targetType = -1;
		resultCode = -1;

		actionKeyPressed = false;
		fieldTypes = null;
		values = null;
		isBack = false;
	}
	
	public void setFileUploadNotificationEvent(
		int			inputFieldId,
		int			resultCodeParam,
		String		joiningUrl,
		String		fileNameInMessage
	)
	{
		reset();

		eventType = EVENT_TYPE_DELAYED_FILE_UPLOAD_NOTIFICATION;
		targetId = inputFieldId;
		resultCode = resultCodeParam;
		// values[0] is the joining URL and values[1] the file name, while the input field id goes
		// into targetId.
		values = new String[] { joiningUrl , fileNameInMessage };
	}
	
	public void setImpressionNavEvent(
		int			targetId,
		boolean		isBack
	)
	{
		reset();
		
		eventType = EVENT_TYPE_IMPRESSION_NAVIGATION;
		this.targetId = targetId;
		this.isBack = isBack;
	}

	public void setKeyMappedEvent(
		int			targetId,
		int			targetType
	)
	{
		reset();

		eventType = EVENT_TYPE_DELAYED_KEYMAPPED;
		this.targetId = targetId;
		this.targetType = targetType;
	}

	/**
	 * Same as reset: the kind becomes EVENT_TYPE_NONE, which isNullEvent reports.
	 */
	public void setNullEvent()
	{
		reset();
	}

	public void setTextEntrySubmissionEvent(
		int			formId,
		boolean		actionKeyPressed,
		byte[]		fieldTypes,
		String[]	values
	)
	{
		reset();

		eventType = EVENT_TYPE_DELAYED_TEXT_ENTRY_SUBMISSION;
		// The form id is read back through getTargetId and getImpressionId.
		targetId = formId;
		this.actionKeyPressed = actionKeyPressed;
		this.fieldTypes = fieldTypes;
		this.values = values;
	}
}
