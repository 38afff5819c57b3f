package com.pelsavio.ds.platform.objects.ui;

/**
 * The localized heights of a screen's windows (CommonBean.Height), handed to extensions that write
 * parts of a screen.
 */
public interface IHeight {
}
