// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.http;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a request: a url-encoded form, or multipart/form-data once a File is added.
 * For GET they go into the query string.
 */
public class RequestParams {

    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();
    private boolean multipart;

    public void addBodyParameter(String name, String value) {
        names.add(name);
        values.add(value == null ? "" : value);
    }

    public void addBodyParameter(String name, File file) {
        names.add(name);
        values.add(file);
        multipart = true;
    }

    /** The String parameters as name=value&amp;..., URL-encoded in UTF-8. */
    String formEncoded() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (values.get(i) instanceof String) {
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(names.get(i), "UTF-8"))
                        .append('=').append(URLEncoder.encode((String) values.get(i), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /** Sends the parameters as the body of a POST. */
    void writeTo(HttpURLConnection conn) throws IOException {
        conn.setDoOutput(true);
        if (!multipart) {
            byte[] body = formEncoded().getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            return;
        }
        String boundary = "----xUtilsBoundary" + System.currentTimeMillis();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = new BufferedOutputStream(conn.getOutputStream());
        for (int i = 0; i < names.size(); i++) {
            Object value = values.get(i);
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names.get(i) + "\"";
            if (value instanceof File) {
                head += "; filename=\"" + ((File) value).getName() + "\"\r\nContent-Type: application/octet-stream";
            } else {
                head += "\r\nContent-Type: text/plain; charset=UTF-8";
            }
            out.write((head + "\r\n\r\n").getBytes("UTF-8"));
            if (value instanceof File) {
                InputStream in = new FileInputStream((File) value);
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            } else {
                out.write(((String) value).getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
    }
}
