package com.beldarel.andreuccicodrive;

import android.view.View;
import android.view.ViewGroup;

/**
 * Shown on the first open: the help pages, then the licence agreement that EulaFragment fills.
 */
public class Welcome extends ScreenSlideActivity {

    @Override
    protected int pageCount() {
        return texts.length + 1;
    }

    @Override
    protected View createPage(ViewGroup container, int position) {
        if (position < texts.length) {
            return super.createPage(container, position);
        }
        return getLayoutInflater().inflate(R.layout.agreement_page, container, false);
    }
}
