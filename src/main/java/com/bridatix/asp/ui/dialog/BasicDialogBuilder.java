/*
 * Builds a Bundle of dialog options through chained setters and attaches it as the arguments of a
 * platform or support DialogFragment when the dialog is shown, so every setter must run before a
 * show call. Each fragment owns a DialogDelegate that reads those arguments back. The delegate
 * builds either a custom-layout dialog, when the theme's is_ui_theme attribute is true, or a stock
 * AlertDialog. It records which button was pressed and, on dismissal, reports that button to a
 * ResultListener and may finish the hosting activity. showForResultWithExtras picks the fragment
 * type and the result route from the listener's runtime type: a fragment receives the result as
 * target fragment, and an activity receives it through flags and a request code stored in the
 * arguments.
 */
package com.bridatix.asp.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.samsung.android.sdk.samsunglink.R;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for easily creating and displaying a basic dialog. There are also
 * convenience methods in {@link BasicDialogs} which make it even
 * easier to display dialog for some common situations.
 */
public class BasicDialogBuilder {
	/**
	 * Shared by the builder, the delegate and both fragment classes to log skipped shows,
	 * swallowed show failures and dismissals that cannot deliver a result.
	 */
	private static final Logger logger = LoggerFactory.getLogger(BasicDialogBuilder.class);
	
	/**
	 * Argument keys that the delegate reads back from the fragment's arguments;
	 * ChinaFriendlyBasicDialogBuilder repeats the message keys as literal strings, so changing a
	 * value here silently breaks that subclass.
	 */
	private static final String ARG_CUSTOM_VIEW_ID = "ARG_CUSTOM_VIEW_ID";
	private static final String ARG_MESSAGE_ID = "ARG_MESSAGE_ID";
	private static final String ARG_MESSAGE = "ARG_MESSAGE";
	private static final String ARG_MESSAGE_ARGS = "ARG_MESSAGE_ARGS";
	private static final String ARG_TITLE_ID = "ARG_TITLE_ID";
	private static final String ARG_TITLE = "ARG_TITLE";
	private static final String ARG_POSITIVE_BUTTON_ID = "ARG_POSITIVE_BUTTON_ID";
	private static final String ARG_NEUTRAL_BUTTON_ID = "ARG_NEUTRAL_BUTTON_ID";
	private static final String ARG_NEGATIVE_BUTTON_ID = "ARG_NEGATIVE_BUTTON_ID";
	private static final String ARG_CANCELABLE = "ARG_CANCELABLE";
	private static final String ARG_CANCELED_ON_TOUCH_OUTSIDE = "ARG_CANCELED_ON_TOUCH_OUTSIDE";
	private static final String ARG_FINISH_ACTIVITY_ON_DISMISS = "ARG_FINISH_ACTIVITY_ON_DISMISS";
	private static final String ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE = "ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE";
	private static final String ARG_SEND_RESULT_TO_FRAGMENT = "ARG_SEND_RESULT_TO_FRAGMENT";
	private static final String ARG_SEND_RESULT_TO_ACTIVITY = "ARG_SEND_RESULT_TO_ACTIVITY";
	private static final String ARG_RESULT_ACTIVITY_REQUEST_CODE = "ARG_RESULT_ACTIVITY_REQUEST_CODE";
	private static final String ARG_EXTRAS = "ARG_EXTRAS";

	/**
	 * Default factory returning plain fragment instances; show and showForResultWithExtras obtain
	 * every fragment through it.
	 */
	private FragmentFactory fragmentFactory = new FragmentFactory() {
		@Override
		public final BasicDialogFragment createFragment() {
			return new BasicDialogFragment();
		}

		@Override
		public final SupportBasicDialogFragment createSupportFragment() {
			return new SupportBasicDialogFragment();
		}
	};
	
	/**
	 * Accumulates all options and becomes the fragment's arguments at show time; keys never set
	 * fall back to the defaults used in createDialog.
	 */
	private final Bundle args = new Bundle();
	
