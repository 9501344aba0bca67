/*
 * Renders a QR symbol as an AWT component, or exports it as SVG or EPS text. Each setter stores a
 * value and calls invalidate(). Every render starts with computePixelSizes, copies the encoding
 * settings into the encoder, gets a square module matrix from EncodeBytes, draws it one module at
 * a time and then clears the matrix, so the next render encodes again. paint chooses fixed-size
 * scaled drawing or natural-size drawing, and for a nonzero angle it draws offscreen first and
 * turns the pixels. Every render also records the symbol extent in currentX/currentY and the
 * preferred size in pWidth/pHeight.
 */
package com.fenrevik.qrcode;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Random;

public class QRCode extends Canvas implements Serializable {
  /**
   * Holds no settings of its own between renders: applyEncoderSettings copies them in before each
   * EncodeBytes call.
   */
  private QRCodeBarcodeEncoder QREncoder = new QRCodeBarcodeEncoder();

  // marginesy
  private int leftMarginPixels = 0;
  private int topMarginPixels = 0;
  /**
   * Recomputed at the start of every render; createSVG and createEPS double it, and the doubled
   * value lasts until the next computePixelSizes call.
   */
  private int dotPixels = 0; //rozmiar punktu
  /**
   * Module matrix indexed as [column][row], since the drawing loops read bitmap[i][j] with i along
   * x; nonzero marks a dark module and null means it must be encoded again.
   */
  private int[][] bitmap;

  //Zaiteranie danych do zakodowania
  public void setDataToEncode(String code1) {
    code = code1;
    invalidate();
  }

  public String getDataToEncode() {
    return code;
  }

  public String code = "";
  //quiet zone
  private int quietZone = 1;

  /**
   * Both margins become 0.03 cm per quiet-zone module, replacing any margins set earlier: a quiet
   * zone of 2 gives 0.06 cm, which is (int)(0.06 * 38) = 2 pixels at the default resolution.
   */
  public void setQuietZone(int quietZone1) {
    quietZone = quietZone1;
    leftMarginCM = quietZone * 0.03;
    topMarginCM = quietZone * 0.03;
    invalidate();
  }

  public int getQuietZone() {
    return quietZone;
  }

  //Zaiteranie lewego marginesu
  private double leftMarginCM = 0.06;

  public void setLeftMarginCM(double leftMarginCM1) {
    leftMarginCM = leftMarginCM1;
    invalidate();
  }

  public double getLeftMarginCM() {
    return leftMarginCM;
  }

  //Zaiteranie GIrnego marginesu
  private double topMarginCM = 0.06;

  public void setTopMarginCM(double topMarginCM1) {
    topMarginCM = topMarginCM1;
    invalidate();
  }

  public double getTopMarginCM() {
    return topMarginCM;
  }

  //best mask
  private boolean bestMask = true;

  public void setBestMask(boolean bestMask1) {
    bestMask = bestMask1;
    invalidate();
  }

  public boolean getBestMask() {
    return bestMask;
  }

  //ApplayTilde
  private boolean applyTilde = true;

  public void setApplyTilde(boolean applyTilde1) {
    applyTilde = applyTilde1;
    invalidate();
  }

  public boolean getApplyTilde() {
    return applyTilde;
  }

  //Wersja kodu QRCodu
  private int version = QREncoder.getVersion();

  public void setVersion(int version1) {
    version = version1;
    invalidate();
  }

  public int getVersion() {
    return version;
  }

  //error correction level
  private String errorCorrectionLevel = "M";

  public void setErrorCorrectionLevel(String errorCorrectionLevel1) {
    errorCorrectionLevel = errorCorrectionLevel1;
    invalidate();
  }

  public String getErrorCorrectionLevel() {
    return errorCorrectionLevel;
  }

  //Tryb kodowania
  private String encodingMode = "Auto";

  public void setEncodingMode(String encodingMode1) {
    encodingMode = encodingMode1;
    invalidate();
  }

  public String getEncodingMode() {
    return encodingMode;
  }

  //Background color
  private Color backColor = Color.white;

  /**
   * Keeps the color in this class only; the shown code draws every background from backColor and
   * never passes it to the superclass.
   */
  public void setBackground(Color backColor1) {
    backColor = backColor1;
    invalidate();
  }

  public Color getBackground() {
    return backColor;
  }

  //Color Dots
  private Color barColor = Color.black;

