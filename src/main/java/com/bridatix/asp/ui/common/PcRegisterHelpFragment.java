/*
 * Inflates the PC help page, numbers its four steps, and fills in the download site text. The site
 * is one of two string resources, chosen by the chinaCSC flag in shared preferences. It is shown
 * both inside a description sentence and on its own as a link line.
 */
package com.bridatix.asp.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.sdk.samsunglink.R;

public class PcRegisterHelpFragment extends Fragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.registerhelpfragment_pc, container, false);

        final TextView registerPCNumber1 = (TextView) rootView.findViewById(R.id.register_pc_help_number1);
        final TextView registerPCNumber2 = (TextView) rootView.findViewById(R.id.register_pc_help_number2);
        final TextView registerPCNumber3 = (TextView) rootView.findViewById(R.id.register_pc_help_number3);
        final TextView registerPCNumber4 = (TextView) rootView.findViewById(R.id.register_pc_help_number4);

        // Steps are numbered 1 to 4 with the same format string the other help pages use.
        registerPCNumber1.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 1));
        registerPCNumber2.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 2));
        registerPCNumber3.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 3));
        registerPCNumber4.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 4));

        // the download site shown depends on the China CSC preference
        final TextView desctext2 = (TextView) rootView.findViewById(R.id.register_pc_help_text2);
        final TextView baseUrlText = (TextView) rootView.findViewById(R.id.register_link);
        // Uses the same preferences file and key as the mobile help page, with false when the key
        // is absent.
        final boolean is_china = this.getActivity().getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE).getBoolean("chinaCSC", false);
        if (is_china) {
            // The same URL string fills the description's format placeholder and the separate link
            // view, so both always show the same site.
            desctext2.setText(getString(R.string.intro_register_pc_description_2, getString(R.string.base_url_chn)));
            baseUrlText.setText(getString(R.string.base_url_chn));
        } else {
            desctext2.setText(getString(R.string.intro_register_pc_description_2, getString(R.string.base_url)));
            baseUrlText.setText(getString(R.string.base_url));
        }
        return rootView;
    }
}
