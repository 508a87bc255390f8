// Stand-in for the scanning service's SDK: the file extensions (without the dot) the service reads.
package obvotra.sdk.api.models;

public class SupportedFiles {
    private final String[] textual;
    private final String[] ocr;

    public SupportedFiles(String[] textual, String[] ocr) {
        this.textual = textual;
        this.ocr = ocr;
    }

    public String[] getTextual() {
        return textual;
    }

    public String[] getOcr() {
        return ocr;
    }
}
