/*
 * Shows a titled list of send destinations and reports the one tapped to the hosting activity.
 * Boolean arguments decide which items appear. Each click handler turns the tapped position into
 * an index into a fixed destination array, shifting it when an item is left out. The callback
 * receives the fragment's own arguments back, so the caller can continue the send with the same
 * data. The host must implement the listener interface, which onAttach casts to.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.android.sdk.samsunglink.R;

public class HomeSyncDialogFragment extends DialogFragment {

	/**
	 * Index order matters: SHARED is 0, PERSONAL 1 and PRIVATE 2. The click handlers below compute
	 * positions in this array.
	 */
	private static final HomeSyncDestination[] destinations = { HomeSyncDestination.SHARED, HomeSyncDestination.PERSONAL, HomeSyncDestination.PRIVATE };

	public interface HomeSyncDialogFragmentListener {
		public void onDestinationSelected(HomeSyncDestination destination, Bundle sendArgs);
	}

	private HomeSyncDialogFragmentListener listener;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// An activity not implementing the interface fails here with a ClassCastException.
		listener = (HomeSyncDialogFragmentListener) activity;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		boolean hidePersonal;
		boolean sourcePersonal;
		boolean sourcePersonalORPrivate ;
		boolean fromFileTab ;
		
		// Arguments must be set before the dialog is shown. Keys that are absent read as false,
		// which selects the last branch of each choice below.
		final Bundle args = this.getArguments();
		hidePersonal = args.getBoolean("HOMESYNC_HIDEPRIVATE");
		sourcePersonal = args.getBoolean("HOMESYNC_SOURCEPERSONAL");
		sourcePersonalORPrivate = args.getBoolean("HOMESYNC_SOURCEPRIVATE");
		fromFileTab = args.getBoolean("HOMESYNC_FROMFILETAB");
		boolean ownTransfer = args.getBoolean("HOMESYNC_OWNTRANSFER");

		
		builder.setTitle(R.string.send_to_homesync);
		
		if (ownTransfer) {
			// Not from the file tab: all three items are shown, so the tapped position equals the
			// array index.
			if (!fromFileTab) {
				builder.setItems(new CharSequence[] { getString(R.string.homesync_others_shared), getString(R.string.homesync_others_personal), getString(R.string.homesync_others_encrypted) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								listener.onDestinationSelected(destinations[which], getArguments());
							}
						});
			} else if (sourcePersonalORPrivate) {
				// Shared and personal only, so positions 0 and 1 map straight onto SHARED and
				// PERSONAL.
				builder.setItems(new CharSequence[] { getString(R.string.homesync_others_shared), getString(R.string.homesync_others_personal) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						listener.onDestinationSelected(destinations[which], getArguments());
					}
				});

			} else if (sourcePersonal) {
				builder.setItems(new CharSequence[] { getString(R.string.homesync_others_shared), getString(R.string.homesync_others_encrypted) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Personal is omitted, so position 1 (encrypted) skips an index
								// and maps to destinations[2], PRIVATE. Position 0 stays SHARED.
								if (which == 1) {
									listener.onDestinationSelected(destinations[which + 1], getArguments());
								} else {
									listener.onDestinationSelected(destinations[which], getArguments());
								}
							}
						});
			} else { // sourceShare

				builder.setItems(new CharSequence[] { getString(R.string.homesync_others_personal), getString(R.string.homesync_others_encrypted) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Shared is omitted, so every position shifts by one: 0 gives
								// PERSONAL and 1 gives PRIVATE.
								listener.onDestinationSelected(destinations[which + 1], getArguments());
							}
						});
			}
		} else {
			// Despite its name, hidePersonal drops the third, encrypted item. In both lists the
			// position maps directly onto the array.
			builder.setItems(hidePersonal ? new CharSequence[] { getString(R.string.homesync_others_shared), getString(R.string.homesync_others_personal) } : new CharSequence[] {
					getString(R.string.homesync_others_shared), getString(R.string.homesync_others_personal), getString(R.string.homesync_others_encrypted) },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							listener.onDestinationSelected(destinations[which], getArguments());
						}
					});
		}
		return builder.create();
	}
}
