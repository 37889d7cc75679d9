/*
 * Reads the bundled /conf.txt resource, decoding its bytes as UTF-8 by hand, and copies its values
 * by position into public static settings that the rest of the program reads. Building a Config
 * does all the work: readText fills a string through read, and loadConfig splits that string into
 * lines, keeps the part after '=' of each line longer than four chars, and parses those values in
 * a fixed order. The static defaults below hold only until a Config is built.
 */
package main;

import java.io.IOException;
import java.io.InputStream;

public final class Config {

    public static String projectCode = "nk";
    public static String region = "pl";
    public static int screenWidth = 240;
    public static int screenHeight = 320;

    public static String font1Name;
    public static String font2Name;
    public static String font3Name;

    public static String iconsSuffix = "";
    public static String facesSuffix = "";

    public static int frameDelay = 1;
    public static int panelStep = 5;
    public static int turnStep = 5;
    public static int bounceHeight = 10;
    public static int aimDelay = 100;
    public static int aimStep = 5;

    /**
     * Open only while readText runs; read pulls its bytes from this stream.
     */
    private InputStream is;
    public static String[] languageLabels;
    private String plik;
    private String fileText;
    private String buff;

    /**
     * Collects the text in 2000-char chunks: a full chunk means more may follow, and the short
     * final chunk is appended too. Any exception while reading is swallowed, so whatever was read
     * so far is kept. A leading three-char sequence (given literally or as code 15711167), or a
     * leading char 65279, is stripped before returning.
     */
    private String readText(String name) throws IOException {
        is = getClass().getResourceAsStream(name);
        char[] tab = new char[2000];
        plik = new String();
        int in;
        try {
            while ((in = read(tab, 0, 2000)) == 2000) {
                plik = plik.concat(new String(tab, 0, in));
            }
            plik = plik.concat(new String(tab, 0, in));
        } catch (Exception e) {
        }
        if (plik.indexOf("ï»¿") == 0 || plik.indexOf(15711167) == 0) {
            plik = plik.substring(3, plik.length());
        }
        if (plik.indexOf(65279) == 0) {
            plik = plik.substring(1, plik.length());
        }
        is.close();
        return plik;
    }

    /**
     * Decodes one char per 1-, 2- or 3-byte UTF-8 sequence, up to len chars, and returns how many
     * were stored, which is 0 at end of stream. Example: bytes 0xC5 0x82 give (0x05 << 6) | 0x02 =
     * 0x142.
     */
    private int read(char[] cbuf, int off, int len) throws IOException {
        int in, n = 0;
        while (len > 0 && (in = is.read()) >= 0) {
            if (in < 128) {
                cbuf[off] = (char) in;
            } else if (in < 224) {
                cbuf[off] = (char) (((in & 0x1F) << 6)
                        | (is.read() & 0x3F));
            } else {
                cbuf[off] = (char) (((in & 0x0F) << 12)
                        | ((is.read() & 0x3F) << 6)
                        | (is.read() & 0x3F));
            }
            n++;
            off++;
            len--;
        }
        return n;
    }

    public Config() {
        loadConfig();
    }

    private void loadConfig() {
        int n = 0;
        fileText = "";
        buff = "";
        // Holds at most 22 values, one per qualifying line.
        String[] tab = new String[22];
        try {
            fileText = readText("/conf.txt") + "\n"; // the last line may lack its own LF
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < fileText.length(); i++) {
            if (fileText.charAt(i) != '\n') {
                if (fileText.charAt(i) != '\r') {
                    buff = buff + fileText.charAt(i);
                }
            } else {
                // Only lines longer than four chars count, so blank or short lines are skipped and
                // do not shift the positions below. The value is everything after the first '='. A
                // line without '=' is kept whole, because indexOf returns -1 and substring(0) is
                // used.
                if (buff.length() > 4) {
                    tab[n] = buff.substring(buff.indexOf("=") + 1);
                    n++;
                }
                buff = "";
            }
        }
        // Values are taken by position: the first qualifying line is the project code, the third
        // and fourth give the screen size, and so on. A missing line leaves a null slot, which
        // parseInt rejects with NumberFormatException.
        projectCode = tab[0];
        region = tab[1];
        screenWidth = Integer.parseInt(tab[2]);
        screenHeight = Integer.parseInt(tab[3]);
        font1Name = tab[4];
        font2Name = tab[5];
        font3Name = tab[6];
        iconsSuffix = tab[7];
        facesSuffix = tab[8];
        frameDelay = Integer.parseInt(tab[9]);
        panelStep = Integer.parseInt(tab[10]);
        turnStep = Integer.parseInt(tab[11]);
        bounceHeight = Integer.parseInt(tab[12]);
        aimDelay = Integer.parseInt(tab[13]);
        aimStep = Integer.parseInt(tab[14]);
        aimStep = Integer.parseInt(tab[15]);

        // The five labels at positions 16 to 20 are read only for region "eu"; otherwise
        // languageLabels is left as it was.
        if (region.compareTo("eu") == 0) {
            languageLabels = new String[5];
            languageLabels[0] = tab[16];
            languageLabels[1] = tab[17];
            languageLabels[2] = tab[18];
            languageLabels[3] = tab[19];
            languageLabels[4] = tab[20];
        }

        // Only the static fields are needed after loading, so the working strings are dropped and
        // a collection is requested.
        fileText = "";
        buff = "";
        tab = null;
        System.gc();
    }
}
