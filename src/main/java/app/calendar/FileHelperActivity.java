/*
 * Activity base with two file helpers: one lists the names of files with a given extension in a
 * directory, the other copies the text behind a content URI into a file in the app's cache
 * directory and returns its path.
 */
package app.calendar;

import androidx.appcompat.app.AppCompatActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Helpers for listing files and copying content URIs into local files
 */

public class FileHelperActivity extends AppCompatActivity {

    public ArrayList<String> listFilesByExtension(String path, String extension) {
        final ArrayList<String> result = new ArrayList<>();
        // listFiles returns null for a missing or unreadable directory, which yields an empty
        // list.
        final File[] files = new File(path).listFiles();
        if (files != null) {
            for (final File file : files) {
                // Only bare names are collected, and the extension match is case-sensitive, so
                // "a.TXT" is not found for "txt" even though sorting below ignores case.
                if (!file.isDirectory() && file.getName().endsWith("." + extension)) {
                    result.add(file.getName());
                }
            }
        }
        Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    public String copyUriToFile(Uri uri, String fileName) {
        final Context context = getApplicationContext();
        final ContentResolver contentResolver = context.getContentResolver();
        try (final InputStream uriStream = contentResolver.openInputStream(uri)) {
            if (null != uriStream) {
                final String filePath = AppUtils.getCacheDirPath(context) + fileName;
                // The writer opens with append off, so a file of the same name is overwritten.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filePath), false));
                     BufferedReader reader = new BufferedReader(new InputStreamReader(uriStream))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Every line is rewritten with a CRLF ending, including the last line even
                        // when the source had no trailing newline.
                        writer.append(line + "\r\n");
                    }
                }
                return filePath;
            }
        } catch (Exception e) {
            // A failed copy yields an empty path
        }
        // Reached when the stream is null or any step throws; callers must treat the empty string
        // as failure.
        return "";
    }

}
