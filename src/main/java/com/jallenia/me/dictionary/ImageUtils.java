/*
 * Provides two static image helpers: nearest-neighbour scaling to a target width, and loading an
 * image by name from a file URL or an HTTP URL. loadImage builds the path from the raw URL plus a
 * subfolder named by the name's first character, encodes spaces only for HTTP, and closes the
 * stream and connection whether or not decoding succeeds.
 */
package com.jallenia.me.dictionary;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {

        /**
         * Scales an image to the given width maintaining aspect ratio.
         *Returns real immutable image.
         */
        public static final Image scaleImage(Image src, int newW) {
                Image tmp;
                // get source image size
                int srcW = src.getWidth();
                int srcH = src.getHeight();
                // Height keeps the aspect ratio with integer division; e.g. a 90x60 source scaled
                // to width 60 gives 60*60/90 = 40. If newW*srcH is below srcW the height is 0 and
                // Image.createImage rejects it.
                int newH = newW * srcH / srcW;
                int c, r;
                //create a new mutable image
                tmp = Image.createImage(newW, newH);
                Graphics graphics = tmp.getGraphics();
                //create the new RGB picture
                for (r = 0; r < newH; r++) {
                        for (c = 0; c < newW; c++) {
                                //scaling with only one pixel at a time
                                graphics.setClip(c, r, 1, 1);
                                graphics.drawImage(src,
                                                c - (c * srcW / newW),
                                                r - (r * srcH / newH),
                                                Graphics.TOP | Graphics.LEFT);
                        }
                }
                // The cost grows with newW*newH because every target pixel needs its own drawImage
                // call.
                return Image.createImage(tmp);
        }

        /**
         *Load image either from local file or from http.
         */
        public static final Image loadImage(String rawImageUrl, String imageName) throws IOException {
                InputStream is = null;
                Image image;
                FileConnection imageConn = null;
                HttpConnection httpConn = null;
                try {
                        // Any URL beginning with "file" is opened as a FileConnection; every other
                        // URL is treated as HTTP.
                        if (rawImageUrl.startsWith("file")) {
                                //--locate image 	      
                                imageConn = (FileConnection) Connector.open(rawImageUrl.concat(imageName.charAt(0) + "/" + imageName), Connector.READ);
                                is = imageConn.openInputStream();
                        } else {
                                // The image sits under a folder named by its first character, e.g.
                                // "ICE CREAM.PNG" resolves to <url>I/ICE%20CREAM.PNG here, while
                                // the file branch keeps the space.
                                httpConn = (HttpConnection) Connector.open(rawImageUrl.concat(imageName.charAt(0) + "/" + encodeUrlSpaces(imageName)));
                                is = httpConn.openInputStream();
                        }
                        //-- load image  
                        image = Image.createImage(is);
                } finally {
                        // Each resource is closed only if it was opened, so a failure inside
                        // Connector.open leaves nothing to close.
                        if (is != null) {
                                is.close();
                        }
                        if (imageConn != null) {
                                imageConn.close();
                        }
                        if (httpConn != null) {
                                httpConn.close();
                        }
                }
                return image;
        }

        /**
         * Only spaces become %20; every other character, including % itself, is copied unchanged.
         */
        private static String encodeUrlSpaces(String url) {
                StringBuffer encBuf = new StringBuffer(url.length());
                for (int i = 0; i < url.length(); ++i) {
                        switch (url.charAt(i)) {
                                case ' ':
                                        encBuf.append("%20");
                                        break;
                                default:
                                        encBuf.append(url.charAt(i));
                        }
                }
                return encBuf.toString();
        }
}