  public void setForeground(Color barColor1) {
    barColor = barColor1;
    invalidate();
  }

  public Color getForeground() {
    return barColor;
  }

  //Ustawienie pikseli
  private int resolution = 38;

  /**
   * Pixels per centimetre, used by computePixelSizes to turn the margins and X into whole pixels.
   */
  public void setPixelsPerCM(int resolution1) {
    resolution = resolution1;
    invalidate();
  }

  public int getPixelsPerCM() {
    return resolution;
  }

  //RozmiarX
  private double X = .06;

  /**
   * Module width in centimetres; the default 0.06 at 38 px/cm gives (int)2.28 = 2 pixels per
   * module.
   */
  public void setXDimensionCM(double X1) {
    X = X1;
    invalidate();
  }

  public double getXDimensionCM() {
    return X;
  }

  //Dodanie Rozmiaru
  private int width = 90;
  private int height = 90;
  /**
   * Preferred size, rewritten by each render; before the first render it stays at 90 by 90.
   */
  private int pWidth = width; //px
  private int pHeight = height;
  public boolean autoSize = true;

  public void setAutoSize(boolean autoSize1) {
    autoSize = autoSize1;
    invalidate();
  }

  public boolean getAutoSize() {
    return autoSize;
  }

  /**
   * Switches paint to the fixed-size path, which scales the symbol to fit whatever size is set
   * here.
   */
  public void setImageSize(int width1, int height1) {
    autoSize = false;
    this.setSize(width1, height1);
  }

  public Dimension getPreferredSize() {
    return new Dimension(pWidth, pHeight);
  }

  public Dimension getMinimumSize() {
    return new Dimension(8, 8);
  }

  //rotate
  private int rotate = 0; //0,90,180 or 270 degrees

  /**
   * paint turns the image for 90, 180 and 270; for any other nonzero value rotate returns null and
   * paint draws the unturned offscreen image.
   */
  public void setRotationAngle(int rotate1) {
    rotate = rotate1;
    invalidate();
  }

  public int getRotationAngle() {
    return rotate;
  }

  //wyliczanie rozmiarow pikseli
  private void computePixelSizes() {
    if (leftMarginCM >= 0) {
      leftMarginPixels = (int)(leftMarginCM * resolution);
    }
    if (topMarginCM >= 0) {
      topMarginPixels = (int)(topMarginCM * resolution);
    }

    if (X != 0) {
      dotPixels = (int)(X * resolution);
    }
    if (dotPixels <= 0) {
      dotPixels = 1;
    }
  }

  /**
   * Symbol extent plus one margin from the last render; paint adds the margin again to get the
   * area handed to rotate.
   */
  private int currentX = 0;
  private int currentY = 0;

  /**
   * With rotation the symbol is drawn into an offscreen image and only the turned copy reaches the
   * screen; the fill on g1 comes first so that the area around the turned copy also has the
   * background color.
   */
  public void paint(Graphics g1) {
    //Create an image to store the barcode
    Graphics g = g1;
    Image barcodeImage = null;
    if (rotate != 0) { //Create offscreen image
      String javaVersion = System.getProperty("java.version");
      // Java versions whose string starts with 1.0 or 1.1 use the component's own createImage; any
      // other version uses IDAImageCreator.
      if (javaVersion.indexOf("1.0") == 0 || javaVersion.indexOf("1.1") == 0) {
        barcodeImage = createImage(this.getSize().width, this.getSize().height);
        g = barcodeImage.getGraphics();
      } else {
        IDAImageCreator ima = new IDAImageCreator();
        barcodeImage = ima.getImage(this.getSize().width, this.getSize().height);
        g = ima.getGraphics();
      }
    }
    //Set the background to selected color
    g1.setColor(backColor);
    g1.fillRect(0, 0, getSize().width, getSize().height);
		if (!autoSize) this.paintBasis(g);
    else this.paintAutoBasis(g);
    //Convert
    if (rotate != 0) {
      // Width and height of the drawn symbol with both margins, so rotate turns only that top-left
      // region.
      int xx = currentX + leftMarginPixels;
      int yy = currentY + topMarginPixels;
      Image img2 = rotate(barcodeImage, rotate, xx, yy);
      if (img2 == null) { //rotation failed, draw the unrotated image
        g1.drawImage(barcodeImage, 0, 0, null);
        return;
      }
      g1.drawImage(img2, 0, 0, null);
    }
  }

