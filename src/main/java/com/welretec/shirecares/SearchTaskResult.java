/*
 * Holds one search result's text, page number and highlight boxes in final fields; the static get
 * and set share a single most recent result.
 */
package com.welretec.shirecares;

import android.graphics.RectF;

class SearchTaskResult {
	public final int pageNumber;
	public final String txt;
	public final RectF searchBoxes[];
	SearchTaskResult(String _txt, int _pageNumber, RectF _searchBoxes[]) {
		txt = _txt;
		pageNumber = _pageNumber;
		searchBoxes = _searchBoxes;
	}
	public static SearchTaskResult get() {
		return singleton;
	}
	public static void set(SearchTaskResult r) {
		singleton = r;
	}
	private static SearchTaskResult singleton;
}
