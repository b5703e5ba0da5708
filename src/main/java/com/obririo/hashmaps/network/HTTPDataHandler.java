/*
 * Performs synchronous HTTP calls with HttpURLConnection: GET returning text or a Bitmap, POST of
 * a JSON string or a JPEG multipart upload, and DELETE reporting success as a boolean. Each method
 * opens its own connection with NETWORK_TIMEOUT for both connect and read, adds Basic auth and
 * device headers through addAuthHeaders, and disconnects in finally. Exceptions never reach the
 * caller: they are logged through Instrumentation and turned into null or false. A 401 on the GET,
 * POST and DELETE paths calls showUnauthorizedDialog, which signs the user out and shows an alert.
 * The class keeps no fields; it only reads shared static state from User, LocalStorage and App.
 */
package com.obririo.hashmaps.network;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.BuildConfig;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.SignOutManager;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HTTPDataHandler {
    /**
     * Returns the body of a 200 response as one string, or null on any other status or exception;
     * the body is gunzipped when the server reports gzip Content-Encoding.
     */
    public String getHTTPData(String url) {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        boolean isGzipped = false;

        try {
            URL urlToRequest = new URL(url);
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();

            // Set request headers
            urlConnection.setRequestProperty("Accept", "application/json");
            // Because gzip is requested, the response may arrive compressed; the Content-Encoding
            // check below decides whether the stream has to be unwrapped.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");  // gzip the response
            urlConnection.setReadTimeout(NetworkConstants.NETWORK_TIMEOUT);
            urlConnection.setConnectTimeout(NetworkConstants.NETWORK_TIMEOUT);
            urlConnection.setRequestMethod("GET");

            // Auth headers carry the client key and user id, so they are added only when the URL
            // belongs to the app's own API.
            if(StaticHelpers.isHashmapsAPI(url)) {
                addAuthHeaders(urlConnection, false);
            }

            urlConnection.connect();

            // Check the response code to determine further actions
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String ce = urlConnection.getHeaderField("Content-Encoding");

                // The match is a case-insensitive substring test, so values such as "GZIP" or
                // "x-gzip" are also treated as compressed.
                if (ce != null && ce.toLowerCase().contains("gzip")) {
                    isGzipped = true;
                }

                if(isGzipped) {
                    inputStream = new GZIPInputStream(urlConnection.getInputStream());
                } else {
                    inputStream = urlConnection.getInputStream();
                }

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                // readLine drops line terminators, so a multi-line body comes back joined with no
                // separators; JSON survives this, but text that depends on newlines does not.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                return stringBuilder.toString();
            } else {
                Instrumentation.LogRequestFailed(url, urlConnection.getResponseCode());

                // A 401 from the app's own API signs the user out and shows a dialog. The caller
                // still gets null.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && StaticHelpers.isHashmapsAPI(url)) {
                    showUnauthorizedDialog();
                }
            }
        }
        catch (SocketTimeoutException ste) {
            Instrumentation.LogRequestTimeOut(url);
            Instrumentation.LogException(ste);
        }
        catch (Exception e) {
            Instrumentation.LogRequestFailed(url);
            Instrumentation.LogException(e);
        }
        finally {
            // Only the body stream is closed here; the connection is released by disconnect just
            // below, including on error paths where inputStream stayed null.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ioe) {
                    Instrumentation.LogException(ioe);
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Sends data as a JSON body and returns the response text for 200 or 204, null otherwise;
     * unlike the GET methods it sends auth headers, token included, whatever the host.
     */
    public String postHTTPData(String url, String data)
    {
        HttpURLConnection urlConnection = null;

        try
        {
            URL urlToRequest = new URL(url);
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(NetworkConstants.NETWORK_TIMEOUT);
            urlConnection.setConnectTimeout(NetworkConstants.NETWORK_TIMEOUT);


            // Set request headers
            addAuthHeaders(urlConnection, true);
            urlConnection.setRequestProperty("Content-Type", "application/json");


            // The body is written with the platform default charset, and the writer is closed
            // before getResponseCode so the whole request is sent before the response is read.
            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(data);
            out.close();

            int statusCode = urlConnection.getResponseCode();
            // A 204 carries no body, so the read loop finds nothing and the method returns an
            // empty string rather than null, which lets callers tell success from failure.
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null)
                {
                    sb.append(line);
                }

                return sb.toString();
            }
            else {
                Instrumentation.LogRequestFailed(url, statusCode);
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    showUnauthorizedDialog();
                }
            }
        }
        catch (SocketTimeoutException ste)
        {
            Instrumentation.LogRequestTimeOut(url);
            Instrumentation.LogException(ste);
        }
        catch (Exception e)
        {
            Instrumentation.LogRequestFailed(url);
            Instrumentation.LogException(e);
        }
        finally
        {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    /**
     * Returns true only for a 200; a 204 or any other status gives false and is logged, and a 401
     * also signs the user out.
     */
    public boolean deleteHTTPData(String url) {
        HttpURLConnection urlConnection = null;
        boolean bReturn = false;

        try {
            URL urlToRequest = new URL(url);
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setReadTimeout(NetworkConstants.NETWORK_TIMEOUT);
            urlConnection.setConnectTimeout(NetworkConstants.NETWORK_TIMEOUT);

            // Set request headers
            addAuthHeaders(urlConnection, true);


            int statusCode = urlConnection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                bReturn = true;
            } else {
                Instrumentation.LogRequestFailed(url, statusCode);
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    showUnauthorizedDialog();
                }
            }

        } catch (SocketTimeoutException ste) {
            Instrumentation.LogRequestTimeOut(url);
            Instrumentation.LogException(ste);

        } catch (Exception e) {
            Instrumentation.LogRequestFailed(url);
            Instrumentation.LogException(e);

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return bReturn;
    }

    /**
     * Returns null when the status is not 200, on any error, or when BitmapFactory cannot decode
     * the bytes. As in getHTTPData, auth headers go only to the app's own API.
     */
    public Bitmap getHTTPBitmap(String url) {
        HttpURLConnection urlConnection = null;
        InputStream input = null;
        Bitmap myBitmap = null;

        try {
            URL bitmapUrl = new URL(url);
            urlConnection = (HttpURLConnection) bitmapUrl.openConnection();
            urlConnection.setReadTimeout(NetworkConstants.NETWORK_TIMEOUT);
            urlConnection.setConnectTimeout(NetworkConstants.NETWORK_TIMEOUT);
            urlConnection.setRequestMethod("GET");

            if (StaticHelpers.isHashmapsAPI(url)) {
                addAuthHeaders(urlConnection, false);
            }

            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                input = urlConnection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(input);
            } else {
                Instrumentation.LogRequestFailed(url, urlConnection.getResponseCode());
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && StaticHelpers.isHashmapsAPI(url)) {
                    showUnauthorizedDialog();
                }
            }
        } catch (SocketTimeoutException ste) {
            Instrumentation.LogRequestTimeOut(url);
            Instrumentation.LogException(ste);

        } catch (Exception e) {
            Instrumentation.LogRequestFailed(url);
            Instrumentation.LogException(e);

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return myBitmap;
    }

    /**
     * Uploads the image as one multipart/form-data part named "uploadedfile" and returns the
     * response text with its quotes removed, or null on any exception; unlike the other methods it
     * never shows the unauthorized dialog.
     */
    public String postHTTPBitmap(String urlString, Bitmap image) {
        HttpURLConnection conn = null;
        DataOutputStream outputStream = null;

        String twoHyphens = "--";
        String boundary = "*****", lineEnd = "\r\n";

        String returnedId = null;

        String attachmentFileName = "bitmap.jpeg";


        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setReadTimeout(NetworkConstants.NETWORK_TIMEOUT);
            conn.setConnectTimeout(NetworkConstants.NETWORK_TIMEOUT);


            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Set request headers
            addAuthHeaders(conn, true);

            outputStream = new DataOutputStream(conn.getOutputStream());
            // The body is laid out as "--*****", the part header, a blank line, the JPEG bytes,
            // then "--*****--" closing the form, each line ended with CRLF.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                    + attachmentFileName + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The bitmap is re-encoded as JPEG at quality 80 into memory, and the whole byte array
            // is written in one call, so the full compressed image is held in memory during the
            // upload.
            image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] byteArray = stream.toByteArray();

            outputStream.write(byteArray);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            outputStream.flush();
            outputStream.close();

            // There is no status check here: for 4xx and 5xx statuses getInputStream throws an
            // IOException, which lands in the generic catch and leaves returnedId null.
            InputStream in = new BufferedInputStream(conn.getInputStream());

            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }

            returnedId = sb.toString();

            // The reply is treated as a quoted string, so "\"a1b2\"" becomes a1b2; every double
            // quote is removed, not just the outer pair.
            returnedId = returnedId.replaceAll("\"", "");


        } catch (SocketTimeoutException ste) {
            Instrumentation.LogRequestTimeOut(urlString);
            Instrumentation.LogException(ste);

        } catch (Exception e) {
            Instrumentation.LogRequestFailed(urlString);
            Instrumentation.LogException(e);

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return returnedId;
    }

    /**
     * Builds Basic credentials from up to three colon-joined parts: the client key, then the user
     * id if there is one, then the token when requested and present. For key K, user u and token t
     * the string is "K:u:t"; with no user it becomes "K:t". NO_WRAP keeps the Base64 output on one
     * line, as a header value needs.
     */
    private void addAuthHeaders(HttpURLConnection urlConnection, boolean bShouldGetAuthToken) {
        String userId = User.getUserID();
        String authString = BuildConfig.CLIENT_AUTH_KEY;

        if (userId != null) {
            authString += ":" + userId;
        }

        if (bShouldGetAuthToken) {
            String token = User.getToken();

            if (token != null) {
                authString += ":" + token;
            }
        }

        byte[] authVals = authString.getBytes();

        urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authVals, Base64.NO_WRAP));
        // DeviceID carries the stored registration id on every request that gets auth headers.
        urlConnection.setRequestProperty("DeviceID", LocalStorage.getRegistrationId());
    }

    /**
     * Logs and signs out on the calling thread, then posts the alert to
     * App.currentActivityContext's UI thread, because dialogs must be built there while the
     * request methods run on their caller's thread. The OK button has no listener, so the dialog
     * only informs the user.
     */
    private void showUnauthorizedDialog() {
        Instrumentation.LogError(EventPropertyValue.unauthorized);
        SignOutManager.signOut(null);
        App.currentActivityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(App.currentActivityContext)
                        .setTitle(App.getContext().getResources().getString(R.string.error_unauthorized_title))
                        .setMessage(App.getContext().getResources().getString(R.string.error_unauthorized_message))
                        .setIcon(App.getContext().getResources().getDrawable(R.drawable.ic_error_outline_black_24dp, null))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
