// Stand-in for the routing engine's waypoint (not served by any registry).
// Coordinates are micro-degrees shifted to be non-negative: ilon = (lon + 180) * 1e6, ilat = (lat + 90) * 1e6.
package btools.router;

public class OsmNodeNamed {
  public String name;
  public int ilon;
  public int ilat;
}
