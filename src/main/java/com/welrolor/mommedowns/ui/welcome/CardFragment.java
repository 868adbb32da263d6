/*
 * Inflates one card and fills its title and text from two string arrays at the position stored in
 * its arguments. The card view is kept so the shadow transformer can raise and scale it.
 */
package com.welrolor.mommedowns.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrolor.mommedowns.R;

/**
 * One onboarding card: the title and text at its position.
 */
public class CardFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    private View mCardView;

    /**
     * This is where the position argument is set, so onCreateView needs the fragment to have been
     * built here.
     */
    public static CardFragment newInstance(int position) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card, container, false);
        // The position must be a valid index into both welcome_card_titles and welcome_card_texts.
        int position = getArguments().getInt(ARG_POSITION);
        mCardView = view.findViewById(R.id.cardView);
        ((TextView) view.findViewById(R.id.tvCardTitle)).setText(getResources().getStringArray(R.array.welcome_card_titles)[position]);
        ((TextView) view.findViewById(R.id.tvCardText)).setText(getResources().getStringArray(R.array.welcome_card_texts)[position]);
        return view;
    }

    /**
     * Null until onCreateView has run.
     */
    public View getCardView() {
        return mCardView;
    }
}
