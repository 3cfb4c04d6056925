/*
 * Sends one form-encoded POST on a background thread and passes the response bytes to a Handler.
 * doInBackground takes a server address, a request URL and a JSON string, posts the string as the
 * json_params field, and reads the body only on HTTP 200, counting bytes in the static
 * total/loaded fields. onPostExecute packs the bytes, a completeness flag from those counters and
 * the last status into one Message. For https servers, a per-server preference that
 * showCertificateWarning's positive button sets makes the connection use MyTrustManager and a
 * hostname verifier that accepts every name.
 */
package com.sybero.insights.ServerConnection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

public class MyHttpRequest extends AsyncTask<String,Void,byte[]> {

    /**
     * Return values of getInternetConnectionType, not of the request.
     */
    public static final int TYPE_MOBILE = 1;
    public static final int TYPE_WIFI = 2;
    public static final int TYPE_NOT_CONNECTED = -1;
    /**
     * Values of Message.arg1: COMPLETELY_LOADED when the loaded byte count equals the expected
     * total.
     */
    public static final int NOT_COMPLETELY_LOADED = 0;
    public static final int COMPLETELY_LOADED = 1;
    /**
     * Values of Message.arg2, taken from last_http_status.
     */
    public static final int HTTP_STATUS_OK = 0;
    public static final int HTTP_STATUS_SSL_ERROR = -1;
    /**
     * Static, so every instance shares them; each constructor resets both to 0 and onPostExecute
     * compares them.
     */
    public static long total_content_length;
    public static long loaded_content_length;
    /**
     * Starts equal to HTTP_STATUS_SSL_ERROR until the first doInBackground sets it to
     * HTTP_STATUS_OK.
     */
    private static int last_http_status = -1;
    Handler handler_callback;
    private Context context;

    /**
     * handler_callback receives the result in onPostExecute; if it is null, sendMessage throws and
     * the error is only logged.
     */
    public MyHttpRequest(Context context, Handler handler_callback) {
        this.handler_callback = handler_callback;
        this.context = context;
        total_content_length = 0;
        loaded_content_length = 0;
    }

