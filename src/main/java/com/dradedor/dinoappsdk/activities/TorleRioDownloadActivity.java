/*
 * Downloads the file named by the PDFFILEURL extra into the app's files directory on a worker
 * thread, behind a themed progress screen. The caller starts it for a result: RESULT_OK once the
 * whole body is written, or a toast and finish on any failure.
 */
package com.dradedor.dinoappsdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.domains.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TorleRioDownloadActivity extends TorleRioBaseActivity{

    public final static String EXTRA_PDFFILEURL = "PDFFILEURL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        ((TextView) findViewById(R.id.txt_download)).setTextColor(Configuration.getInstance(getApplicationContext()).getMainColor());
        // Tinting is best-effort. Any failure, such as a missing indeterminate drawable, leaves
        // the default color.
        try {
            ((ProgressBar) findViewById(R.id.progressbar_download)).getIndeterminateDrawable().setColorFilter(Configuration.getInstance(getApplicationContext()).getSecondaryColor(), PorterDuff.Mode.SRC_IN);
        }
        catch (Exception e){}

        downloadFile(getIntent().getStringExtra(EXTRA_PDFFILEURL));
    }

    public void downloadFile(String fileUrl){

        final Intent returnIntent = new Intent();

        new Thread(new Runnable() {

            public void run() {
                HttpURLConnection connection = null;
                InputStream in = null;
                FileOutputStream fileOutputStream = null;
                File file = null;
                try {
                    connection = (HttpURLConnection) new URL(fileUrl).openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    in = connection.getInputStream();

                    // The stored name is the text after the last slash, so a URL ending in
                    // /docs/guide.pdf is saved as guide.pdf. A query string that contains no slash
                    // stays part of the name.
                    String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);

                    file = new File(getFilesDir(), fileName);

                    // createNewFile returns false when a file of that name already exists, so
                    // downloading the same name a second time goes to the error path instead of
                    // overwriting.
                    if(!file.createNewFile()){
                        throw new Exception();
                    }

                    fileOutputStream = new FileOutputStream(file);

                    // Copies in 1 MiB chunks until read reports the end of the stream.
                    byte[] buffer = new byte[1024 * 1024];
                    int len = 0;
                    while ((len = in.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, len);
                    }

                    fileOutputStream.flush();
                    fileOutputStream.close();

                    Thread.sleep(500);

                    // The result intent carries no data, so the file can only be found again as
                    // the files directory plus the name taken from the URL.
                    TorleRioDownloadActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                    });

                } catch (Exception e) {

                    e.printStackTrace();
                    // A download cut short leaves no partial file of its own, so a retry fetches
                    // it again.
                    if (fileOutputStream != null) {
                        file.delete();
                    }

                    TorleRioDownloadActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Erreur lors du téléchargement du fichier", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });

                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                } finally {
                    try {
                        if (fileOutputStream != null) fileOutputStream.close();
                        if (in != null) in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // disconnect runs after the streams are closed, whether the copy succeeded or
                    // failed.
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Back does nothing here, so the screen closes only through the worker thread's success or
     * failure callbacks.
     */
    @Override
    public void onBackPressed() {
    }
}
