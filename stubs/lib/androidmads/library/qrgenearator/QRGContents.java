// Small stand-in for the QRGenerator library (androidmads), which no registry serves.
package androidmads.library.qrgenearator;

public final class QRGContents {

    public static final class Type {
        public static final String TEXT = "TEXT_TYPE";
    }
}