  /**
   * Scales the whole matrix to the smaller of the two size ratios and centres it. Example: 21
   * modules at 2 px give imageSize 42; on a 100x84 canvas scale = min(2.38, 2.0) = 2.0, newSize
   * 84, startX (100 - 84) / 2 = 8, startY 0, and each dot is (int)4.0 + 1 = 5 pixels wide.
   */
  protected void paintBasis(Graphics g) {
    computePixelSizes();
    // The matrix is encoded only when none is cached. Like paintAutoBasis, createSVG and
    // createEPS, this method clears it once it has drawn it.
    if (bitmap == null) {
      applyEncoderSettings();
      try {
        bitmap = QREncoder.EncodeBytes();
      } catch (Exception e) {
        g.setColor(barColor);
        g.drawString("Error Correction Level is too high for the amount of data encoded", 0, g.getFontMetrics().getAscent());
      }
    }
    // When EncodeBytes throws, the matrix stays null, so only the message is drawn.
    if (bitmap == null) {
      return;
    }
    int size = bitmap.length;
    int w = getSize().width;
    int h = getSize().height;
    // skalowanie
    int imageSize = dotPixels * size;
    double scaleX = (double)w / imageSize;
    double scaleY = (double)h / imageSize;
    double scale = Math.min(scaleX, scaleY);
    int newSize = (int)(imageSize * scale);
    // wysrodkowanie
    int startX = (w - newSize) / 2;
    int startY = (h - newSize) / 2;
    g.setColor(backColor);
    g.fillRect(0, 0, w, h);
    for (int j =0; j < size; j++)
      for (int i =0; i < size; i++) {
        if (bitmap[i][j] != 0) {
          // The extra pixel on each side makes neighbouring dots overlap, so truncated positions
          // leave no gaps between them.
          QRCode.fillDot(g, startX + (int)(dotPixels * i * scale), startY + (int)(dotPixels * j * scale), (int)(dotPixels * scale) + 1, barColor);
        } else {
          QRCode.fillDot(g, startX + (int)(dotPixels * i * scale), startY + (int)(dotPixels * j * scale), (int)(dotPixels * scale) + 1, backColor);
        }
      }
    // Clearing the matrix makes the next render encode again, which picks up any setter called in
    // between.
    bitmap = null;
    currentX = newSize + leftMarginPixels;
    currentY = newSize + topMarginPixels;
    // At 90 and 270 degrees the turned image is as wide as the unturned one is tall, so width and
    // height are swapped.
    if (rotate == 0 || rotate == 180) {
      pHeight = currentY + topMarginPixels;
      pWidth = currentX + leftMarginPixels;
    } else {
      pWidth = currentY + topMarginPixels;
      pHeight = currentX + leftMarginPixels;
    }
    // When paint calls this method autoSize is false, so this resize happens only when it is
    // called directly with autoSize on.
    if (autoSize) {
      this.setSize(pWidth, pHeight);
    }
    runDemoCode(g);
  }

  /**
   * When the encoder's DemoVersion() is true, nextInt(10) gives 0 to 4 in five of ten cases, so
   * about half of the renders get the centred label.
   */
  protected void runDemoCode(Graphics g) {
    //demo watermark
    if (QREncoder.DemoVersion()) {
      Random r = new Random();
      int i = r.nextInt(10);
      if (i <= 4) {
        String code = "DEMO";
        g.setFont(new Font("Arial", Font.PLAIN, 10));
        int height = g.getFontMetrics().getHeight();
        int width = g.getFontMetrics().stringWidth(code);
        int w = getSize().width;
				int h = getSize().height;
				int xx = (w - width) / 2;
        int yy = (h - height) / 2 + g.getFontMetrics().getAscent();
        g.setColor(backColor);
        // Clears a box behind the text, 2 pixels wider than the text on each side, so the label
        // stays readable over the dots.
        g.fillRect(xx - 2, yy -height, width + 4, height + 3);
        g.setColor(barColor);
        g.drawString(code, xx, yy);
      }
    }
  }

