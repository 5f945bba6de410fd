/*
 * Makes a smaller JPEG copy of an image file with the Compressor library. The source is first
 * copied into a uniquely named temp file in app-private storage. The copy is then scaled to fit a
 * maximum width and height and re-encoded at a quality read from Prefs. The method returns the
 * path of the compressor's output file, or null when copying or compressing throws IOException.
 */
package com.alvarex.ditucuba;

import android.content.Context;
import android.graphics.Bitmap;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Image{
    private Context context;


    public Image(Context ctx) {
        context = ctx;
    }

    public String compress(String fileURI){
        // Placeholder so the method has a file to return; the Compressor result always replaces it
        // before the final return.
        File compressedImage = new File("");
        File internalFolder = context.getFilesDir();
        try {
            File tmp_file = File.createTempFile(UUID.randomUUID().toString(), ".jpg", internalFolder);
            int size = Prefs.read_int(context, "sendImageSize");
            int quality = Prefs.read_int(context, "sendImageQuality");
             // A stored value of 1 stands for "use the default", giving 700 pixels and quality 75.
             // Any other value is used as read.
             size = size==1?700:size;
             quality = quality==1?75:quality;
            // Copies first so the compressor reads a file inside the app's files directory. The
            // temp copy is not deleted here.
            copyFile(fileURI,tmp_file.getAbsolutePath()); //work with real/physical path
            try {
                compressedImage  = new Compressor(context)
                        .setMaxWidth(size)
                        .setMaxHeight(size)
                        .setQuality(quality)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .compressToFile(tmp_file);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return compressedImage.getAbsolutePath();
    }

    private void copyFile(String from, String to) throws IOException {
        System.out.println("outFileName ::" + to);
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[2048];
            int len;
            // Copies in 2048-byte chunks and stops at end of stream, when read returns -1.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
    }
}
