package com.prinotra.android.BestieCam;

import android.view.View;
import android.view.ViewGroup;

/**
 * Forwards a thumbnail click, with the index, row, column and container captured at creation, to
 * PTourMaker.handleTabClick.
 */
public final class TourClickListener implements View.OnClickListener {
    public final PTourMaker m_tourMaker;
    public final int m_index;
    public final ViewGroup m_container;
    public final int m_row, m_column;

    public TourClickListener(PTourMaker tourMaker, int index, int row, int column, ViewGroup container) {
        m_tourMaker = tourMaker;
        m_index = index;
        m_row = row;
        m_column = column;
        m_container = container;
    }

    @Override
    public final void onClick(View thumbView) {
        PTourMaker.handleTabClick(m_tourMaker, m_index, m_row, m_column, m_container, thumbView);
    }
}
