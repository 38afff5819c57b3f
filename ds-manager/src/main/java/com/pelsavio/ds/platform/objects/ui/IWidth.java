package com.pelsavio.ds.platform.objects.ui;

/**
 * The localized widths of a screen's controls (CommonBean.Width), handed to extensions that write
 * parts of a screen.
 */
public interface IWidth {
}
