package app.timer;

/** The transport of an underlying network, in the order they are preferred. */
public enum NetworkType {
    ETHERNET,
    WIFI,
    CELLULAR,
    OTHER
}
