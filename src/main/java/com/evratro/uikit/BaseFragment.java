package com.evratro.uikit;

/**
 * The same class as com.evratro.BaseFragment, under the name the settings fragments import.
 */
public class BaseFragment extends com.evratro.BaseFragment {
}