	/**
	 * Points the custom view at the sign-in confirmation layout; createDialog inflates it into the
	 * custom frame, or passes it as the AlertDialog's view.
	 */
	public final BasicDialogBuilder setSigninConfirmationView() {
	    args.putInt(ARG_CUSTOM_VIEW_ID, R.layout.external_signin_confirmation_dialog);
	    return this;
	}

	/**
	 * Message id and literal message are kept mutually exclusive, so whichever setter runs last
	 * wins; createDialog prefers a nonzero id over the text.
	 */
	public final BasicDialogBuilder setMessageId(int messageId) {
		args.putInt(ARG_MESSAGE_ID, messageId);
		args.remove(ARG_MESSAGE);
		return this;
	}

	public final BasicDialogBuilder setMessage(CharSequence message) {
		args.putCharSequence(ARG_MESSAGE, message);
		args.remove(ARG_MESSAGE_ID);
		return this;
	}
	
	/**
	 * Stored as a Serializable array and used only as format arguments for the message id; e.g.
	 * setMessageId(id).setMessageArgs(3) yields context.getString(id, 3), while a literal message
	 * ignores them.
	 */
	public final BasicDialogBuilder setMessageArgs(Object... args) {
		this.args.putSerializable(ARG_MESSAGE_ARGS, args);
		return this;
	}

	public final BasicDialogBuilder setTitleId(int titleId) {
		args.putInt(ARG_TITLE_ID, titleId);
		args.remove(ARG_TITLE);
		return this;
	}

	/**
	 * Stores a null title and drops the id, so the custom layout hides its title row and the
	 * AlertDialog gets a null title; this overrides the title id preset by
	 * BasicDialogs.newBuilder.
	 */
	public final BasicDialogBuilder clearTitle() {
		args.putCharSequence(ARG_TITLE, null);
		args.remove(ARG_TITLE_ID);
		return this;
	}

	/**
	 * Zero means no button: createDialog hides or omits every button whose id is 0.
	 */
	public final BasicDialogBuilder setPositiveButtonId(int buttonId) {
		args.putInt(ARG_POSITIVE_BUTTON_ID, buttonId);
		return this;
	}
	
	public final BasicDialogBuilder setNegativeButtonId(int buttonId) {
		args.putInt(ARG_NEGATIVE_BUTTON_ID, buttonId);
		return this;
	}
	
	/**
	 * When never called, createDialog treats the dialog as cancelable.
	 */
	public final BasicDialogBuilder setCancelable(boolean cancelable) {
		args.putBoolean(ARG_CANCELABLE, cancelable);
		return this;
	}
	
	/**
	 * Sets the finish flag and the code passed to Activity.setResult, which runs after any
	 * listener has been notified.
	 */
	public final BasicDialogBuilder setFinishActivityOnDismiss(int resultCode) {
		args.putBoolean(ARG_FINISH_ACTIVITY_ON_DISMISS, true);
		args.putInt(ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE, resultCode);
		return this;
	}
	
	/**
	 * Sets whether the hosting activity finishes on dismiss; false keeps it open.
	 */
	public final BasicDialogBuilder setFinishActivityOnDismiss(boolean finish) {
		// Keeps any result code stored by the int overload; without one, the code read on
		// dismissal is 0.
		args.putBoolean(ARG_FINISH_ACTIVITY_ON_DISMISS, finish);
		return this;
	}
	
	/**
	 * Displays the dialog without sending a result to a {@link ResultListener}.
	 */
	public final void show(FragmentManager fragmentManager, String tag) {
		// Sets neither send flag, so dismissal notifies no listener and only the finish-on-dismiss
		// option still applies.
		BasicDialogFragment f = fragmentFactory.createFragment();
		f.setArguments(args);
		f.show(fragmentManager, tag);
	}
	
