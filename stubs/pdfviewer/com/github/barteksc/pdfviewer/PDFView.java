/*
 * Stand-in for the PDF viewer (stubs/pdfviewer): the served viewer renders pages with native
 * libraries built for Android devices only. This view draws no pages; it reads the document with
 * PDFBox, reports its page count through the page-change listener and a missing or broken file
 * through the error listener, both on the main thread after load(), as the viewer does.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PDFView extends View {

	public PDFView(Context context, AttributeSet set) {
		super(context, set);
	}

	public Configurator fromUri(Uri uri) {
		return new Configurator(uri);
	}

	public class Configurator {
		private final Uri uri;
		private OnErrorListener onErrorListener;
		private OnPageChangeListener onPageChangeListener;

		private Configurator(Uri uri) {
			this.uri = uri;
		}

		public Configurator onError(OnErrorListener onErrorListener) {
			this.onErrorListener = onErrorListener;
			return this;
		}

		public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
			this.onPageChangeListener = onPageChangeListener;
			return this;
		}

		public Configurator autoSpacing(boolean autoSpacing) {
			return this;
		}

		public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
			return this;
		}

		public Configurator pageSnap(boolean pageSnap) {
			return this;
		}

		public Configurator pageFling(boolean pageFling) {
			return this;
		}

		public void load() {
			Runnable report;
			try {
				final int pageCount = countPages();
				report = new Runnable() {
					public void run() {
						if (onPageChangeListener != null)
							onPageChangeListener.onPageChanged(0, pageCount);
					}
				};
			} catch (final Exception e) {
				report = new Runnable() {
					public void run() {
						if (onErrorListener != null)
							onErrorListener.onError(e);
					}
				};
			}
			new Handler(Looper.getMainLooper()).post(report);
		}

		private int countPages() throws Exception {
			InputStream in = getContext().getContentResolver().openInputStream(uri);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
			PDDocument document = Loader.loadPDF(bytes.toByteArray());
			try {
				return document.getNumberOfPages();
			} finally {
				document.close();
			}
		}
	}
}