  /**
   * Draws each module as a dotPixels square offset by the margins, then sizes the component to the
   * symbol plus both margins. Example: 21 modules, 2 px dots and 2 px margins give currentX 44 and
   * pWidth 46.
   */
  public void paintAutoBasis(Graphics g) {
    computePixelSizes();
    g.setColor(backColor);

    int w = getSize().width;
    int h = getSize().height;
    // At 90 and 270 degrees the background fill uses h as its width and w as its height.
    if (rotate == 0 || rotate == 180) {
      g.fillRect(0, 0, w, h);
    } else {
      g.fillRect(0, 0, h, w);
    }
    if (bitmap == null) {
			try {
				applyEncoderSettings();
				bitmap = QREncoder.EncodeBytes();
			}
			catch (Exception e) {
				g.setColor(barColor);
				g.drawString("Error Correction Level is too high for the amount of data encoded", 0, g.getFontMetrics().getAscent());
			}
    }
    if (bitmap == null) {
      return;
    }
    int xx = leftMarginPixels;
    int yy = topMarginPixels;
    int size = bitmap.length;
    for (int j =0; j < size; j++) {
      for (int i =0; i < size; i++) {
        if (bitmap[i][j] != 0) {
          QRCode.fillDot(g, xx + dotPixels * i, yy + dotPixels * j, dotPixels, barColor);
        } else {
          QRCode.fillDot(g, xx + dotPixels * i, yy + dotPixels * j, dotPixels, backColor);
        }
      }
    }
    bitmap = null;
    currentX = dotPixels * size + leftMarginPixels;
    currentY = dotPixels * size + topMarginPixels;
    if (rotate == 0 || rotate == 180) {
      pHeight = currentY + topMarginPixels;
      pWidth = currentX + leftMarginPixels;
    } else {
      pWidth = currentY + topMarginPixels;
      pHeight = currentX + leftMarginPixels;
    }
    if (autoSize) {
      this.setSize(pWidth, pHeight);
    }
    runDemoCode(g);
  }

  /**
   * Returns an empty string when encoding fails, because the exception is caught without a
   * message. Otherwise it writes one background rectangle and one rectangle per dark module, at
   * doubled dot size and with no margin offset.
   */
  public String createSVG() {
    StringBuffer svg = new StringBuffer();
    computePixelSizes();
    if (bitmap == null) {
			try {
				applyEncoderSettings();
				bitmap = QREncoder.EncodeBytes();
			}
			catch (Exception e) {
			}
    }
    if (bitmap == null) {
      return "";
    }
    int xx = leftMarginPixels;
    int yy = topMarginPixels;
    int size = bitmap.length;
    dotPixels = dotPixels * 2;//make image larger
    // getRGB holds alpha in its top byte. It is set to ff so the hex string always has eight
    // digits, and substring(2) drops those two: black gives "ff000000", which becomes "#000000".
    String bColor = "#" + (Integer.toHexString(backColor.getRGB() | 0xff000000)).substring(2);
    String dColor = "#" + (Integer.toHexString(barColor.getRGB() | 0xff000000)).substring(2);

    svg.append("<?xml version='1.0' standalone='no' ?>\r\n");//standalone indicates no other file is being referenced
    svg.append("<!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.1//EN' 'http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd'>\r\n");

    // The canvas is the matrix only: 21 modules at a doubled dot size of 4 give an 84 by 84
    // canvas.
    svg.append("<svg width='" + (size * dotPixels) + "' height='" + (size * dotPixels) + "' version='1.1' xmlns='http://www.w3.org/2000/svg'>\r\n");
    svg.append("  <g id='svg_barcode'>\r\n");
    svg.append("    <g id='background' fill='" + bColor + "' stroke='" + bColor + "'>\r\n");
    svg.append("      <rect x='0' y='0' width='" + (size * dotPixels) + "' height='" + (size * dotPixels) + "' />\r\n");
    svg.append("    </g>\r\n");
    svg.append("    <g id='pattern' fill='" + dColor + "' >\r\n");
    for (int j =0; j < size; j++) {
      for (int i =0; i < size; i++) {
        if (bitmap[i][j] != 0) {
          svg.append("    <rect x='" + (i * dotPixels) + "' y='" + (j * dotPixels) + "' width='" + dotPixels + "' height='" + dotPixels + "' />\r\n");
        }
      }
    }
    svg.append("    </g>\r\n");
    // In the demo case the label is added only when the current millisecond is below 300, so in
    // roughly three of ten calls.
    if (QREncoder.DemoVersion()) {
      Calendar c = Calendar.getInstance();
      int m = c.get(Calendar.MILLISECOND);
      if (m < 300) {
        svg.append("    <text x='" + leftMarginPixels + "' y='" + (topMarginPixels + 11) + "' fill='#000000'  font-size ='11' font-family ='Arial'>FenreVik DEMO</text>\r\n");
      }
    }
    svg.append("  </g>\r\n");
    svg.append("</svg>\r\n");
    bitmap = null;
    // Unlike the two paint methods, this extent does not include a margin.
    currentX = dotPixels * size;
    currentY = dotPixels * size;
    if (rotate == 0 || rotate == 180) {
      pHeight = currentY + topMarginPixels;
      pWidth = currentX + leftMarginPixels;
    } else {
      pWidth = currentY + topMarginPixels;
      pHeight = currentX + leftMarginPixels;
    }
    if (autoSize) {
      this.setSize(pWidth, pHeight);
    }
    return svg.toString();
  }