    /*
     * GET THE TYPE OF THE CONNECTION
     */
    public static int getInternetConnectionType(Context context) {
        // Also the result when the lookup throws, because the exception is caught and this default
        // is returned.
        int connection_type = TYPE_NOT_CONNECTED;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
                // Any connected network whose type is not Wi-Fi is reported as mobile.
                connection_type = TYPE_MOBILE;
                if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                    connection_type = TYPE_WIFI;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorManager.log(context, "Undefined Error", ex);
        }
        return connection_type;
    }

    @Override
    protected byte[] doInBackground(String... params) {

        // Stays empty if the request fails before the answer is copied, so the handler gets an
        // empty array rather than null.
        byte[] output = new byte[0];

        try {

            // Exactly three params are required; otherwise null reaches onPostExecute as msg.obj.
            if (params.length != 3) return null;

            String server_address = params[0];
            String request_url = params[1];
            String json_params = params[2];

            ArrayList<Byte> byte_list_answer = new ArrayList<>();
            // Reset before each request; only the SSLException branch changes it afterwards.
            last_http_status = HTTP_STATUS_OK;

            try {

                // Example: {"a":1} is sent as json_params=%7B%22a%22%3A1%7D.
                String post_params = "json_params=" + URLEncoder.encode(json_params, "UTF-8");

                byte[] postData = post_params.getBytes("UTF-8");
                ErrorManager.i("HTTP Request", post_params);

                URL url = new URL(request_url);
                boolean always_trust_server_certificate = false;

                // The scheme is taken from server_address, and the cast to HttpsURLConnection
                // below assumes request_url uses https too.
                if (server_address.startsWith("https:")) {
                    // Sets the default factory for every HttpsURLConnection in the process, not
                    // only this one.
                    HttpsURLConnection.setDefaultSSLSocketFactory(new MyHttpRequest_NoSSLv3Factory());
                    // Preference key is per server address and defaults to false, so certificates
                    // are checked normally until the user accepts one.
                    always_trust_server_certificate = Config_Functions.getConfigBoolean(context,"ID_SP_ALWAYS_TRUST_CERTIFICATE_"+server_address, false);
                }

                InputStream in = null;
                String length = null;

                //MAKE THE REQUEST
                HttpsURLConnection conn_https = null;
                HttpURLConnection conn_http = null;
                OutputStream out = null;
                if (server_address.startsWith("https:")) {
                    conn_https = (HttpsURLConnection) url.openConnection();
                    // Replaces the socket factory and hostname verifier on this connection only,
                    // leaving the process default in place.
                    if (always_trust_server_certificate) {
                        SSLContext sc;
                        sc = SSLContext.getInstance("TLS");
                        sc.init(null, new TrustManager[]{new MyTrustManager(context, server_address)}, null);
                        conn_https.setSSLSocketFactory(sc.getSocketFactory());
                        conn_https.setHostnameVerifier(new MyHttpRequest_NullHostNameVerifier());
                    }
                    conn_https.setRequestMethod("POST");
                    conn_https.setDoOutput(true);
                    conn_https.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn_https.setRequestProperty("Content-Length", "" + postData.length);
                    conn_https.connect();
                    out = conn_https.getOutputStream();
                } else {
                    conn_http = (HttpURLConnection) url.openConnection();
                    conn_http.setRequestMethod("POST");
                    conn_http.setDoOutput(true);
                    conn_http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn_http.setRequestProperty("Content-Length", "" + postData.length);
                    conn_http.connect();
                    out = conn_http.getOutputStream();
                }
                if (out == null) return output;
                out.write(postData);
                out.flush();
                out.close();

                //READ THE HTTP CODE
                int responseCode = 0;
                // Exactly one of the two connections is non-null, so one of these reads sets the
                // code.
                if (conn_https != null) {
                    responseCode = conn_https.getResponseCode();
                }
                if (conn_http != null) {
                    responseCode = conn_http.getResponseCode();
                }
                ErrorManager.i("HTTP Status Code", "" + responseCode);
                // Any other code leaves the body empty and the status at OK; a fresh task still
                // has both counters at 0 from the constructor, so it is reported as completely
                // loaded.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    if (conn_https != null) {
                        length = conn_https.getHeaderField("Content-Length");
                        in = conn_https.getInputStream();
                    }
                    if (conn_http != null) {
                        length = conn_http.getHeaderField("Content-Length");
                        in = conn_http.getInputStream();
                    }
                    // The requests run one after another: the counts are this answer's, not those of one that was read before it
                    loaded_content_length = 0;
                    if (length != null) {
                        // A non-numeric header throws NumberFormatException, which the outer catch
                        // logs, returning the empty array.
                        total_content_length = Long.valueOf(length);
                    } else {
                        total_content_length = 0;
                    }
                    if (in != null) {
                        // The body is read in 800-byte chunks and each byte is boxed into the
                        // list.
                        byte[] buff = new byte[800];
                        try {
                            int temp = 0;
                            while ((temp = in.read(buff)) >= 0) {
                                for (int i = 0; i < temp; i++) {
                                    byte_list_answer.add(buff[i]);
                                }
                                // Example: a 2000-byte body arrives as 800, 800 and 400, leaving
                                // loaded_content_length at 2000.
                                loaded_content_length += temp;
                            }
                            // Without a Content-Length, the answer is complete once it has been read to its end
                            if (length == null) total_content_length = loaded_content_length;
                        } catch (IOException e) {
                            // Bytes read before the failure are kept; loaded stays below a
                            // Content-Length total, so the result is flagged as not completely
                            // loaded.
                            e.printStackTrace();
                            ErrorManager.log(context, "HTTP Connection Error", e);
                        }
                        in.close();
                    }
                }
            } catch (SecurityException ex) {
                ErrorManager.e("exception", "SecurityException");
                ex.printStackTrace();
                ErrorManager.log(context, "HTTP Connection Error", ex);
            } catch (SSLException ex) {
                ErrorManager.e("exception", "SSLException");
                ex.printStackTrace();
                ErrorManager.log(context, "HTTP Connection Error", ex);
                // Only SSL failures are marked in the status; the other exceptions leave it at OK
                // with whatever bytes were read.
                last_http_status = HTTP_STATUS_SSL_ERROR;
            } catch (MalformedURLException ex) {
                ErrorManager.e("exception", "MalformedURLException");
                ex.printStackTrace();
                ErrorManager.log(context, "HTTP Connection Error", ex);
            } catch (IOException ex) {
                ErrorManager.e("exception", "IOException");
                ex.printStackTrace();
                ErrorManager.log(context, "HTTP Connection Error", ex);
            }

            // Runs after the caught exceptions too, so a partly read answer is still returned.
            output = new byte[byte_list_answer.size()];
            for (int i = 0; i < byte_list_answer.size(); i++) {
                output[i] = byte_list_answer.get(i).byteValue();
            }

            // Decoded with the platform default charset for logging only; output itself is not
            // changed.
            ErrorManager.i("HTTP Answer", new String(output));

        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorManager.log(context, "Undefined Error", ex);
        }

        return output;

    }

    @Override
    protected void onPostExecute(byte[] result) {
        try {
            Message msg = Message.obtain();
            msg.obj = result;
            // Example: total 2000 and loaded 1200 give NOT_COMPLETELY_LOADED.
            if (total_content_length == loaded_content_length) {
                msg.arg1 = COMPLETELY_LOADED;
            } else {
                msg.arg1 = NOT_COMPLETELY_LOADED;
            }
            msg.arg2 = last_http_status;
            // onPostExecute runs on the UI thread, so the handler gets the message there.
            handler_callback.sendMessage(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorManager.log(context, "Undefined Error", ex);
        }
    }

    /**
     * Only the positive button stores anything; the negative button just closes the dialog, so the
     * next request to this server checks certificates as before.
     */
    public void showCertificateWarning(final String certificateUrl) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The key must match the one read in doInBackground, so certificateUrl has
                        // to be the same string that is passed there as server_address.
                        Config_Functions.putConfigBoolean(context,"ID_SP_ALWAYS_TRUST_CERTIFICATE_"+certificateUrl, true);
                        // The certificate that the server presents next is the one that is trusted (MyTrustManager)
                        Config_Functions.putConfigString(context,"ID_SP_TRUSTED_CERTIFICATE_"+certificateUrl, "");
                    }
                }
            };
            // context must be able to show a dialog, such as an Activity; otherwise show() throws
            // and the error is only logged.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Das Zertifikate von " + certificateUrl + " kann nicht verifiziert werden. Wollen Sie dem Server trotzdem vertrauen?")
                    .setPositiveButton(R.string.label_yes, dialogClickListener)
                    .setNegativeButton(R.string.label_abort, dialogClickListener)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorManager.log(context, "Undefined Error", ex);
        }
    }

}
