/*
 * Opens a local file by working out its MIME type from the file name's extension and starting a
 * view intent for it; when no installed app accepts the intent, a short toast is shown instead.
 */
package com.ralnozo.sdkdemo.chatutil;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

/**
 * Opens a downloaded file in the app that handles its type.
 */
public class FileOpener {
    public static void openFile(File file, Context context) {
        String name = file.getName();
        // Takes the text after the last dot, lower-cased, so "Report.PDF" gives "pdf"; a name with
        // no dot gives the whole name, since lastIndexOf returns -1 and -1 + 1 is 0.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
