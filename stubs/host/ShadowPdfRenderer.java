/*
 * Stand-in for the host's native PDF renderer, which Robolectric (the app's host in the tests)
 * does not carry: opening a document fails as an unreadable one would, so PdfTools shows an empty
 * preview and still shares the file. Registered for every test in
 * src/test/resources/robolectric.properties.
 */
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        throw new IOException("This host has no PDF renderer.");
    }
}
