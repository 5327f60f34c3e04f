/*
 * Shows a PDF fetched from the URL in the "LINK" extra, with the "TITLE" extra as the screen
 * title. onCreate shows a progress dialog and starts a background task that opens an HTTP
 * connection. When the task finishes it closes the dialog, then either hands the stream to the PDF
 * view or shows a toast. The toolbar's download item saves the same URL into the public Downloads
 * folder through DownloadManager, once storage write permission is held.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public class PdfViewerActivity extends AppCompatActivity {

    PDFView pdfView;
    ProgressDialog progressDialog;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        //Enable up button
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);


        //Initialize variables
        setTitle(getIntent().getStringExtra("TITLE"));
        // Kept in a field because both the viewer task and download use it.
        url = getIntent().getStringExtra("LINK");
        pdfView = findViewById(R.id.pdfView);
        // Shown until the task finishes or the activity is destroyed, whichever comes first.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        //Pdf read
        new RetrievedPdfFromUrl().execute(url);


    }

    @Override
    protected void onDestroy() {
        // Closes the dialog if the activity goes away while loading, so its window is not left
        // attached to a finished activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    class RetrievedPdfFromUrl extends AsyncTask<String, Void,
            InputStream> {
        @Override
        protected InputStream doInBackground(
                String... strings) {
            // we are using inputstream
            // for getting out PDF.
            InputStream inputStream = null;
            try {
                URL url = new URL(strings[0]);
                // below is the step where we are
                // creating our connection.
                HttpURLConnection urlConnection =
                        (HttpURLConnection) url.openConnection();
                // Only HTTP 200 yields a stream; any other code, like an IOException, hands null
                // to onPostExecute, which shows the toast.
                if (urlConnection.getResponseCode() == 200) {
                    // response is success.
                    // we are getting input stream from url
                    // and storing it in our variable.
                    inputStream =
                            new BufferedInputStream(urlConnection.getInputStream());
                }
            } catch (IOException e) {
                // on failure no stream is handed to the viewer
                return null;
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(
                InputStream inputStream) {
            // after the execution of our async
            // task we are loading our pdf in our pdf view.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (inputStream == null) {
                Toast.makeText(PdfViewerActivity.this, "Unable to load PDF", Toast.LENGTH_SHORT).show();
                return;
            }
            // The viewer reads the stream that is still open on the connection.
            pdfView.fromStream(inputStream).load();
        }
    }

    private void download(){
        // The file name is the title plus ".pdf", so a title "Rules" saves Rules.pdf in Downloads
        // and posts a notification when done.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                getIntent().getStringExtra("TITLE") + ".pdf");
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_pdf_viewer,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            PdfViewerActivity.this.finish();
            return true;
        }
        if(item.getItemId() == R.id.menuDownload){
            // When permission is denied, this tap only asks for it with request code 1000, and no
            // download starts.
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE} ,1000);
            }else{
                download();
            }
        }
        // Every item, including download, also goes through the superclass handler.
        return super.onOptionsItemSelected(item);
    }
}
