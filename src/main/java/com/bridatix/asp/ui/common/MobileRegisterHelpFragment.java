/*
 * Inflates the mobile-device help page, numbers its three steps with a shared format string, and
 * picks two illustration images by region. The images stay as the layout defines them unless the
 * stored chinaCSC flag is set or the default language is Chinese; a Korean language then replaces
 * them again.
 */
package com.bridatix.asp.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.sdk.samsunglink.R;

import java.util.Locale;

public class MobileRegisterHelpFragment extends Fragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.registerhelpfragment_mobile, container, false);

        final TextView registeredPhoneTabletNumber1 = (TextView) rootView.findViewById(R.id.registered_phone_tablet_help_number1);
        final TextView registeredPhoneTabletNumber2 = (TextView) rootView.findViewById(R.id.registered_phone_tablet_help_number2);
        final TextView registeredPhoneTabletNumber3 = (TextView) rootView.findViewById(R.id.registered_phone_tablet_help_number3);

        // The shared format string gets the step number, 1, 2 or 3, as its only argument.
        registeredPhoneTabletNumber1.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 1));
        registeredPhoneTabletNumber2.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 2));
        registeredPhoneTabletNumber3.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 3));

        final ImageView marketingImage1 = (ImageView) rootView.findViewById(R.id.marketing_image1);
        final ImageView marketingImage2 = (ImageView) rootView.findViewById(R.id.marketing_image2);

        final Locale locale = Locale.getDefault();
        // The flag is read from the private preferences file "slpf_pref_20" and is false when
        // missing. Locale.CHINA.getLanguage() is "zh", so any Chinese-language locale matches,
        // whatever its country.
        if (this.getActivity().getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE).getBoolean("chinaCSC", false) || locale.getLanguage().equals(
                Locale.CHINA.getLanguage())) {
            marketingImage1.setImageResource(R.drawable.register_img_02_ch);
            marketingImage2.setImageResource(R.drawable.register_img_03_ch);
        }
        // This check runs after the Chinese one, so a Korean language with chinaCSC set ends with
        // the Korean images.
        if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
            marketingImage1.setImageResource(R.drawable.register_img_02_ko);
            marketingImage2.setImageResource(R.drawable.register_img_03_ko);
        }

        return rootView;
    }

}