  /**
   * Writes an EPS path of filled squares. PostScript puts its origin at the bottom left, so each
   * row is flipped: with 21 modules at 4 pixels, epsHeight is 84 and module (0,0) spans y 84 down
   * to 80.
   */
  public String createEPS() {
    StringBuffer eps = new StringBuffer();
    computePixelSizes();
    if (bitmap == null) {
			try {
				applyEncoderSettings();
				bitmap = QREncoder.EncodeBytes();
			}
			catch (Exception e) {
			}
    }
    if (bitmap == null) {
      return "";
    }
    int size = bitmap.length;
    dotPixels = dotPixels * 2; //make image larger
    String dColor = Integer.toHexString(barColor.getRGB() | 0xff000000).substring(2);
    // Each two-digit hex channel becomes a 0 to 1 fraction for setrgbcolor: "80" gives 128 / 255,
    // about 0.502.
    float dR = Integer.parseInt(dColor.substring(0, 2), 16) / 255f;
    float dG = Integer.parseInt(dColor.substring(2, 4), 16) / 255f;
    float dB = Integer.parseInt(dColor.substring(4, 6), 16) / 255f;
    String dRGB = dR + " " + dG + " " + dB;
    String bColor = Integer.toHexString(backColor.getRGB() | 0xff000000).substring(2);
    float bR = Integer.parseInt(bColor.substring(0, 2), 16) / 255f;
    float bG = Integer.parseInt(bColor.substring(2, 4), 16) / 255f;
    float bB = Integer.parseInt(bColor.substring(4, 6), 16) / 255f;
    String bRGB = bR + " " + bG + " " + bB;

    eps.append("%!PS-Adobe-3.0 EPSF-3.0\r\n");
    eps.append("%%Creator: FenreVik\r\n");
    eps.append("%%Title: qrcode\r\n");
    eps.append("%%BoundingBox: 0 0 " + (size * dotPixels) + " " + (size * dotPixels) + "\r\n");
    eps.append("%%DocumentData: Clean7Bit\r\n");
    eps.append("%%EndComments\r\n");
    eps.append("%%BeginProlog\r\n");
    // The prolog defines the short operator names used below: m moveto, l lineto, k setrgbcolor,
    // and f, which closes the path and fills it while incompound is false.
    eps.append("/bd { bind def } bind def\r\n");
    eps.append("/incompound false def\r\n");
    eps.append("/m { moveto } bd\r\n");
    eps.append("/l { lineto } bd\r\n");
    eps.append("/*U { /incompound false def f} bd\r\n");
    eps.append("/k { setrgbcolor } bd\r\n");
    eps.append("/c { curveto } bd\r\n");
    eps.append("/F { incompound not {fill} if } bd\r\n");
    eps.append("/f { closepath F } bd\r\n");
    eps.append("/S { stroke } bd\r\n");
    eps.append("/*u { /incompound true def } bd\r\n");
    eps.append("/K { k } bd\r\n");
    eps.append("%%EndProlog\r\n");
    eps.append("%%BeginSetup\r\n");
    eps.append("%%EndSetup\r\n");
    // background
    eps.append(bRGB + " k" + "\r\n"); //Color
    eps.append("0 0 m" + "\r\n"); //Beginning Point
    eps.append("0 0 l" + "\r\n");
    eps.append((size * dotPixels) + " 0 l" + "\r\n");
    eps.append((size * dotPixels) + " " + (size * dotPixels) + " l" + "\r\n");
    eps.append("0 " + (size * dotPixels) + " l" + "\r\n");
    eps.append("f" + "\r\n");
    //pattern
    eps.append("*U" + "\r\n");
    eps.append(dRGB + " k" + "\r\n");
    int epsHeight= size*dotPixels;
    for (int j =0; j < size; j++) {
			for (int i =0; i < size; i++) {
				if (bitmap[i][j] != 0) {
          // Each square starts at its top-left corner with a moveto and a lineto to the same
          // point, runs through the other three corners, and f closes and fills it.
          eps.append((i*dotPixels) + " " + (epsHeight - (j*dotPixels)) + " m" + "\r\n");
          eps.append((i*dotPixels) + " " + (epsHeight - (j*dotPixels)) + " l" + "\r\n");
          eps.append(((i+1)*dotPixels) + " " + (epsHeight - (j*dotPixels)) + " l" + "\r\n");
          eps.append(((i+1)*dotPixels) + " " + (epsHeight - ((j+1)*dotPixels)) + " l" + "\r\n");
          eps.append((i*dotPixels) + " " + (epsHeight - ((j+1)*dotPixels)) + " l" + "\r\n");
          eps.append("f" + "\r\n");
				}
			}
    }
    eps.append("*U" + "\r\n");
    eps.append("%%Trailer\r\n");
    eps.append("%%EOF\r\n");
    bitmap = null;
    currentX = dotPixels * size;
    currentY = dotPixels * size;
		if (rotate == 0 || rotate == 180) {
			pHeight = currentY + topMarginPixels;
			pWidth = currentX + leftMarginPixels;
		}
		else {
			pWidth = currentY + topMarginPixels;
			pHeight = currentX + leftMarginPixels;
		}
    if (autoSize) {
			this.setSize(pWidth, pHeight);
    }
    return eps.toString();
  }

