package com.fenrevik.qrcode;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Creates the offscreen image that QRCode draws a rotated code into. It needs no peer, so it
 * works before the bean is shown and without a display.
 */
public class IDAImageCreator {
  private BufferedImage image;

  public Image getImage(int width, int height) {
    // Each call makes a new opaque image, with no alpha channel, and replaces the last one.
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    return image;
  }

  public Graphics getGraphics() {
    // Draws on the image from the latest getImage call, so getImage must be called first.
    return image.getGraphics();
  }
}
