/*
 * One page of the agreement screens: each fragment returns the view handed to newInstance. When
 * that view's id is agreementPage, it fills in the agreement text and wires the agree and decline
 * buttons. The text is read once from a raw resource into a static cache, prefetched in the
 * background from onCreate and read again while the view is built.
 */
package com.beldarel.andreuccicodrive;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.beldarel.andreuccicodrive.util.IoUtils;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.beldarel.andreuccicodrive.util.ThreadUtils;

public class EulaFragment extends Fragment {
    /**
     * Kept only in this field, not in the arguments Bundle, so a fragment whose field is null
     * shows an empty View.
     */
    View view;
    public static EulaFragment newInstance(int page, View view) {
        EulaFragment fragment = new EulaFragment();
        fragment.view = view;
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    private int pageIndex;
    private static String eulaText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getArguments().getInt("page");
        if (eulaText == null) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    loadEulaText(getActivity());
                }
            });
        }
    }

    /**
     * Synchronized so the background prefetch and the UI-thread call in onCreateView read the
     * resource only once; the later caller waits and gets the cached text.
     */
    public static synchronized String loadEulaText(Activity activity) {
        if (eulaText == null) {
            eulaText = IoUtils.readRawResource(activity, R.raw.eula_it);
        }
        return eulaText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = new View(getActivity());
        } else if (view.getId() == R.id.agreementPage) {
            Button agreeButton = (Button)view.findViewById(R.id.agreeButton);
            Button notAgreeButton = (Button)view.findViewById(R.id.notagreeButton);

            ((EditText) view.findViewById(R.id.agreementText)).setText(loadEulaText(getActivity()));

            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acceptance is stored and the host activity closed; declining stores false
                    // and leaves the screen open.
                    PreferencesHelper.putBoolean("AGREEMENT_ACCEPTED", true);
                    getActivity().finish();
                }
            });

            notAgreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferencesHelper.putBoolean("AGREEMENT_ACCEPTED", false);
                }
            });
        }



        return view;
    }


}