	/**
	 * Same as showForResultWithExtras without extras, except that an IllegalStateException thrown
	 * while showing is logged and swallowed, so the caller cannot tell whether the dialog
	 * appeared.
	 */
	public final void showForResult(ResultListener listener, int requestCode, String tag) {
	    // Log the exception without its stack trace.
	    try {
	        showForResultWithExtras(listener, requestCode, tag, null);
        } catch (IllegalStateException e) {
            logger.error("IllegalStateException error in support library");
        }
	}

	/**
	 * Displays the dialog. The result will be sent to the {@link ResultListener}
	 * via {@link ResultListener#onDialogResult(int, int, Bundle)}.
	 * @param listener the listener that will get the result
	 * @param tag an optional tag to display with the dialog (useful if the listener is an Activity)
	 */
	public final void showForResultWithExtras(ResultListener listener, int requestCode,
	        String tag, Bundle extras) throws IllegalStateException {
	    // Extras come back to the listener as the third argument of onDialogResult; with null
	    // extras, the listener receives whatever ARG_EXTRAS already holds, or null.
	    if (extras != null)
	        args.putBundle(ARG_EXTRAS, extras);
	    // Order matters: FragmentActivity extends Activity, so it is tested before the plain
	    // Activity branch; otherwise a support activity would get a platform fragment on its
	    // platform manager.
	    if (listener instanceof Fragment) {
	        BasicDialogFragment f = fragmentFactory.createFragment();
	        f.setArguments(args);
	        Fragment targetFragment = (Fragment)listener;
	        // Tells onDialogDismissed to send the result to getTargetFragment, with the request
	        // code stored by setTargetFragment.
	        f.getArguments().putBoolean(ARG_SEND_RESULT_TO_FRAGMENT, true);
	        f.setTargetFragment(targetFragment, requestCode);
	        f.show(targetFragment.getFragmentManager(), tag);
	    } else
        if (listener instanceof android.support.v4.app.Fragment) {
            // A support listener needs the support DialogFragment, shown on the support manager of
            // the target.
            SupportBasicDialogFragment f = fragmentFactory.createSupportFragment();
            f.setArguments(args);
            android.support.v4.app.Fragment targetFragment = (android.support.v4.app.Fragment)listener;
            f.getArguments().putBoolean(ARG_SEND_RESULT_TO_FRAGMENT, true);
            f.setTargetFragment(targetFragment, requestCode);
            f.show(targetFragment.getFragmentManager(), tag);
	    } else
        if (listener instanceof FragmentActivity) {
            SupportBasicDialogFragment f = fragmentFactory.createSupportFragment();
            f.setArguments(args);
            FragmentActivity activity = (FragmentActivity)listener;
            // Activities cannot be target fragments, so the request code travels in the arguments
            // and the hosting activity becomes the listener on dismissal.
            f.getArguments().putBoolean(ARG_SEND_RESULT_TO_ACTIVITY, true);
            f.getArguments().putInt(ARG_RESULT_ACTIVITY_REQUEST_CODE, requestCode);
            f.show(activity.getSupportFragmentManager(), tag);
	    } else
        if (listener instanceof Activity) {
            BasicDialogFragment f = fragmentFactory.createFragment();
            f.setArguments(args);
            Activity activity = (Activity)listener;
            f.getArguments().putBoolean(ARG_SEND_RESULT_TO_ACTIVITY, true);
            f.getArguments().putInt(ARG_RESULT_ACTIVITY_REQUEST_CODE, requestCode);
            f.show(activity.getFragmentManager(), tag);
	    } else {
	        // Anything else, including null, is rejected before a dialog is created.
	        throw new IllegalArgumentException("listener must be either a Fragment or an Activity");
	    }
	}
	
	/**
	 * Creation hook for the two fragment types used by the show methods.
	 */
	public interface FragmentFactory {
		BasicDialogFragment createFragment();
		SupportBasicDialogFragment createSupportFragment();
	}
	
