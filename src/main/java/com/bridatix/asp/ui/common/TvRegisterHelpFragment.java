/*
 * Inflates the TV help page and numbers the steps of its two sections with the shared step-number
 * format string. Nothing else in the layout is changed.
 */
package com.bridatix.asp.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.sdk.samsunglink.R;

public class TvRegisterHelpFragment extends Fragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.registerhelpfragment_tv, container, false);

        final TextView registerTVSection1Number1 = (TextView) rootView.findViewById(R.id.registered_tv_help_section1_number1);
        final TextView registerTVSection1Number2 = (TextView) rootView.findViewById(R.id.registered_tv_help_section1_number2);
        final TextView registerTVSection1Number3 = (TextView) rootView.findViewById(R.id.registered_tv_help_section1_number3);
        final TextView registerTVSection2Number1 = (TextView) rootView.findViewById(R.id.registered_tv_help_section2_number1);
        final TextView registerTVSection2Number2 = (TextView) rootView.findViewById(R.id.registered_tv_help_section2_number2);
        final TextView registerTVSection2Number3 = (TextView) rootView.findViewById(R.id.registered_tv_help_section2_number3);

        // The first section's steps are numbered 1 to 3.
        registerTVSection1Number1.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 1));
        registerTVSection1Number2.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 2));
        registerTVSection1Number3.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 3));

        // The second section restarts its numbering at 1 instead of continuing from 4.
        registerTVSection2Number1.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 1));
        registerTVSection2Number2.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 2));
        registerTVSection2Number3.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 3));

        return rootView;
    }

}
