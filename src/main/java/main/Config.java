package main;

import java.io.IOException;
import java.io.InputStream;

public final class Config {

    public static String project_code = "nk";
    public static String region = "pl";
    public static int ekran_szerokosc = 240;
    public static int ekran_wysokosc = 320;

    public static String url;
    public static String uri;
    public static String szyfr;

    public static String help = "";
    public static String about = "";

    public static int lvl1_istartup = 1;
    public static int zycia_istartup = 5;
    public static int gem_istartup = 5;
    public static int gem_istep = 10;
    public static int gem_exp_max = 100;
    public static int max_players_istartup = 5;

    private InputStream is;
    public static String[] region_con;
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
            bed = readline("/conf.txt");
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
        project_code = tab[0];
        region = tab[1];
        ekran_szerokosc = Integer.parseInt(tab[2]);
        ekran_wysokosc = Integer.parseInt(tab[3]);
        url = tab[4];
        uri = tab[5];
        szyfr = tab[6];
        help = tab[7];
        about = tab[8];
        lvl1_istartup = Integer.parseInt(tab[9]);
        zycia_istartup = Integer.parseInt(tab[10]);
        gem_istartup = Integer.parseInt(tab[11]);
        gem_istep = Integer.parseInt(tab[12]);
        gem_exp_max = Integer.parseInt(tab[13]);
        max_players_istartup = Integer.parseInt(tab[14]);
        max_players_istartup = Integer.parseInt(tab[15]);

        if (region.compareTo("eu") == 0) {
            region_con = new String[5];
            region_con[0] = tab[16];
            region_con[1] = tab[17];
            region_con[2] = tab[18];
            region_con[3] = tab[19];
            region_con[4] = tab[20];
        }

        bed = "";
        buff = "";
        tab = null;
        System.gc();
    }
}
