package com.jallenia.me.dictionary;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for dictionary searched result.
 * It shows image at a time.
 */
public final class ImageCanvas extends Canvas {

        private Image image;
        private int offsetX, offsetY;
        private int viewWidth, viewHeight;
        private int lastPointerX = -1;
        private int lastPointerY = -1;

        /**
         * setViewSize scales the given size again. For a 240×320 form the caller passes 160×240,
         * which gives a 106×180 scroll step.
         */
        public ImageCanvas(final Image image, float screenWidth, float screenHeight) {
                this.image = image;
                setViewSize(screenWidth, screenHeight);
                this.setTitle(null);
        }

        private void setViewSize(float screenWidth, float screenHeight) {
                viewWidth = (int) (screenWidth * 2.0f / 3.0f);
                viewHeight = (int) (screenHeight * 3.0f / 4.0f);
        }

        /**
         * Filling first clears whatever the previous offset left where the image no longer covers
         * the canvas.
         */
        public final void paint(Graphics g) {
                // Paints a white background
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }

        public final void keyReleased(int key) {
                int action = this.getGameAction(key);
                if (action == Canvas.UP || key == Canvas.KEY_NUM2) {
                        // Scroll up by one view step
                        clampScrollY(offsetY + viewHeight);
                } else if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                        // Jump back to the left edge of the image
                        clampScrollX(0);
                } else if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                        // Scroll right by one view step
                        clampScrollX(offsetX - viewWidth);
                } else if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) {
                        // Scroll down by one view step
                        clampScrollY(offsetY - viewHeight);
                }
                this.repaint();
        }

        /**
         * Keeps offsetY within [canvas height − image height, 0], so the image's bottom edge never
         * scrolls above the canvas bottom. For a 320 canvas and a 1000 image the range is −680..0.
         * An image shorter than the canvas stays at 0.
         */
        private void clampScrollY(int dy) {
                int maxy = this.getHeight() - image.getHeight();
                if (maxy > dy) {
                        offsetY = maxy;
                } else {
                        offsetY = dy;
                }
                if (offsetY > 0) {
                        offsetY = 0;
                }
        }

        /**
         * Same rule horizontally: offsetX stays within [canvas width − image width, 0].
         */
        private void clampScrollX(int dx) {
                int maxx = this.getWidth() - image.getWidth();
                if (maxx > dx) {
                        offsetX = maxx;
                } else {
                        offsetX = dx;
                }
                if (offsetX > 0) {
                        offsetX = 0;
                }
        }

        /**
         * Moves the image by how far the pointer moved since the last press or drag event. Each
         * stored position is updated right after its axis is applied, so the next drag event adds
         * only the new delta.
         */
        protected final void pointerDragged(int x, int y) {
                // ignore drags on devices without pointer motion events
                if (!this.hasPointerMotionEvents()) {
                        return;
                }
                //-- detects dragging in both directions and move the image           
                int dx = offsetX + (x - this.lastPointerX);
                clampScrollX(dx);
                this.lastPointerX = x;
                int dy = offsetY + (y - this.lastPointerY);
                clampScrollY(dy);
                this.lastPointerY = y;
                //repaint
                this.repaint();
        }

        protected final void pointerPressed(int x, int y) {
                // When we press the pointer, remember its position
                this.lastPointerX = x;
                this.lastPointerY = y;
        }

        protected final void pointerReleased(int x, int y) {
                // Remove pointer position information. So the value never refers
                //  to an old event
                this.lastPointerX = -1;
                this.lastPointerY = -1;
        }

        /**
         * w and h go to setViewSize unscaled. After a resize the scroll step is therefore 2/3 and
         * 3/4 of the canvas itself, not of the reduced size passed to the constructor.
         */
        protected final void sizeChanged(int w, int h) {
                // When the screen size changes, set the offset to (0,0) and repaint
                offsetX = offsetY = 0;
                setViewSize(w, h);
                this.repaint();
        }
}
