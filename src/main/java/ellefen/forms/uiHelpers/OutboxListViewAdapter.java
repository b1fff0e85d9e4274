/*
 * Shows an outbox list whose items are either applications, drawn as a section header with the
 * form name, or instances, drawn with name, status icon, message and last-edited time. The
 * caller's list is read by position, and each item's runtime type decides the layout. getView
 * reuses a recycled row only when its tag holder matches that layout and inflates a fresh row
 * otherwise.
 */
package ellefen.forms.uiHelpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ellefen.forms.R;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.instances.Instance;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Rows mix EllefenApplication headers with Instance rows. Any item that is not a
 * EllefenApplication is cast to Instance.
 */
public class OutboxListViewAdapter extends BaseAdapter
{
	/**
	 * Holder for header rows; the tag's holder type tells getView which layout a recycled row has.
	 */
	private static class DataHolderApplication
	{
		TextView	formName;
	}

	private static class DataHolderInstance
	{
		ImageView	imageView;
		TextView	firstLine;
		TextView	secondLine;
		TextView	submitError;
		/**
		 * The message's original colors, saved at inflation so each bind can undo a blue or black
		 * override left by an earlier item.
		 */
		ColorStateList	defaultErrorColors;
	}

	private ArrayList<Object>	submittedInstancesList;
	private LayoutInflater		layout;
	private Context				context;

	public OutboxListViewAdapter(Context context, ArrayList<Object> currentInstanceList)
	{
		super();
		this.context = context;
		// The caller's list is kept by reference, so changes made to it appear once the list is
		// refreshed.
		submittedInstancesList = currentInstanceList;
		layout = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return submittedInstancesList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return submittedInstancesList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DataHolderInstance holderInstance;
		DataHolderApplication holderApp;
		if (submittedInstancesList.get(position) instanceof EllefenApplication)
		{
			EllefenApplication application = (EllefenApplication) submittedInstancesList.get(position);
			// A recycled instance row carries the other holder type, so a header row is inflated
			// rather than casting its tag.
			if (convertView == null || convertView.getTag() instanceof DataHolderInstance)
			{
				convertView = layout.inflate(R.layout.outbox_formheader, null);

				holderApp = new DataHolderApplication();
				holderApp.formName = (TextView) convertView.findViewById(R.id.outbox_formName);

				convertView.setTag(holderApp);
			}
			else
				holderApp = (DataHolderApplication) convertView.getTag();

			holderApp.formName.setText(application.getName());
		}
		else
		{
			Instance item = (Instance) submittedInstancesList.get(position);

			if (convertView == null || convertView.getTag() instanceof DataHolderApplication)
			{
				holderInstance = new DataHolderInstance();

				convertView = layout.inflate(R.layout.outbox_instance, null);
				holderInstance.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				holderInstance.firstLine = (TextView) convertView.findViewById(R.id.firstLine);
				holderInstance.secondLine = (TextView) convertView.findViewById(R.id.additionalData);
				holderInstance.submitError = (TextView) convertView.findViewById(R.id.outbox_submitError);
				holderInstance.defaultErrorColors = holderInstance.submitError.getTextColors();

				convertView.setTag(holderInstance);
			}
			else
				holderInstance = (DataHolderInstance) convertView.getTag();

			holderInstance.firstLine.setText(item.getName());
			// Text and color are reset on every bind because a recycled row may still show another
			// instance's state.
			holderInstance.submitError.setText(item.getErrorMessage());
			holderInstance.submitError.setTextColor(holderInstance.defaultErrorColors);

			// The failure icon is the default; it is replaced below for submissions in progress
			// and unprocessed ones.
			holderInstance.imageView.setImageResource(R.drawable.outbox_fail);

			if (item.getInstanceType().equals(EllefenDBAdapter.InstanceTypes.SUBMIT_IN_PROGRESS))
			{
				holderInstance.submitError.setTextColor(Color.BLUE);
				holderInstance.submitError.setText(R.string.errsubmit_inprogress);
				holderInstance.imageView.setImageResource(R.drawable.outbox_progress);
			}
			else
			{
				// Unprocessed items are recognised by matching the message to the localized
				// resource text; a null message keeps the failure look.
				if ( item.getErrorMessage()!=null && item.getErrorMessage().equals(context.getString(R.string.errsubmit_unprocessed)))
				{
					holderInstance.submitError.setTextColor(Color.BLACK);
					holderInstance.imageView.setImageResource(R.drawable.outbox_offline);
				}
			}
				
			// The last-edited date must be in JDBC timestamp form; toLocaleString then formats it
			// for the device locale.
			Timestamp lastSubmitDate = Timestamp.valueOf(item.getLastEditedDate());

			holderInstance.secondLine.setText(lastSubmitDate.toLocaleString());
		}
		return convertView;
	}

}