	/**
	 * Internal implementation class that does heavy lifting
	 */
    static final class DialogDelegate implements DialogInterface.OnClickListener {
		/**
		 * Default result: a dismissal without a button press, such as back or cancel, is reported
		 * as BUTTON_NEGATIVE.
		 */
		private int selectedButton = DialogInterface.BUTTON_NEGATIVE;
		
		/**
		 * Reads every option from args; the dialog variable is final so the custom button
		 * listeners can pass it to onClick.
		 */
		public final Dialog createDialog(final Context context, final Bundle args) {
		    final Dialog dialog;
		    
		    TypedValue typedValue = new TypedValue();
		    int[] attribute = new int[] { R.attr.is_ui_theme };
		    // Reads the boolean theme attribute is_ui_theme, defaulting to false, to choose
		    // between the custom layout and a stock AlertDialog.
		    TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
		    boolean isUiApp = array.getBoolean(0, false);
		    // recycle returns the TypedArray to the system, so it must not be read afterwards.
		    array.recycle();
		    
		    if (isUiApp) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        // The custom layout supplies its own title row, message, custom frame and button
		        // row; the AlertDialog only hosts it as a view.
		        View contentView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.basic_dialog_uiapp, null, false);
		        builder.setView(contentView);
		        builder.setCancelable(args.getBoolean(ARG_CANCELABLE, true));
		        dialog = builder.create();

		        View titleLayout = contentView.findViewById(R.id.title_layout);
		        TextView titleText = (TextView) contentView.findViewById(R.id.title);
		        // Title precedence: a nonzero id, then nonempty text; otherwise the whole title
		        // row is hidden.
		        int titleId = args.getInt(ARG_TITLE_ID);
                if (titleId != 0) {
                    titleLayout.setVisibility(View.VISIBLE);
                    titleText.setText(titleId);
                } else if (StringUtils.isNotEmpty(args.getCharSequence(ARG_TITLE))) {
                    titleLayout.setVisibility(View.VISIBLE);
                    titleText.setText(args.getCharSequence(ARG_TITLE));
                } else
                    titleLayout.setVisibility(View.GONE);
		        
	            int messageId = args.getInt(ARG_MESSAGE_ID);
	            TextView messageText = (TextView) contentView.findViewById(R.id.message_text);
	            if (messageId != 0) {
	                Object[] messageArgs = (Object[])args.getSerializable(ARG_MESSAGE_ARGS);
	                // Format arguments are applied only when stored; without them the plain string
	                // is used.
	                messageText.setText(messageArgs != null ? context.getString(messageId, messageArgs) : context.getString(messageId));
	            } else {
	                // With neither id nor text this sets null, leaving the message view empty.
	                messageText.setText(args.getCharSequence(ARG_MESSAGE));
	            }
	            
	            int customViewId = args.getInt(ARG_CUSTOM_VIEW_ID);
	            FrameLayout customLayout = (FrameLayout) contentView.findViewById(R.id.custom_layout);
                if (customViewId != 0) {
                    customLayout.setVisibility(View.VISIBLE);
                    // The custom view is inflated without a parent and then added to the frame.
                    customLayout.addView(((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(customViewId, null));
                } else
                    customLayout.setVisibility(View.GONE);
	            
	            Button negativeButton = (Button) contentView.findViewById(R.id.basic_negative_button);
                View divider1 = contentView.findViewById(R.id.basic_divider_1);
                Button neutralButton = (Button) contentView.findViewById(R.id.basic_neutral_button);
                View divider2 = contentView.findViewById(R.id.basic_divider_2);
                Button positiveButton = (Button) contentView.findViewById(R.id.basic_positive_button);
	            // Tracks whether any button remains, so the empty button row can be hidden
	            // afterwards.
	            boolean isButtonVisible = false;
	            
	            // Buttons are handled positive, neutral, negative, and later branches re-show
	            // dividers hidden earlier: with no positive but a neutral button, divider2 is
	            // hidden and then shown again; with no neutral but a negative button, divider1 is
	            // hidden and then restored.
	            int positiveButtonId = args.getInt(ARG_POSITIVE_BUTTON_ID);
	            if (positiveButtonId != 0) {
	                isButtonVisible = true;
	                positiveButton.setText(positiveButtonId);
                    // These are plain view buttons, not AlertDialog buttons, so each listener
                    // forwards to the delegate's onClick, which records the button and dismisses.
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogDelegate.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                } else {
                    divider2.setVisibility(View.GONE);
                    positiveButton.setVisibility(View.GONE);
                }
	            
	            int neutralButtonId = args.getInt(ARG_NEUTRAL_BUTTON_ID);
	            if (neutralButtonId != 0) {
	                isButtonVisible = true;
	                neutralButton.setText(neutralButtonId);
	                divider2.setVisibility(View.VISIBLE);
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogDelegate.this.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                    });
                } else {
                    neutralButton.setVisibility(View.GONE);
                    divider1.setVisibility(View.GONE);
                }
	            
