/*
 * Holds the stream address that MainActivity passes to MediaPlayer.setDataSource.
 */
package cr.refugio.dualtv;

public final class StreamConfig {

    public static final String URL =
            "https://3ea22335.wurl.com/master/"
                    + "f36d25e7e52f1ba8d7e56eb859c636563214f541/"
                    + "UmFrdXRlblRWLWdiX1JlZEJ1bGxUVl9ITFM/"
                    + "playlist.m3u8";

}
