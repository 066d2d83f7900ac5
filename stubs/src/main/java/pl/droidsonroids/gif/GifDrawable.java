// Stand-in for the GIF library's GifDrawable: shows the first frame of an image file, decoded by
// Android's own BitmapFactory (no animation).
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    /** @throws IOException when the file is missing or cannot be decoded */
    public GifDrawable(String filePath) throws IOException {
        super(Resources.getSystem(), decodeFirstFrame(filePath));
    }

    private static Bitmap decodeFirstFrame(String filePath) throws IOException {
        if (filePath == null) throw new FileNotFoundException("null path");
        File f = new File(filePath);
        if (!f.isFile()) throw new FileNotFoundException(filePath);
        Bitmap bmp = BitmapFactory.decodeFile(filePath);
        if (bmp == null) throw new IOException("cannot decode image: " + filePath);
        return bmp;
    }
}
