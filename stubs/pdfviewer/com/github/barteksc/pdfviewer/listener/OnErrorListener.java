/*
 * Stand-in for the PDF viewer (stubs/pdfviewer): told when a document cannot be read.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
	void onError(Throwable t);
}
