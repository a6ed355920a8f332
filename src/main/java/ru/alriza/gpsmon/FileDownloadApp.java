/*
 * Downloads an update package over HTTPS into a folder on external storage and then hands the
 * saved file to the system installer. The constructor builds and executes an AsyncTask at once.
 * onPreExecute shows a horizontal progress dialog. doInBackground streams the response to disk and
 * publishes byte counts, which onProgressUpdate turns into a percentage. onPostExecute either
 * reports the stored error or launches the install intent, while the dialog's button cancels the
 * same task through the field that holds it.
 */
package ru.alriza.gpsmon;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.xmlpull.v1.XmlPullParserFactory;

public class FileDownloadApp {
	
	XmlPullParserFactory factory;
	/**
	 * Kept in a field so the dialog's button listener can check and cancel this very task.
	 */
	AsyncTask<String, Integer, Void> at;
	String LOG_TAG = "myLogs";
	ContentValues cv = new ContentValues();
	ProgressDialog pd;
	Context cnx;
	// путь к каталогу закачки файла
	File dir = new File(Environment.getExternalStorageDirectory()
			+ "/appFile");

	/**
	 * Constructing the object is enough to start the download; url reaches doInBackground as
	 * params[0] through execute.
	 */
	public FileDownloadApp(String url, Context cnx) {
		
		ProgressDialog progressDialog = new ProgressDialog(cnx);

		this.cnx = cnx;
		
		at = new AsyncTask<String, Integer, Void>() {

			// Set on the worker thread by any caught exception and read in onPostExecute to choose
			// between the error path and the install path.
			private Exception m_error = null;

			@Override
			protected void onPreExecute() {
				progressDialog.setMessage("Загрузка ...");
				progressDialog.setCancelable(false);
				progressDialog.setMax(100);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Отмена",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only a running task is cancelled, so a press after the download
								// has finished does nothing.
								if (at.getStatus() == AsyncTask.Status.RUNNING) {
									at.cancel(true);
									Toast.makeText(FileDownloadApp.this.cnx, "Обновление отменено.",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(String... params) {

				try {
					int count;
					// имена файлов, из которых состоит закачка
					String files[] = { "GPS.apk" };
					for (String item : files) {
						if (isCancelled())
							break;

						URL sUrl = new URL(params[0]);

						// проверка сертификатов средствами платформы
						installDefaultTlsContext();
						
						// The cast needs an https address; an http URL yields a plain connection,
						// and the ClassCastException lands in the general catch below as m_error.
						HttpsURLConnection httpUrlConnection = (HttpsURLConnection)sUrl.openConnection();
						httpUrlConnection.setHostnameVerifier(hostnameVerifier);
						httpUrlConnection.setRequestMethod("GET");
						httpUrlConnection.setDoOutput(false);
						// подключаемся к серверу
						httpUrlConnection.connect();

						// файл, в который будет закачка
						File file = new File(dir + "/" + item);

						// Creates or truncates the file; the folder must already exist, which
						// onclickbtn in TpList arranges before constructing this class.
						FileOutputStream fileOutputStream = new FileOutputStream(file);

						// поток для чтения с сервера
						InputStream input = httpUrlConnection.getInputStream();

						// вычисляем длину
						final int lenghtOfFile = httpUrlConnection.getContentLength();

						int total = 0;

						byte data[] = new byte[1024];
						// read returns -1 at end of stream, ending the loop; each chunk of up to
						// 1024 bytes is written and the running total published.
						while ((count = input.read(data)) > 0) {
							// записываем данные в файл
							fileOutputStream.write(data, 0, count);
							total += count;

							// публикуем данные об обновлении
							publishProgress(total, lenghtOfFile);
						}

						fileOutputStream.close();
						input.close();
					}

					if (isCancelled())
						// закачка отменена
						return null;

				} catch (MalformedURLException e) {
					e.printStackTrace();
					m_error = e;
				} catch (IOException e) {
					e.printStackTrace();
					m_error = e;
				} catch (Exception e) {
					e.printStackTrace();
					m_error = e;
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// values are bytes so far and content length, so 256 of 1024 gives 0.25 × 100 = 25
				// on the 0..100 scale set in onPreExecute.
				progressDialog.setProgress((int) (((float) values[0] / values[1]) * 100));
			}

			@Override
			protected void onPostExecute(Void result) {
				if (m_error != null) {
						m_error.printStackTrace();
						// On failure the dialog is left open showing the exception message.
						progressDialog.setMessage(" ОШИБКА! " + m_error.getMessage());
						Toast.makeText(FileDownloadApp.this.cnx, "Ошибка загрузки", Toast.LENGTH_LONG).show();
				}
                else {
                	// provide intent for installing file
                	Intent intent = new Intent(Intent.ACTION_VIEW);
 	                // ACTION_VIEW with the package-archive MIME type hands the file written by
 	                // doInBackground (dir plus GPS.apk) to the installer.
 	                intent.setDataAndType(
	                Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/appFile/GPS.apk")),
	                "application/vnd.android.package-archive");
	                FileDownloadApp.this.cnx.startActivity(intent);
	                progressDialog.setMessage("Приложение загруженно");
					progressDialog.hide();
					progressDialog.dismiss();
					Toast.makeText(FileDownloadApp.this.cnx, "Приложение загруженно", Toast.LENGTH_LONG).show();
					}
			}
		}.execute(url);
		

	}
	
	HostnameVerifier hostnameVerifier = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {

            // проверка имени хоста средствами платформы
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
	
	private static void installDefaultTlsContext() {
		// Install a TLS context that uses the platform's default trust managers
		try {
			// Null key and trust managers make init use the platform defaults. The factory becomes
			// the default for every later HttpsURLConnection in the process. A failure is only
			// printed, leaving the previous default in place.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
