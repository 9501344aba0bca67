import com.fenrevik.qrcode.QRCode;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;

// Shows the text given as a QR code in a window and writes it to qrcode.svg and qrcode.eps.
public class Example {
  /**
   * Without an argument the text "Hello" is encoded.
   */
  public static void main(String[] args) throws Exception {
    QRCode qr = new QRCode();
    qr.setDataToEncode(args.length > 0 ? args[0] : "Hello");
    Files.writeString(Path.of("qrcode.svg"), qr.createSVG());
    Files.writeString(Path.of("qrcode.eps"), qr.createEPS());
    Frame frame = new Frame("QRCode");
    frame.add(qr);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Disposing the only window lets AWT end the program, so no System.exit is needed.
        frame.dispose();
      }
    });
    frame.pack();
    frame.setVisible(true);
  }
}
