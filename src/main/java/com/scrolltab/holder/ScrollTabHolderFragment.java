package com.scrolltab.holder;

import com.base.fragment.BaseListFragment;

/**
 * List tab that keeps its page in pagePosition; its subclass reports its scrolls with it in its own
 * setupScrollListener.
 */
public abstract class ScrollTabHolderFragment extends BaseListFragment {

	protected int pagePosition;
}
