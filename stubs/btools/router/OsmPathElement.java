// Stand-in for a node of the routing engine's track (not served by any registry).
package btools.router;

public final class OsmPathElement {
  public static final short NO_ELEVATION = Short.MIN_VALUE;
  private final int ilat;
  private final int ilon;
  private final short selev;

  /** selev is the elevation in quarter metres, NO_ELEVATION when unknown. */
  public OsmPathElement(int ilat, int ilon, short selev) {
    this.ilat = ilat;
    this.ilon = ilon;
    this.selev = selev;
  }

  public int getILat() { return ilat; }
  public int getILon() { return ilon; }
  public short getSElev() { return selev; }
  public double getElev() { return selev / 4.0; }
}
