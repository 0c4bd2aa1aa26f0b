package com.mellerex.hotime;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CommonTool {

    /**
     * The file's JSON object, read as UTF-8; null when the file is missing or not a JSON object.
     */
    public static JSONObject readJsonFromFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return new JSONObject(new String(readFully(in), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Everything left in the stream; the stream stays open.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