  /**
   * Called right before each EncodeBytes, so the encoder sees the current data, tilde flag, mask
   * choice, version, error level, mode and quiet zone; colours, sizes and rotation stay in this
   * class.
   */
  private void applyEncoderSettings() {
    QREncoder.setDataToEncode(code);
    QREncoder.setApplyTilde(applyTilde);
    QREncoder.setBestMask(bestMask);
    QREncoder.setVersion(version);
    QREncoder.setErrorCorrectionLevel(errorCorrectionLevel);
    QREncoder.setEncodingMode(encodingMode);
		QREncoder.setQuietZone(quietZone);
  }

  /**
   * Reads every pixel of src but turns only the top-left width x height region, clamped to the
   * image size. It returns null if the pixel grab is interrupted or aborted, or if degrees is not
   * 90, 180 or 270.
   */
  protected Image rotate(Image src, int degrees, int width, int height) {
    int w = src.getWidth(null);
    int h = src.getHeight(null);

    if (width > w) width = w;
    if (height > h) height = h;
    int[] pixels = new int[w * h];
    int[] rotatedPixels = new int[width * height];
    PixelGrabber pg = new PixelGrabber(src, 0, 0, w, h, pixels, 0, w);
    try {
			pg.grabPixels();
    }
    catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
			return null;
    }
    if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
			System.err.println("image fetch aborted or errored");
			return null;
    }
    if (degrees == 90) {
      for (int x =0; x < width; x++) {
        for (int y = 0; y < height; y++) {
          // Source (x, y) goes to row width-1-x, column y of an image height pixels wide, so the
          // top-left pixel ends up bottom-left and the image turns counterclockwise.
          rotatedPixels[height * (width - (x + 1)) + y] = pixels[y * w + x];
        }
      }
      return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(height, width, rotatedPixels, 0, height));
    }
    else if (degrees == 180) {
      for (int x =0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					// Both coordinates are mirrored: the pixel at (0, 0) ends up at the last index
					// of the array.
					rotatedPixels[(height - (y + 1)) * width + (width - (x + 1))] = pixels[y * w + x];
				}
      }
      return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height, rotatedPixels, 0, width));
    }
    else if (degrees == 270) {
      for (int x =0; x < width; x++) {
        for (int y = 0; y < height; y++) {
          // Source (x, y) goes to row x, column height-1-y, so the top-left pixel ends up
          // top-right and the image turns clockwise.
          rotatedPixels[height * x + (height - (y + 1))] = pixels[y * w + x];
        }
      }
      return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(height, width, rotatedPixels, 0, height));
    }
    else {
      return null;
    }
  }

  /**
   * Fills a square of the given side with its top-left corner at (xx, yy); light modules are
   * painted too, in the background color.
   */
  private static void fillDot(Graphics g, int xx, int yy, int side, Color color) {
    g.setColor(color);
    g.fillRect(xx, yy, side, side);
  }


}