	            int negativeButtonId = args.getInt(ARG_NEGATIVE_BUTTON_ID);
	            if (negativeButtonId != 0) {
	                isButtonVisible = true;
	                negativeButton.setText(negativeButtonId);
	                divider1.setVisibility(View.VISIBLE);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogDelegate.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });

                    
                } else {
                    negativeButton.setVisibility(View.GONE);
                }
	            
	            // Comparing with false means no button id was nonzero.
	            if (isButtonVisible == false)
	                contentView.findViewById(R.id.button_layout).setVisibility(View.GONE);
	            dialog.show();
	            
	            // An absent key yields false, so touching outside does not dismiss unless the
	            // argument is set.
	            dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE));
		    } else {
                // Stock path: AlertDialog.Builder lays out the title, message, buttons and custom
                // view itself.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                int titleId = args.getInt(ARG_TITLE_ID);
                if (titleId != 0) {
                    builder.setTitle(titleId);
                } else {
                    // May pass null, which gives a dialog without a title.
                    builder.setTitle(args.getCharSequence(ARG_TITLE));
                }
                
                int messageId = args.getInt(ARG_MESSAGE_ID);
                if (messageId != 0) {
                    Object[] messageArgs = (Object[])args.getSerializable(ARG_MESSAGE_ARGS);
                    builder.setMessage(messageArgs != null ? context.getString(messageId, messageArgs) : context.getString(messageId));
                } else {
                    builder.setMessage(args.getCharSequence(ARG_MESSAGE));
                }
                
                int positiveButtonId = args.getInt(ARG_POSITIVE_BUTTON_ID);
                // The delegate is registered directly as the button listener, so onClick receives
                // the same BUTTON_* constants as on the custom path.
                if (positiveButtonId != 0)
                    builder.setPositiveButton(positiveButtonId, this);
                
                int negativeButtonId = args.getInt(ARG_NEGATIVE_BUTTON_ID);
                if (negativeButtonId != 0)
                    builder.setNegativeButton(negativeButtonId, this);
                
                int neutralButtonId = args.getInt(ARG_NEUTRAL_BUTTON_ID);
                if (neutralButtonId != 0)
                    builder.setNeutralButton(neutralButtonId, this);
                
                int customViewId = args.getInt(ARG_CUSTOM_VIEW_ID);
                if (customViewId != 0) {
                    builder.setView(((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(customViewId, null));
                }
                
                builder.setCancelable(args.getBoolean(ARG_CANCELABLE, true));
                // builder.show creates and displays the dialog in one step.
                dialog = builder.show();
                dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE));
            }
		    
			return dialog;
		}
		
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			selectedButton = which;
			dialog.dismiss();
		}
		
		/**
		 * Returns early, delivering no result and finishing nothing, when the activity is null or
		 * when the fragment route is chosen but the target is gone; with neither send flag set
		 * there is no callback, but finish-on-dismiss still applies.
		 */
		public final void onDialogDismissed(DialogInterface dialogInterface, Bundle args, Object targetFragment, int targetRequestCode, Activity activity) {
		    final Object target; // either a Fragment or an Activity
		    int requestCode = 0;
		    if (activity == null) {
		        logger.warn("activity is null when dismissing dialog {}", dialogInterface);
		        return;
		    }
			if (args.getBoolean(ARG_SEND_RESULT_TO_FRAGMENT)) {
				if (targetFragment == null) {
                    logger.warn("targetFragment is null when dismissing dialog {}", dialogInterface);
                    return;
				} else {
					target = targetFragment;
					requestCode = targetRequestCode;
				}
			} else
		        if (args.getBoolean(ARG_SEND_RESULT_TO_ACTIVITY)) {
		        	target = activity;
		            requestCode = args.getInt(ARG_RESULT_ACTIVITY_REQUEST_CODE);
		        } else {
		            target = null;
		        }
			
			if (target != null) {
				// The cast holds because the target is the fragment or activity passed as listener
				// to showForResultWithExtras; the extras may be null.
				ResultListener listener = (ResultListener)target;
				listener.onDialogResult(requestCode, selectedButton, args.getBundle(ARG_EXTRAS));
			}
			
			// Runs after the listener callback, so the listener sees the result before the
			// activity finishes.
			if (args.getBoolean(ARG_FINISH_ACTIVITY_ON_DISMISS)) {
				int resultCode = args.getInt(ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE);
				activity.setResult(resultCode);
				activity.finish();
			}
		}
		
	}
	
	/**
	 * Implementation of DialogFragment that delegates the work to {@link DialogDelegate}.
	 */
    public static class BasicDialogFragment extends android.app.DialogFragment {
		/**
		 * One delegate per fragment instance keeps selectedButton between onClick and onDismiss of
		 * that fragment.
		 */
		private final DialogDelegate delegate = new DialogDelegate();
		
		@Override
		public void show(android.app.FragmentManager manager, String tag) {
			// Refuses a second dialog under a tag already in the manager, so BasicDialogs.show
			// called twice with the same message id displays the dialog only once.
			if (manager.findFragmentByTag(tag) != null) {
				logger.warn("Ignoring call to show dialog because a fragment with tag {} already exists", tag);
			} else {
				try {
				    // A failure here is logged without a stack trace and the dialog is simply not
				    // shown.
				    super.show(manager, tag);
                } catch (IllegalStateException e) {
                    // Log the exception without its stack trace.
                    logger.error("IllegalStateException error in support library");
                }
			}
		}

		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The hosting activity serves as the context for theme lookup, inflation and strings.
            return delegate.createDialog(getActivity(), getArguments());
        }

		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			// super runs first, so the base fragment finishes its own dismissal before the result
			// is delivered.
			super.onDismiss(dialogInterface);
			
			delegate.onDialogDismissed(dialogInterface, getArguments(), getTargetFragment(), getTargetRequestCode(), getActivity());
		}
	}
	
    /**
     * Implementation of DialogFragment that delegates the work to {@link DialogDelegate}.
     */
    public static final class SupportBasicDialogFragment extends DialogFragment {
        private final DialogDelegate delegate = new DialogDelegate();
        
        @Override
        public final void show(android.support.v4.app.FragmentManager manager, String tag) {
            // Same duplicate-tag check, but an IllegalStateException here propagates;
            // showForResult is where it gets caught.
            if (manager.findFragmentByTag(tag) != null) {
                logger.warn("Ignoring call to show dialog because a fragment with tag {} already exists", tag);
            } else {
                super.show(manager, tag);
            }
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            return delegate.createDialog(getActivity(), getArguments());
        }

        @Override
        public final void onDismiss(DialogInterface dialogInterface) {
            super.onDismiss(dialogInterface);
            
            // Support variant of the same dismissal path.
            delegate.onDialogDismissed(dialogInterface, getArguments(), getTargetFragment(), getTargetRequestCode(), getActivity());
        }
    }
}
