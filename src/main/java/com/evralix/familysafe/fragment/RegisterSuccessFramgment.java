/*
 * Confirms the registration and leads on to account activation. When tagged for an email
 * registration it names the address the code went to; otherwise the layout's text stays. The Next
 * button replaces everything in register_content with ActivateAccountFragment and passes the same
 * "userName" and "password" arguments on. Arguments must be set before the fragment is shown.
 */
package com.evralix.familysafe.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evralix.familysafe.R;

/**
 * Tells that the account is registered (for an email account, that the code was sent to it) and
 * leads on to the activation. It reads "userName" and "password" from its arguments and passes
 * them on.
 */
public class RegisterSuccessFramgment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the view to register_content itself.
        View view = inflater.inflate(R.layout.fragment_register_success, container, false);
        // The form tags an email registration TAG_REGISTER_SUCCESS and a phone one
        // TAG_REGISTER_CAPTCHA.
        if ("TAG_REGISTER_SUCCESS".equals(getTag())) {
            ((TextView) view.findViewById(R.id.tv_register_success_message)).setText(
                    getString(R.string.text_register_success_code_sent,
                            getArguments().getString("userName")));
        }
        view.findViewById(R.id.btn_register_success_next).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivateAccountFragment activate = new ActivateAccountFragment();
                        // A copy, so the activation fragment gets its own Bundle with the same
                        // keys.
                        activate.setArguments(new Bundle(getArguments()));
                        // Replacing takes the form and this fragment out of register_content.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.fragment_open_from_right,
                                        R.anim.fragment_open_to_left)
                                .replace(R.id.register_content, activate).commit();
                    }
                });
        return view;
    }
}
