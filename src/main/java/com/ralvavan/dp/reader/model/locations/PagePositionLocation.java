package com.ralvavan.dp.reader.model.locations;

/**
 * Page numPage of spread numSpread of article numSection; text form "article/spread/page".
 */
public class PagePositionLocation extends ReaderLocation {
    private static final long serialVersionUID = 1L;

    private int numSection;
    private int numSpread;
    private int numPage;

    public PagePositionLocation(int numSection, int numSpread, int numPage) {
        this.numSection = numSection;
        this.numSpread = numSpread;
        this.numPage = numPage;
    }

    @Override
    public void setLocation(String location) {
        // Splits on '/' and trims each part, so "2 / 0 / 1" sets article 2, spread 0, page 1.
        // Fewer than three parts throw ArrayIndexOutOfBoundsException and a non-number throws
        // NumberFormatException; in both cases, fields assigned before the failure keep their new
        // values.
        String[] parts = location.split("/");
        numSection = Integer.parseInt(parts[0].trim());
        numSpread = Integer.parseInt(parts[1].trim());
        numPage = Integer.parseInt(parts[2].trim());
    }

    public int getNumSection() {
        return numSection;
    }

    public int getNumSpread() {
        return numSpread;
    }

    public int getNumPage() {
        return numPage;
    }
}
