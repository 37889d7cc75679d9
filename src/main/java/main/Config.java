package main;

import java.io.IOException;
import java.io.InputStream;

public final class Config {

    public static String projectCode = "nk";
    public static String region = "pl";
    public static int screenWidth = 240;
    public static int screenHeight = 320;

    public static String apiUrl;
    public static String apiPath;
    public static String apiKey;

    public static String helpText = "";
    public static String infoText = "";

    public static int initialLevel = 1;
    public static int maxLives = 5;
    public static int startCount = 5;
    public static int scoreStep = 10;
    public static int scoreLimit = 100;
    public static int aimStep = 5;

    private InputStream is;
    public static String[] regionLabels;
    private String plik;
    private String bed;
    private String buff;

    private String readline(String name) throws IOException {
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
        bed = "";
        buff = "";
        String[] tab = new String[22];
        try {
            bed = readline("/conf.txt") + "\n"; // the last line may lack its own LF
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < bed.length(); i++) {
            if (bed.charAt(i) != '\n') {
                if (bed.charAt(i) != '\r') {
                    buff = buff + bed.charAt(i);
                }
            } else {
                if (buff.length() > 4) {
                    tab[n] = buff.substring(buff.indexOf("=") + 1);
                    n++;
                }
                buff = "";
            }
        }
        projectCode = tab[0];
        region = tab[1];
        screenWidth = Integer.parseInt(tab[2]);
        screenHeight = Integer.parseInt(tab[3]);
        apiUrl = tab[4];
        apiPath = tab[5];
        apiKey = tab[6];
        helpText = tab[7];
        infoText = tab[8];
        initialLevel = Integer.parseInt(tab[9]);
        maxLives = Integer.parseInt(tab[10]);
        startCount = Integer.parseInt(tab[11]);
        scoreStep = Integer.parseInt(tab[12]);
        scoreLimit = Integer.parseInt(tab[13]);
        aimStep = Integer.parseInt(tab[14]);
        aimStep = Integer.parseInt(tab[15]);

        if (region.compareTo("eu") == 0) {
            regionLabels = new String[5];
            regionLabels[0] = tab[16];
            regionLabels[1] = tab[17];
            regionLabels[2] = tab[18];
            regionLabels[3] = tab[19];
            regionLabels[4] = tab[20];
        }

        bed = "";
        buff = "";
        tab = null;
        System.gc();
    }
}
