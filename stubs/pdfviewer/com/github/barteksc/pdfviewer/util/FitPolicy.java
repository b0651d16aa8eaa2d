/*
 * Stand-in for the PDF viewer (stubs/pdfviewer): how pages fit the view.
 */
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
	WIDTH, HEIGHT, BOTH
}
