/*
 * Swaps a BasicDialogFragment's message resource for text from ASPApplication.getChinaAwareString
 * before the base class builds the dialog. It moves the message id and arguments to its own keys
 * and stores the resolved text as the literal message, which the delegate uses once the id is
 * gone.
 */
package com.bridatix.asp.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;

/**
 * A special dialog builder for use in China; the message text is resolved
 * through the application's China-aware strings.
 */
public final class ChinaFriendlyBasicDialogBuilder {
    
    public static class ChinaFriendBasicDialogFragment extends BasicDialogBuilder.BasicDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            getResources();
            Bundle arguments = getArguments();
            
            int messageId = arguments.getInt("ARG_MESSAGE_ID");
            Object[] messageArgs = (Object[]) arguments.getSerializable("ARG_MESSAGE_ARGS");
            // A nonzero ARG_MESSAGE_ID marks the first call; later calls on the same arguments
            // find it removed and read the saved CHINA_ keys, so the text is resolved again each
            // time.
            if (messageId != 0) {
                arguments.putInt("CHINA_ARG_MESSAGE_ID", messageId);
                arguments.putSerializable("CHINA_ARG_MESSAGE_ARGS", messageArgs);
                
                arguments.remove("ARG_MESSAGE_ID");
                arguments.remove("ARG_MESSAGE_ARGS");
            } else {
                messageId = arguments.getInt("CHINA_ARG_MESSAGE_ID");
                messageArgs = (Object[]) arguments.getSerializable("CHINA_ARG_MESSAGE_ARGS");
            }
            
            final ASPApplication application = ServiceRegistry.getService(ASPApplication.class);
            arguments.putString("ARG_MESSAGE", application.getChinaAwareString(messageId, messageArgs));
            
            return super.onCreateDialog(savedInstanceState);
        }
        
    }
    
}
