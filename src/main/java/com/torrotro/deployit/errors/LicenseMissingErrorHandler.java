/*
 * Serves the page body for HTTP 402 license errors. It reads the page once from an
 * error402page.html resource beside the class and caches it in a field. When that resource cannot
 * be read, a built-in HTML page is cached instead.
 */
package com.torrotro.deployit.errors;

import com.torrotro.deployit.HttpErrorHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class LicenseMissingErrorHandler implements HttpErrorHandler {

    private String licenseMissingPage = null;


    @Override
    public boolean canHandle(HttpServletRequest request, int errorCode) {
        return errorCode == 402;
    }

    @Override
    public void writeErrorContent(Writer out) throws IOException {
        // Lazy load on first use; later calls reuse the cached string.
        if( licenseMissingPage == null ) {
            loadMissingLicensePageContents();
        }
        out.write(licenseMissingPage);
    }

    private void loadMissingLicensePageContents() {
        try (InputStream inputStream = getClass().getResourceAsStream("error402page.html")) {
            // Lines are joined with no separator, so the resource's line breaks are dropped. A
            // missing resource gives a null stream, and wrapping it in InputStreamReader throws
            // the NullPointerException caught below.
            licenseMissingPage = new BufferedReader(new InputStreamReader(inputStream)).lines().collect(Collectors.joining());
        }
        catch (IOException|NullPointerException ex) {
            useDefaultLicensePageContents();
        }
    }

    private void useDefaultLicensePageContents() {
        licenseMissingPage =
            "<html>\n" +
                "    <body>\n" +
                "    This XL Deploy server will not function due to a license problem. Either it could not be found,\n" +
                "    it was not properly readable, or it has expired. See the deployit log files for more information.\n" +
                "<br/><br/>\n" +
                "    If you would like to continue using XL Deploy, please contact your TorroTro sales\n" +
                "    representative for a new license.\n" +
                "<br/><br/>\n" +
                "    Regards,<br/>\n" +
                "    the TorroTro team\n" +
                "    </body>\n" +
                "</html>";
    }
}
