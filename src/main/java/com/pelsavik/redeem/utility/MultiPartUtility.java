package com.pelsavik.redeem.utility;

import androidx.fragment.app.Fragment;

import com.pelsavik.redeem.MainApplication;
import com.pelsavik.redeem.communication.Proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sends a multipart/form-data request with the same accept, Accept-Language and Authorization
 * headers as Proxy. The connection is opened by the constructor and each part is written as it
 * is added; finish() closes the body and reads the answer. Blocking: run it off the UI thread.
 */
public class MultiPartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final HttpURLConnection urlConnection;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    /**
     * The fragment is the screen the upload belongs to; the request itself needs nothing from it.
     */
    public MultiPartUtility(Fragment fragment, String urlString, Proxy.RequestMethod requestMethod) throws IOException {
        boundary = "===" + System.currentTimeMillis() + "===";

        urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
        urlConnection.setReadTimeout(60000);
        urlConnection.setConnectTimeout(60000);
        urlConnection.setUseCaches(false);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod(requestMethod.toString());
        urlConnection.setRequestProperty("accept", "application/json");
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());

        // Left out when no token is stored, as in Proxy.
        String sessionToken = MainApplication.getInstance().getSessionToken();
        if (sessionToken != null && !sessionToken.isEmpty())
            urlConnection.setRequestProperty("Authorization", String.format("token %1$s", sessionToken));

        outputStream = urlConnection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
    }

    /**
     * Adds the whole file as a part with the given field name, under the file's own name.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) contentType = "application/octet-stream";

        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Closes the body and returns the response text. Any status other than 200 or 201 throws an
     * IOException, so a rejected upload never reaches the caller as a result.
     */
    public String finish() throws IOException {
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();

        try {
            int status = urlConnection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                throw new IOException(String.format(Locale.ROOT, "Upload failed with status %1$d", status));
            }

            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line).append('\n');
            }
            reader.close();

            return response.toString();
        } finally {
            urlConnection.disconnect();
        }
    }
}
