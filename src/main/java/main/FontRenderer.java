/*
 * Draws bitmap text in three fonts, each a PNG atlas plus a table of five-byte glyph records, and
 * wraps text to a pixel width. The constructor must run first. It reads a char list from
 * /binary.data into allowedFontChar, where a char's position is its row in every glyph table, and
 * it loads the static images, tables and spacings for the three named fonts. The static drawing
 * methods then look up each char in that list, measure with textlen and copy glyphs with drawChar.
 * wrapText, drawWrappedText and countLines share one word-splitting and width-fitting loop, used
 * to return lines, draw them, or return their height.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

    private String plik;
    private InputStream is = null;
    /**
     * Chars in glyph order: the index of a char here selects its record in each fontNGlyphs table.
     */
    private static String allowedFontChar;

    /**
     * Rows of {x, y, width, height, vertical offset} into font1Image; font2 and font3 use the same
     * layout.
     */
    public static byte[][] font1Glyphs;
    public static Image font1Image;
    public static int font1Spacing;
    public static byte[][] font2Glyphs;
    public static Image font2Image;
    public static int font2Spacing;
    public static byte[][] font3Glyphs;
    public static Image font3Image;
    public static int font3Spacing;

    public FontRenderer(String font1name, String font2name, String font3name) throws IOException {
        int chardata_len;
        try {
            allowedFontChar = readText("/binary.data");
            font1Image = Image.createImage("/font" + font1name + ".png");
            DataInputStream fontfile1 = new DataInputStream(getClass().getResourceAsStream("/font" + font1name + ".data"));
            // The first byte is the glyph count, read as unsigned, so a byte of -100 means 156
            // glyphs. The second byte is the spacing and stays signed. Five bytes per glyph
            // follow.
            byte chardata_len1 = fontfile1.readByte();
            chardata_len = chardata_len1;
            if (chardata_len1 < 0) {
                chardata_len = chardata_len1 & 0x000000FF;
            }
            font1Spacing = fontfile1.readByte();
            font1Glyphs = new byte[chardata_len][5];
            for (int x = 0; x < chardata_len; x++) {
                for (int y = 0; y < 5; y++) {
                    font1Glyphs[x][y] = fontfile1.readByte();
                }
            }
            fontfile1.close();

            font2Image = Image.createImage("/font" + font2name + ".png");
            DataInputStream fontfile2 = new DataInputStream(getClass().getResourceAsStream("/font" + font2name + ".data"));
            byte chardata_len2 = fontfile2.readByte();
            chardata_len = chardata_len2;
            if (chardata_len2 < 0) {
                chardata_len = chardata_len2 & 0x000000FF;
            }
            font2Spacing = fontfile2.readByte();
            font2Glyphs = new byte[chardata_len][5];
            for (int x = 0; x < chardata_len; x++) {
                for (int y = 0; y < 5; y++) {
                    font2Glyphs[x][y] = fontfile2.readByte();
                }
            }
            fontfile2.close();

            font3Image = Image.createImage("/font" + font3name + ".png");
            DataInputStream fontfile3 = new DataInputStream(getClass().getResourceAsStream("/font" + font3name + ".data"));
            byte chardata_len3 = fontfile3.readByte();
            chardata_len = chardata_len3;
            if (chardata_len3 < 0) {
                chardata_len = chardata_len3 & 0x000000FF;
            }
            font3Spacing = fontfile3.readByte();
            font3Glyphs = new byte[chardata_len][5];
            for (int x = 0; x < chardata_len; x++) {
                for (int y = 0; y < 5; y++) {
                    font3Glyphs[x][y] = fontfile3.readByte();
                }
            }
            fontfile3.close();
            is.close();
            is = null;
            System.gc();
            System.out.println("koniec");
        } catch (Throwable t) {
            // Passes any failure on unchanged, checked or not, without wrapping it.
            throw rethrow(t);
        }

    }

    public static void drawStrings(Graphics graph, String[] string, int str_lines, byte[][] font, int line_separator, Image font_png, int x, int y, int char_separator, boolean inCenter, boolean bold) {
        if (bold) {
            y -= (str_lines * line_separator) / 2;
        }
        for (int i = 0; i < str_lines; i++) {
            if (string[i].length() > 0) {
                drawTextLine(graph, string[i], font, font_png, x, y, char_separator, inCenter, true);
            }
            y += line_separator;
        }
    }

    // linia zaczynajaca sie od '*' jest rysowana pogrubiona (bez samej gwiazdki)
    private static void drawTextLine(Graphics graph, String txt, byte[][] chardata, Image img, int x, int y, int pixel, boolean inCenter, boolean bold) {
        int posunx = 0;
        if (inCenter) {
            // Centring measures the text without its leading '*', using the bold width when there
            // is one, then shifts left by half. A width of 41 gives posunx -20 through integer
            // division.
            posunx = -textlen(txt.substring(txt.charAt(0) == '*' ? 1 : 0), chardata, pixel, txt.charAt(0) == '*') / 2;
        }

        // Bold chars are drawn twice, one pixel apart, and each advance gets one extra pixel to
        // fit the doubled stroke.
        if (txt.charAt(0) == '*') {

            for (int i = 1; i < txt.length(); i++) {
                // Every char must appear in allowedFontChar; an index of -1 throws
                // ArrayIndexOutOfBoundsException on chardata.
                int ind = allowedFontChar.indexOf(txt.charAt(i));
                drawChar(graph, txt.charAt(i), chardata, img, x + posunx, y);
                drawChar(graph, txt.charAt(i), chardata, img, x + posunx+1, y);
                posunx = posunx + chardata[ind][2] + pixel +1;
            }
        } else {
            for (int i = 0; i < txt.length(); i++) {
                int ind = allowedFontChar.indexOf(txt.charAt(i));
                drawChar(graph, txt.charAt(i), chardata, img, x + posunx, y);
                posunx = posunx + chardata[ind][2] + pixel;
            }
        }
    }

    /**
     * Copies the glyph's rectangle from the atlas to x, and to y plus the record's vertical
     * offset, with no transform and top-left anchoring. Negative bytes are masked to 0..255, so a
     * stored -56 becomes 200.
     */
    private static void drawChar(Graphics graph, char znak, byte[][] chardata, Image img, int x, int y) {
        int index = allowedFontChar.indexOf(znak);
        int napis_x, napis_y, napis_w, napis_h, napis_a;
        napis_x = chardata[index][0];
        napis_y = chardata[index][1];
        napis_w = chardata[index][2];
        napis_h = chardata[index][3];
        napis_a = chardata[index][4];
        if (napis_x < 0) {
            napis_x = chardata[index][0] & 0xFF;
        }
        if (napis_y < 0) {
            napis_y = chardata[index][1] & 0xFF;
        }
        if (napis_w < 0) {
            napis_w = chardata[index][2] & 0xFF;
        }
        if (napis_h < 0) {
            napis_h = chardata[index][3] & 0xFF;
        }
        if (napis_a < 0) {
            napis_a = chardata[index][4] & 0xFF;
        }

        graph.drawRegion(img, napis_x, napis_y, napis_w, napis_h, 0, x, y + napis_a, 0);
    }

    /**
     * Sums each glyph's width plus pixel, plus one more when pogrub, then subtracts one for the
     * gap after the last char. Example: two glyphs of width 5 with pixel 1 give (5 + 1) * 2 - 1 =
     * 11. An empty string gives -1. Widths are used signed here, unlike in drawChar.
     */
    private static int textlen(String txt, byte[][] chardata, int pixel, boolean pogrub) {
        int dlugosc = 0;
        int ind;
        for (int i = 0; i < txt.length(); i++) {
            ind = allowedFontChar.indexOf(txt.charAt(i));
            if (pogrub) {
                dlugosc += chardata[ind][2] + pixel+1;
            } else {
                dlugosc += chardata[ind][2] + pixel;
            }
        }

        return dlugosc - 1;
    }

    /**
     * Works like drawTextLine, but boldness comes from pogrub instead of a leading '*', and the
     * text must not start with a '*' meant as a marker.
     */
    public static void drawText(Graphics graph, String txt, byte[][] chardata, Image img, int x, int y, int pixel, boolean pogrub, boolean center) {
        int posunx = 0;
        if (center) {
            posunx = -textlen(txt, chardata, pixel, pogrub) / 2;
        }
        for (int i = 0; i < txt.length(); i++) {
            int ind = allowedFontChar.indexOf(txt.charAt(i));
            if (pogrub) {
                drawChar(graph, txt.charAt(i), chardata, img, x + posunx, y);
                drawChar(graph, txt.charAt(i), chardata, img, x + posunx + 1, y);
                posunx = posunx + chardata[ind][2] + pixel + 1;
            } else {
                drawChar(graph, txt.charAt(i), chardata, img, x + posunx, y);
                posunx = posunx + chardata[ind][2] + pixel;
            }
        }
    }

    /**
     * Splits tekst at spaces and packs the words into lines whose measured width stays below
     * width. It returns one string per line, with a space after each word. Widths use textlen with
     * a pixel gap of 1, plus the space glyph's width per word. A lone '|' word forces a new line
     * and is not emitted itself.
     */
    public static String[] wrapText(byte[][] fontdata, String tekst, int width, int radio) {
        Vector vec = new Vector(1, 1);
        int i = 0; // licznik slowo
        int ile = 0; // ilosc slow
        int index = 0;
        String s;
        String word;
        int koniec;

        // zliczenie liczby spacji w tekscie

        s = " " + tekst;
        for (int a = 0; a < s.length(); a++) // cala dlugosc napisu
        {
            if (s.charAt(a) == 32) {
                ile++;
            }

        }

        // kolejne slowa beda wpisywane w tablice
        String[] slowa;
        // Has one slot more than there are words. The count stored in slot 0 is overwritten by the
        // first word because i starts at 0. The last slot stays null, and the loop bound below
        // leaves it out.
        slowa = new String[ile + 1];
        //w pierwszym miejscu znajdzie sie liczba slow
        slowa[0] = Integer.toString(ile);
        //paczenie linijki na slowa
        koniec = 0;
        while (koniec > -1) {
            koniec = s.indexOf(" ", koniec);
            if (koniec >= 0) {
                // Takes the text from just after the space at koniec up to the next space, or to
                // the end when there is none. For s = " ab cd": koniec 0 gives "ab" (next space at
                // 3), koniec 3 gives "cd", and no space is found from 4, which ends the loop. Two
                // adjacent spaces yield an empty word.
                word = s.substring(koniec + 1, ((koniec) < (index = s.indexOf(" ", koniec + 1)) ? (index == -1 ? s.length() : index) : s.length()));

                slowa[i] = word;
                i++;
                if (koniec > -1) {
                    koniec++;
                }
            }
        }
        int dlugosc = 0;
        int a;

        String doWyslania = "";
        int lineBreaks = 0;
        int dl;
        for (a = 0; a < slowa.length - 1; a++) {
            dl = textlen(slowa[a], fontdata, 1, false);
            //jesli tylko na jedna litere wyraz
            if (slowa[a].length() == 1) {
                //jesli to zmiana wiersza
                if (slowa[a].charAt(0) == '|') {
                    vec.addElement(doWyslania);
                    doWyslania = "";
                    lineBreaks++;
                    dlugosc = dl;
                    dlugosc = dlugosc + fontdata[allowedFontChar.indexOf(" ")][2];
                    continue;
                } else if (dlugosc + dl < width) {
                    doWyslania += slowa[a] + " ";
                    dlugosc += dl + fontdata[allowedFontChar.indexOf(" ")][2];
                    continue;
                }
            }
            //jesli wyraz nie powoduje przekroczenia szerokosci robimy tak jak dotychczas
            if (dlugosc + dl < width) {
                doWyslania += slowa[a] + " "; //miedzy wyrazami musi byc spacja
                dlugosc += dl;
                dlugosc = dlugosc + fontdata[allowedFontChar.indexOf(" ")][2];
            } else {
                // jesli powoduje przekroczenie szerokosci
                vec.addElement(doWyslania);
                doWyslania = "" + slowa[a] + " "; //dodajemy kolejne slowo
                lineBreaks++; //powstala nowa linijka

                dlugosc = dl;
                dlugosc = dlugosc + fontdata[allowedFontChar.indexOf(" ")][2];

            }

        }

        vec.addElement(doWyslania); //dopisanie ostatniej linijki

        // lineBreaks counts every addElement except the final one, so this array has exactly as
        // many entries as vec.
        String[] linie = new String[lineBreaks + 1];

        for (int g = 0; g < lineBreaks + 1; g++) {
            linie[g] = vec.elementAt(g).toString();
        }
        return linie;

    }

    // rysuje tekst zawijany do szerokosci dopuszczszer, kolejne linie co ww pikseli
    public static void drawWrappedText(Graphics graphics, byte[][] fonty, int ww, Image img, String tekstTotal, int x, int y, int pixel, int dopuszczszer, boolean bool, boolean t) {
        String word;
        int i; // licznik slowo
        int ile = 0; // ilosc slow
        int index = 0;


        // zliczenie liczby spacji w tekscie

        for (int a = 0; a < tekstTotal.length(); a++) // cala dlugosc napisu
        {
            if (tekstTotal.charAt(a) == 32) {
                ile++;
            }

        }

        // kolejne slowa beda wpisywane w tablice
        String[] slowa;
        slowa = new String[ile + 1];
        //w pierwszym miejscu znajdzie sie liczba slow
        slowa[0] = Integer.toString(ile);
        i = 0;
        //paczenie linijki na slowa
        int koniec = 0;
        while (koniec > -1) {
            koniec = tekstTotal.indexOf(" ", koniec);
            if (koniec >= 0) {
                word = tekstTotal.substring(koniec + 1, ((koniec) < (index = tekstTotal.indexOf(" ", koniec + 1)) ? (index == -1 ? tekstTotal.length() : index) : tekstTotal.length()));

                slowa[i] = word;
                i++;
                if (koniec > -1) {
                    koniec++;
                }
            }
        }
        int dlugosc = 0;
        int a;

        String doWyslania = "";

        int dl;
        for (a = 0; a < slowa.length - 1; a++) {
            dl = textlen(slowa[a], fonty, pixel, false);

            if (dlugosc + dl < dopuszczszer) {
                doWyslania += slowa[a] + " "; //miedzy wyrazami musi byc spacja
                dlugosc += dl;
                dlugosc = dlugosc + fonty[allowedFontChar.indexOf(" ")][2];
            } else {
                // jesli powoduje przekroczenie szerokosci
                // piszemy
                drawText(graphics, doWyslania, fonty, img, x, y, pixel, false, true);
                doWyslania = "" + slowa[a] + " "; //dodajemy kolejne slowo
                y += ww;
                dlugosc = dl;
                dlugosc = dlugosc + fonty[allowedFontChar.indexOf(" ")][2];

            }

        }
        drawText(graphics, doWyslania, fonty, img, x, y, pixel, false, true);
    }

    // zwraca wysokosc tekstu zawijanego do szerokosci dopuszczszer
    public static int countLines(byte[][] fonty, int ww, String tekstTotal, int fsize, int dopuszczszer, boolean bool) {
        int wysokosc;
        String word;
        int i; // licznik slowo
        int ile = 0; // ilosc slow
        int index = 0;

        wysokosc = 0;

        // zliczenie liczby spacji w tekscie

        for (int a = 0; a < tekstTotal.length(); a++) // cala dlugosc napisu
        {
            if (tekstTotal.charAt(a) == 32) {
                ile++;
            }

        }

        // kolejne slowa beda wpisywane w tablice
        String[] slowa;
        slowa = new String[ile + 1];
        //w pierwszym miejscu znajdzie sie liczba slow
        slowa[0] = Integer.toString(ile);
        i = 0;
        //paczenie linijki na slowa
        int koniec = 0;
        while (koniec > -1) {
            koniec = tekstTotal.indexOf(" ", koniec);
            if (koniec >= 0) {
                word = tekstTotal.substring(koniec + 1, ((koniec) < (index = tekstTotal.indexOf(" ", koniec + 1)) ? (index == -1 ? tekstTotal.length() : index) : tekstTotal.length()));

                slowa[i] = word;
                i++;
                if (koniec > -1) {
                    koniec++;
                }
            }
        }
        int dlugosc = 0;
        int a;

        int dl;
        for (a = 0; a < slowa.length - 1; a++) {
            dl = textlen(slowa[a], fonty, 1, false);

            if (dlugosc + dl < dopuszczszer) {
                dlugosc += dl;
                dlugosc = dlugosc + fonty[allowedFontChar.indexOf(" ")][2];
            } else {// jesli powoduje przekroczenie szerokosci
                wysokosc += ww;

                dlugosc = dl;
                dlugosc = dlugosc + fonty[allowedFontChar.indexOf(" ")][2];
            }

        }
        return wysokosc + ww;
    }

    /**
     * Reads the resource through read in 2000-char chunks, swallows read errors, and strips the
     * same leading markers as Config.readText.
     */
    private String readText(String name) throws IOException {
        is = getClass().getResourceAsStream(name);
        plik = new String();
        char[] tab = new char[2000];
        int in;
        try {
            while ((in = read(tab, 0, 2000)) == 2000) {
                plik = plik.concat(new String(tab, 0, in));
            }
            plik = plik.concat(new String(tab, 0, in));
        } catch (Exception e) {
        }
        if (plik.indexOf("\u00ef\u00bb\u00bf") == 0 || plik.indexOf(15711167) == 0) {
            plik = plik.substring(3, plik.length());
        }
        if (plik.indexOf(65279) == 0) {
            plik = plik.substring(1, plik.length());
        }
        is.close();
        return plik;
    }

    /**
     * Uses the same hand-written UTF-8 decoding as Config.read and returns the number of chars
     * stored.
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

    // przekazuje wyjatek dalej bez deklarowania go
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as it is. The RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

}
