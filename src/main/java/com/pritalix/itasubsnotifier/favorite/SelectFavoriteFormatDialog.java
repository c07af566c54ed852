/*
 * Shows a multi-choice list of every VideoFormat for one release, with the formats that release
 * contains already ticked. On OK it stores one favorite row per ticked format through
 * FavoriteOpenHelper.addSeries. A ticked format the release lacks is stored as an EmptyRelease of
 * the same title. After a save the application rechecks notifications and then starts the fetch
 * service or refreshes the activity pages. On cancel or an empty selection the optional CheckBox
 * is unticked and the listener gets false.
 */
package com.pritalix.itasubsnotifier.favorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;

import com.pritalix.itasubsnotifier.ItasubsnotifierActivity;
import com.pritalix.itasubsnotifier.ItasubsnotifierApplication;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.release.EmptyRelease;
import com.pritalix.itasubsnotifier.release.Release;
import com.pritalix.itasubsnotifier.release.VideoFormat;

public class SelectFavoriteFormatDialog extends DialogFragment
{
	public static final String DIALOG_TAG = "Dialog per selezionare il formato preferito";
	private Activity boundActivity;
	private FavoriteOpenHelper favoriteDB;
	private Release release;
	private CheckBox favoriteCheck;

	/**
	 * Receives true only after at least one format was saved, false on cancel or an empty
	 * selection.
	 */
	public interface DialogResultListener
	{
		public void onDialogDismissed(boolean dismissedWithSelection);
	}

	private DialogResultListener dialogListener;

	/**
	 * The framework re-creates a dialog left open through this constructor, after a rotation or a
	 * restart. The release and the database are not kept, so onCreate closes it.
	 */
	public SelectFavoriteFormatDialog()
	{
	}

	public SelectFavoriteFormatDialog(final Activity activity, final FavoriteOpenHelper favDB, final Release rel)
	{
		this.boundActivity = activity;
		this.favoriteDB = favDB;
		this.release = rel;
	}

	/**
	 * The CheckBox is unticked whenever the dialog closes without saving anything.
	 */
	public SelectFavoriteFormatDialog(final Activity activity, final FavoriteOpenHelper favDB, final CheckBox favoriteCheck, final Release releaseToAdd)
	{
		this(activity, favDB, releaseToAdd);
		this.favoriteCheck = favoriteCheck;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (release == null)
		{
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final AlertDialog.Builder dialogBuilder;
		final boolean[] enabledFormat;
		final CharSequence[] formatNames;
		final VideoFormat[] completeFormats;

		dialogBuilder = new AlertDialog.Builder(boundActivity);
		completeFormats = VideoFormat.values();
		enabledFormat = new boolean[completeFormats.length];
		// For an EmptyRelease every format starts unticked, since it carries no formats.
		if (!(release instanceof EmptyRelease))
			for (int i = 0; i < completeFormats.length; i++)
			{
				if (release.isResolutionInRel(completeFormats[i]))
					enabledFormat[i] = true;
			}

		formatNames = new CharSequence[completeFormats.length];
		for (int i = 0; i < completeFormats.length; i++)
			formatNames[i] = completeFormats[i].getLabels()[0];

		// AlertDialog updates enabledFormat in place as items are toggled, so the empty listener
		// is enough and the OK handler reads the final choice from that array.
		dialogBuilder.setTitle(R.string.add_series_dialog_title).setMultiChoiceItems(formatNames, enabledFormat, new DialogInterface.OnMultiChoiceClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, final int which, final boolean isChecked)
			{
			}
		}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				boolean formatSelected = false;
				for (int i = 0; i < enabledFormat.length; i++)
					if (enabledFormat[i])
					{
						formatSelected = true;
						// For an EmptyRelease the second test is never evaluated, so every ticked
						// format gets a placeholder row.
						if (release instanceof EmptyRelease || release.isResolutionInRel(completeFormats[i]))
							favoriteDB.addSeries(release, completeFormats[i]);
						else
						{
							final EmptyRelease emptyRel = new EmptyRelease(release.getSeriesTitle());
							favoriteDB.addSeries(emptyRel, completeFormats[i]);
						}
					}

				// The cast needs the host to be ItasubsnotifierActivity for the refresh branch; an
				// EmptyRelease instead starts the application's fetch service.
				if (formatSelected)
				{
					final ItasubsnotifierApplication context = (ItasubsnotifierApplication) getActivity().getApplication();
					context.checkNotifications();
					if (release instanceof EmptyRelease)
					{
						context.startFetchReleaseService();
					}
					else
					{
						((ItasubsnotifierActivity) getActivity()).refreshEveryPage();

					}
					if (dialogListener != null)
						dialogListener.onDialogDismissed(true);
				}
				else
				{
					setFavoriteCheckStatus(false);
					if (dialogListener != null)
						dialogListener.onDialogDismissed(false);
				}
				dialog.dismiss();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				setFavoriteCheckStatus(false);
				if (dialogListener != null)
					dialogListener.onDialogDismissed(false);
				dialog.dismiss();
			}
		});

		return dialogBuilder.create();
	}

	public void setOnDialogDismissed(final DialogResultListener dialogResultListener)
	{
		dialogListener = dialogResultListener;
	}

	/**
	 * Does nothing when the dialog was built without a CheckBox.
	 */
	private void setFavoriteCheckStatus(boolean status)
	{
		if (favoriteCheck != null)
			favoriteCheck.setChecked(status);

	}
}
