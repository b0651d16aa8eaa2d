/*
 * Shows a PDF form in a full-screen viewer, with a share popup for printing or emailing it. When
 * the launching intent carries a PDF_URL extra, DownloadTask fetches the file into the app's local
 * program_info folder and then calls initState. Without that extra, a bundled form whose file name
 * is built from prefered_language is shown, and a language overlay opens first if UserManager has
 * no saved language. initState sets pdfFilePath, loads it into the PDFView and calls createUI to
 * build the page counter and share menu. The print and email actions later read pdfFilePath, url
 * and pdfTitle.
 */
package com.welretec.shirecares;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetApplicationActivity extends Activity implements View.OnClickListener, OnPageChangeListener {

    /**
     * Activity reference used as the context for the language overlay dialog.
     */
    Context ctx;
    String url;
    String pdfTitle;
    String prefered_language;
    UserManager uCred;
    ProgressBar progressIndicator = null;
    private ShireCaresApp appContext = null;
    private AlertDialog.Builder mAlertBuilder;
    /**
     * Path of the PDF being shown. It is null until initState runs, and the print action reads it
     * to build its file URI.
     */
    String pdfFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ctx = this;
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppBaseTheme);
        mAlertBuilder = new AlertDialog.Builder(this);
        // A null PDF_URL selects the bundled-form path below instead of a download.
        url = getIntent().getStringExtra("PDF_URL");
        appContext = (ShireCaresApp) getApplicationContext();
        setContentView(R.layout.get_application);
        TextView headerTitle = (TextView) findViewById(R.id.titleView);
        Typeface type = Typeface.createFromAsset(headerTitle.getContext().getAssets(), "fonts/HelveticaNeueBold.ttf");
        headerTitle.setTypeface(type);

        // Download path: the header shows the title and the spinner stays up until DownloadTask
        // finishes. The PDFView is not loaded until DownloadTask's onPostExecute calls initState.
        if(url != null)
        {
            pdfTitle = getIntent().getStringExtra("PDF_TITLE");
            headerTitle.setText(pdfTitle);

            progressIndicator = (ProgressBar) findViewById(R.id.pdf_download_indicator);
            progressIndicator.setVisibility(View.VISIBLE);
            new DownloadTask().execute(url);
        }
        else
        {
            uCred = UserManager.getInstance();
            prefered_language = "en";
            headerTitle.setText("Application");
            // prefered_language is assigned before initState because initState builds the bundled
            // file name from it.
            initState(savedInstanceState);
            // Until a language is chosen, the overlay asks for the one the form is mailed in.
            if (uCred.getLanguage(this) == null)
                showLanguagePreferences();
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        updatePageNumView(page, pageCount);
    }

    /**
     * Shows the language chooser as a translucent full-screen dialog. Back cancels it and finishes
     * the activity, so the form is not reached without pressing OK.
     */
    public void showLanguagePreferences() {

        final Dialog overlayview = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
        overlayview.setContentView(R.layout.overlay_view);
        final TextView headerText = (TextView)overlayview.findViewById(R.id.overlayHeader);
        appContext.setHeaderFont(headerText);
        addButtonListener(overlayview);
        overlayview.show();

        overlayview.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    overlayview.cancel();
                    GetApplicationActivity.this.finish();
                    return true;
                }
                // Return true to consume event
                // Return false to let the event carry forward

                return false;
            }
        });
    }

    /**
     * On OK, the tag of the checked radio button is used as the language code and saved through
     * UserManager. onCreate then reruns with a null bundle to rebuild the screen, and the overlay
     * is dismissed.
     */
    public void addButtonListener(final Dialog overlayview){
        final RadioGroup radioGroupId = (RadioGroup)overlayview.findViewById(R.id.radioLanguageGroup);
        Button btn= (Button)overlayview.findViewById(R.id.okBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = radioGroupId.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton)overlayview.findViewById(selectedId);
                prefered_language = (String) radioButton.getTag();
                uCred.setLanguage(prefered_language);
                uCred.saveOtherCredentials(GetApplicationActivity.this);
                // Rerunning onCreate resets the content view and reloads the form; the null bundle
                // means no saved file name is restored.
                GetApplicationActivity.this.onCreate(null);
                overlayview.dismiss();
            }
        });
    }

    @Override
    public void onPause() {
        cancelPendingTasks();
        super.onPause();
    }

    private enum LinkState {DEFAULT, HIGHLIGHT, INHIBIT}

    private String mFileName;
    private PDFView pdfView;
    /**
     * Task handle checked by cancelPendingTasks; onPause cancels whatever it holds.
     */
    public AsyncTask<Object, Void, Boolean> DownloadTask;

    /**
     * Cancels the held task, allowing its thread to be interrupted. Does nothing when the field is
     * null.
     */
    public void cancelPendingTasks() {
        if (DownloadTask != null) {
            DownloadTask.cancel(true);
        }
    }

    /**
     * Copies assets docs/Application_<lang>.pdf into the app's private files directory under the
     * same name, but only when new File(outputpath) does not exist. Any existing private copy is
     * overwritten. An IOException is printed and the copy is abandoned.
     */
    private void copyFileToOutputPathIfNotExists(String outputpath) {
        if (!new File(outputpath).exists()) {

            try {
                String filePath = "Application_"+prefered_language+".pdf";
                InputStream ins = getAssets().open("docs/" + filePath);
                OutputStream out = openFileOutput(filePath, MODE_PRIVATE);

                // The copy runs in 1024-byte chunks; for example, a 2500-byte asset is written as
                // 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int read;
                while((read = ins.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                ins.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the PDF to show, points the viewer at it and rebuilds the overlay UI. It is called
     * from onCreate for the bundled form and from DownloadTask after a successful download.
     */
    private void initState(Bundle savedInstanceState) {

        // Only the file name is restored from a saved bundle.
        if (savedInstanceState != null && savedInstanceState.containsKey("FileName")) {
            mFileName = savedInstanceState.getString("FileName");
        }

        // The viewer is looked up once and reused when initState runs again.
        if (pdfView == null)
            pdfView = (PDFView) findViewById(R.id.pdfView);

        if (url == null)
        {
            // With language "en" this gives Application_en.pdf.
            String filePath = "Application_"+prefered_language+".pdf";

            // A copy in the local program_info folder is preferred over the bundled one.
            pdfFilePath = appContext.getLocalFilePath() + "program_info/" + filePath;
            File pdffile = new File(pdfFilePath);

            // When there is no program_info copy, the form falls back to the private files
            // directory, filled from the asset; with "en" that is <filesDir>/Application_en.pdf.
            if (!pdffile.exists()) {
                String outputpath = "file:///android_asset/docs/" + filePath;
                copyFileToOutputPathIfNotExists(outputpath);

                pdfFilePath = getFilesDir() + "/" + filePath;
            } else {
                // When a program_info copy exists, any private-files copy of the same name is
                // deleted, so only one copy remains.
                File file = new File(getFilesDir()+"/"+filePath);
                if (file.exists())
                {
                    file.delete();
                }
            }
        }
        else
        {
            // Uses the same name DownloadTask writes to; a title "My Form" gives
            // program_info/MyForm.pdf.
            pdfFilePath = appContext.getLocalFilePath() + "program_info/" + pdfTitle.replaceAll(" ", "") + ".pdf";
        }

        Uri uri = Uri.fromFile(new File(pdfFilePath));

        // A media-store content URI is replaced by the file path held in its _data column.
        if (uri.toString().startsWith("content://media/external/file"))
        {
            Cursor cursor = getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
            if (cursor.moveToFirst())
            {
                uri = Uri.parse(cursor.getString(0));
            }
        }

        // A load error shows an alert whose Dismiss button finishes the activity. Page changes go
        // to onPageChanged, pages fit both width and height, and snapping with fling moves one
        // page per swipe.
        pdfView.fromUri(uri)
                .onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        final AlertDialog alert = mAlertBuilder.create();
                        alert.setTitle(R.string.open_failed);
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GetApplicationActivity.this.finish();
                            }
                        });
                        alert.show();
                    }
                })
                .onPageChange(this)
                .autoSpacing(true)
                .pageFitPolicy(FitPolicy.BOTH)
                .pageSnap(true)
                .pageFling(true)
                .load();

        SearchTaskResult.set(null);
        // createUI inflates and adds a new buttons overlay each time initState runs.
        createUI(savedInstanceState);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})

    public void createUI(final Bundle savedInstanceState)
    {
        makeButtonsView();

        LayoutInflater inflator = getLayoutInflater();
        View optionsLayout = inflator.inflate(R.layout.share_options, null);

        Button printBtn = (Button) optionsLayout.findViewById(R.id.btnPrint);
        appContext.setHelveticaFont(printBtn);
        Button emailBtn = (Button) optionsLayout.findViewById(R.id.btnEmail);
        appContext.setHelveticaFont(emailBtn);

        shareMenu = new PopupWindow(optionsLayout);
        shareMenu.setWindowLayoutMode(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        shareButton = (ImageButton) findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!shareMenu.isShowing())
                {
                    shareMenu.showAsDropDown(v);
                }
                else
                    shareMenu.dismiss();
            }

        });

        // The popup is closed before the print dialog opens so the two do not overlap.
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMenu.dismiss();
                showPrintAlert();
            }
        });

        // For a downloaded PDF, the email screen gets the title with every "PI" removed and
        // trimmed, plus the source URL; for example, "Guide PI" becomes "Guide". For the bundled
        // form, it starts with no extras.
        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMenu.dismiss();

                Intent sendEmail = new Intent(GetApplicationActivity.this, SendEmailActivity.class);

                if(url != null)
                {
                    sendEmail.putExtra("PDF_TITLE", pdfTitle.replace("PI", "").trim());
                    sendEmail.putExtra("URL", url);
                }

                GetApplicationActivity.this.startActivity(sendEmail);
            }
        });

        // The overlay is stacked above the viewer inside the PDF frame, on a white background.
        FrameLayout layout = (FrameLayout) findViewById(R.id.pdfFrameLayout);
        layout.addView(mButtonsView);
        layout.setBackgroundColor(Color.WHITE);
    }

    private PopupWindow shareMenu;
    private ImageButton shareButton;

    /**
     * Closes an open share popup before the default back handling finishes the activity.
     */
    @Override public void onBackPressed()
    {
        if (shareMenu != null && shareMenu.isShowing()) {
            shareMenu.dismiss();
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Records the flag only while the page counter is still hidden, that is, before any page
        // change.
        if (mPageNumberView != null && mPageNumberView.getVisibility() == View.INVISIBLE)
            savedInstanceState.putBoolean("ButtonsHidden", true);
    }

    private TextView mPageNumberView;
    private View mButtonsView;

    /**
     * The viewer reports pages from zero, so page 0 of 12 shows "1/12". The first call also makes
     * the counter visible.
     */
    void updatePageNumView(int page, int pageCount) {
        mPageNumberView.setVisibility(View.VISIBLE);
        mPageNumberView.setText(String.format("%d/%d", page+1, pageCount));
    }

    /**
     * Inflates the overlay and keeps the counter hidden until the first page change.
     */
    void makeButtonsView() {
        mButtonsView = getLayoutInflater().inflate(R.layout.buttons, null);
        mPageNumberView = (TextView)mButtonsView.findViewById(R.id.pageNumber);
        mPageNumberView.setVisibility(View.INVISIBLE);
    }
    /**
     * Print dialog: "More Info" opens a help page in the browser. "Continue" sends pdfFilePath as
     * a file URI of type application/pdf to PrintDialogActivity.
     */
    void showPrintAlert(){
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("Print")
                .setMessage("You can print this document on a printer that is registered to Google Cloud.")
                .setPositiveButton("More Info", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uriUrl = Uri.parse("http://support.google.com/cloudprint/");
                        Intent moreInfoIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(moreInfoIntent);
                    }
                })
                .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri path = Uri.fromFile(new File(pdfFilePath));
                        Intent intent = new Intent(GetApplicationActivity.this, PrintDialogActivity.class);
                        intent.setDataAndType(path, "application/pdf");
                        intent.putExtra("title", "Patient Support Application");
                        startActivity(intent);
                    }
                })
                .create();

        alert.show();
    }

    /**
     * Click handler for views whose tag holds a number. Tag 1 shows the print dialog and any other
     * number opens the email screen with no extras; a non-numeric tag throws
     * NumberFormatException. The page counter is set to GONE first.
     */
    @Override
    public void onClick(View v) {
        shareMenu.dismiss();
        mPageNumberView.setVisibility(View.GONE);
        int shareTag = Integer.parseInt(v.getTag().toString());
        if(shareTag == 1)
        {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle("Print")
                    .setMessage("You can print this document on a printer that is registered to Google Cloud.")
                    .setPositiveButton("More Info", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uriUrl = Uri.parse("http://support.google.com/cloudprint/");
                            Intent moreInfoIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
                            startActivity(moreInfoIntent);
                        }
                    })
                    .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(GetApplicationActivity.this, PrintDialogActivity.class);
                            Uri path = Uri.fromFile(new File(pdfFilePath));
                            // Logs the decoded path that is about to be printed.
                            Log.i("", Uri.decode(path.getEncodedPath()));
                            intent.setDataAndType(path, "application/pdf");
                            intent.putExtra("title", "Patient Support Application");
                            startActivity(intent);
                        }
                    })
                    .create();

            alert.show();
        }
        else
            startActivity(new Intent(this, SendEmailActivity.class));
    }

    /**
     * Downloads the PDF at the given URL into program_info on a background thread, then loads it
     * on the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected void onPreExecute() {

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;

            // Caps the spinner at a quarter of the shorter screen side; on a 1080x1920 screen that
            // is at most 270 px each way.
            progressIndicator.measure(View.MeasureSpec.makeMeasureSpec(Math.min(width, height) / 4, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(Math.min(width, height) / 4, View.MeasureSpec.AT_MOST));
            progressIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {
            try {
                URL url = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                String path = appContext.getLocalFilePath() + "program_info/";
                File dir = new File(path);
                if(!dir.exists())
                    dir.mkdirs();

                path += pdfTitle.replaceAll(" ", "") + ".pdf";
                Log.i("PDF Download", path);

                FileOutputStream output = new FileOutputStream(path);

                InputStream input = connection.getInputStream();

                byte data[] = new byte[Constants.BUFFER_SIZE];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.close();
                input.close();
                return true;
            } catch (IOException ie) {
                Log.e("log_tag", "Error: " + ie);
                return false;
            }
        }

        @Override
        protected void onPostExecute (Boolean result) {
            progressIndicator.setVisibility(View.GONE);

            if(result)
                initState(null);
        }
    }

}
