/*
 * Mutable holder for one playlist entry's URI, title, description, duration, image URL, cc and
 * lang strings. Each constructor sets only its own arguments: desc stays null unless the
 * five-argument form is used, and cc and lang stay null unless the six-argument one is.
 */
package amo.utils;

public class M3u8Item {
    public String URI_P;
    public String title;
    public String desc;
    public String duration;
    public String imageURL;
    public String cc;
    public String lang;

    public M3u8Item() {

    }

    public M3u8Item(String tURI, String tTIT, String tDUR, String tIMG) {
        URI_P = tURI;
        title = tTIT;
        duration = tDUR;
        imageURL = tIMG;
    }

    public M3u8Item(String tURI, String tTIT, String tDESC, String tDUR, String tIMG) {
        URI_P = tURI;
        title = tTIT;
        desc = tDESC;
        duration = tDUR;
        imageURL = tIMG;
    }

    public M3u8Item(String tURI, String tTIT, String tDUR, String tIMG, String tCC, String tLANG) {
        URI_P = tURI;
        title = tTIT;
        duration = tDUR;
        imageURL = tIMG;
        cc = tCC;
        lang = tLANG;
    }
}
