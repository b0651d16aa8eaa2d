/*
 * Stand-in for the PDF viewer (stubs/pdfviewer): told of the page shown (from 0) and the page count.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
	void onPageChanged(int page, int pageCount);
}
