/*
 * Checks the QRCode bean end to end by decoding its output with ZXing's QRCodeReader: painted
 * images, SVG rects redrawn on an image and EPS fill paths replayed with AWT. The helpers build a
 * bean, a white canvas, a painted or redrawn image and a decode result; each test compares the
 * decoded text, and some also check drawing area, rotation, error correction level, symbol width
 * or the output for data that cannot be encoded.
 */
package com.fenrevik.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class QRCodeTest {

  // 10 px modules, so the DEMO watermark covers only a few of them
  private static QRCode bean(String text) {
    QRCode qr = new QRCode();
    // 100 pixels per centimetre times 0.1 cm gives the 10 px module.
    qr.setPixelsPerCM(100);
    qr.setXDimensionCM(0.1);
    qr.setDataToEncode(text);
    return qr;
  }

  private static BufferedImage whiteImage(int w, int h) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, w, h);
    return img;
  }

  // laid out at its preferred size, painted, then painted again at the size it chose, as in a window
  private static BufferedImage paint(QRCode qr) {
    BufferedImage img = whiteImage(700, 700);
    qr.setSize(qr.getPreferredSize());
    qr.paint(img.getGraphics());
    qr.paint(img.getGraphics());
    return img;
  }

  // draws the SVG's rects: the first is the background, the others the dark modules
  private static BufferedImage drawSVG(String svg) {
    // Matches only attributes in this order and quoting; a rect written otherwise is not drawn.
    Matcher m = Pattern.compile("<rect x='(\\d+)' y='(\\d+)' width='(\\d+)' height='(\\d+)'").matcher(svg);
    assertTrue(m.find());
    // The canvas is the background's size plus 40 px of white on each side, and every module is
    // shifted by the same 40 px, so the reader gets a light margin.
    BufferedImage img = whiteImage(Integer.parseInt(m.group(3)) + 80, Integer.parseInt(m.group(4)) + 80);
    Graphics g = img.getGraphics();
    g.setColor(Color.black);
    while (m.find()) {
      g.fillRect(40 + Integer.parseInt(m.group(1)), 40 + Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
    }
    return img;
  }

  private static Result decode(BufferedImage img) throws Exception {
    int w = img.getWidth();
    int h = img.getHeight();
    // getRGB with scan width w returns the pixels row by row as packed ARGB ints, the layout
    // RGBLuminanceSource takes.
    RGBLuminanceSource source = new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w));
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Map.of(DecodeHintType.TRY_HARDER, true));
  }

  private static int svgWidth(QRCode qr) {
    // Reads the first width attribute after "<svg ", the width of the whole drawing.
    Matcher m = Pattern.compile("<svg width='(\\d+)'").matcher(qr.createSVG());
    assertTrue(m.find());
    return Integer.parseInt(m.group(1));
  }

  @Test
  public void autoSizePaintDecodes() throws Exception {
    // Covers an all-digit text and one with lower-case letters and punctuation.
    assertEquals("0123456789", decode(paint(bean("0123456789"))).getText());
    assertEquals("Hello, QR world! 42", decode(paint(bean("Hello, QR world! 42"))).getText());
  }

  @Test
  public void imageSizeScalesTheCodeAndRepaintsNewText() throws Exception {
    QRCode qr = new QRCode();
    qr.setDataToEncode("SCALED");
    qr.setImageSize(300, 200);
    // The canvas is larger than 300 by 200 so the scan below can see anything drawn outside that
    // area.
    BufferedImage img = whiteImage(400, 400);
    qr.paint(img.getGraphics());
    assertEquals("SCALED", decode(img).getText());
    int top = 400;
    int bottom = 0;
    for (int y = 0; y < 400; y++) {
      for (int x = 0; x < 400; x++) {
        // Masking off alpha leaves only pure black counted as a dark pixel.
        if ((img.getRGB(x, y) & 0xffffff) == 0) {
          assertTrue(x < 300 && y < 200);
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
      }
    }
    assertTrue(bottom - top > 150); //2 px modules scaled up to the 200 px height
    // The image is not cleared, so the decode needs the second paint to replace the first code.
    qr.setDataToEncode("CHANGED");
    qr.paint(img.getGraphics());
    assertEquals("CHANGED", decode(img).getText());
  }

  @Test
  public void rotationsDecodeWithTheCornerFinderTurned() throws Exception {
    // ZXing reports the finders as bottom left, top left (the corner one), top right
    int[][] corner = {{90, 0, 1}, {180, 1, 1}, {270, 1, 0}}; //angle, right of centre, below centre
    for (int[] c : corner) {
      QRCode qr = bean("ROTATED " + c[0]);
      qr.setRotationAngle(c[0]);
      Result r = decode(paint(qr));
      assertEquals("ROTATED " + c[0], r.getText());
      ResultPoint[] p = r.getResultPoints();
      // The midpoint of the two outer finders is the symbol's diagonal centre, and the corner
      // finder's side of it shows the rotation.
      float cx = (p[0].getX() + p[2].getX()) / 2;
      float cy = (p[0].getY() + p[2].getY()) / 2;
      // At 180 degrees the corner finder lies right of and below that midpoint, at 90 left and
      // below, at 270 right and above.
      assertEquals(c[1] == 1, p[1].getX() > cx);
      assertEquals(c[2] == 1, p[1].getY() > cy);
    }
  }

  @Test
  public void svgDrawsTheCode() throws Exception {
    QRCode qr = bean("SVG export");
    qr.setBackground(new Color(255, 255, 255, 0)); //alpha does not reach the colour string
    String svg = qr.createSVG();
    assertTrue(svg.contains("fill='#ffffff'"));
    assertEquals("SVG export", decode(drawSVG(svg)).getText());
  }

  @Test
  public void epsFillsTheCode() throws Exception {
    QRCode qr = bean("EPS export");
    qr.setBackground(new Color(255, 255, 255, 0));
    String eps = qr.createEPS();
    // The box starts at 0 0, so the two captured numbers are the drawing's width and height in
    // points.
    Matcher box = Pattern.compile("%%BoundingBox: 0 0 (\\d+) (\\d+)").matcher(eps);
    assertTrue(box.find());
    int h = Integer.parseInt(box.group(2));
    BufferedImage img = whiteImage(Integer.parseInt(box.group(1)) + 80, h + 80);
    Graphics g = img.getGraphics();
    java.awt.Polygon path = new java.awt.Polygon();
    // runs the drawing operators: colour (k), path (m, l) and fill (f); y counts up from the bottom
    for (String line : eps.split("\r\n")) {
      String[] t = line.split(" ");
      if (line.endsWith(" k")) {
        // The three numbers before k are read as red, green and blue from 0 to 1.
        g.setColor(new Color(Float.parseFloat(t[0]), Float.parseFloat(t[1]), Float.parseFloat(t[2])));
      } else if (line.endsWith(" m") || line.endsWith(" l")) {
        // Each m or l adds a vertex at 40 + x, 40 + h - y.
        path.addPoint(40 + Integer.parseInt(t[0]), 40 + h - Integer.parseInt(t[1]));
      } else if (line.equals("f")) {
        // Fills the points gathered since the last f as one polygon and starts a new one.
        g.fillPolygon(path);
        path = new java.awt.Polygon();
      }
    }
    assertEquals("EPS export", decode(img).getText());
  }

  @Test
  public void dataThatCannotBeEncodedGivesNoExportAndAVisibleMessage() {
    // 48 alphanumeric characters need 4 + 9 + 24 × 11 = 277 bits, more than version 1 holds at any
    // level.
    QRCode qr = bean("THIS TEXT IS FAR TOO LONG FOR A VERSION 1 SYMBOL");
    qr.setVersion(1);
    assertEquals("", qr.createSVG());
    assertEquals("", qr.createEPS());
    // In both layout modes something pure black must appear on the 400 by 100 area.
    for (boolean autoSize : new boolean[] {true, false}) {
      qr.setAutoSize(autoSize);
      qr.setSize(400, 100);
      BufferedImage img = whiteImage(400, 100);
      qr.paint(img.getGraphics());
      boolean dark = false;
      for (int x = 0; x < 400; x++) {
        for (int y = 0; y < 100; y++) dark |= (img.getRGB(x, y) & 0xffffff) == 0;
      }
      assertTrue(dark);
    }
    // "12AB" has letters, so forcing Numeric leaves nothing to export.
    qr = bean("12AB");
    qr.setEncodingMode("Numeric");
    assertEquals("", qr.createSVG());
  }

  @Test
  public void levelsVersionsAndModesFollowTheSettings() throws Exception {
    // Each level must round-trip, and ZXing must read the same level letter back.
    for (String level : new String[] {"L", "M", "Q", "H"}) {
      QRCode qr = bean("LEVEL " + level);
      qr.setErrorCorrectionLevel(level);
      Result r = decode(drawSVG(qr.createSVG()));
      assertEquals("LEVEL " + level, r.getText());
      assertEquals(level, r.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }
    QRCode qr = bean("VERSION 7");
    qr.setVersion(7);
    qr.setQuietZone(4);
    // 17 + 28 + 8 = 53 modules at 20 px each is 1060.
    assertEquals((17 + 4 * 7 + 2 * 4) * 20, svgWidth(qr)); //10 px modules, doubled in SVG
    assertEquals("VERSION 7", decode(drawSVG(qr.createSVG())).getText());
    // a long text in several blocks of two lengths
    String longText = "The quick brown fox jumps over the lazy dog. ".repeat(20);
    // 900 characters of mixed-case text.
    assertEquals(longText, decode(drawSVG(bean(longText).createSVG())).getText());

    // Forty digits fit a smaller symbol automatically than in Byte mode, so forcing Byte must
    // widen the SVG.
    String digits = "1234567890".repeat(4);
    qr = bean(digits);
    int auto = svgWidth(qr);
    qr.setEncodingMode("Byte");
    assertTrue(svgWidth(qr) > auto);
    assertEquals(digits, decode(drawSVG(qr.createSVG())).getText());
  }

  @Test
  public void tildeAndMaskSettings() throws Exception {
    // ~d065 becomes A, while ~x and ~d256 stay as written.
    QRCode qr = bean("~d065~x~d256");
    assertEquals("A~x~d256", decode(drawSVG(qr.createSVG())).getText());
    // With tilde handling off, the escape stays literal text.
    qr.setApplyTilde(false);
    assertEquals("~d065~x~d256", decode(drawSVG(qr.createSVG())).getText());
    // The code must still decode without a mask picked by penalty scoring.
    qr.setBestMask(false);
    assertEquals("~d065~x~d256", decode(drawSVG(qr.createSVG())).getText());
  }
}
