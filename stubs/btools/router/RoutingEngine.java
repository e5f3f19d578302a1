// Stand-in for the routing engine (not served by any registry). It does the plain work of one:
// every waypoint's segment file (5-degree tiles named like E5_N45.rd5) must be in the segment
// folder, the waypoints are joined by straight lines sampled about every 50 m, node elevations
// come from the areas of the segment files (see PhysicalFile), distance and ascent are counted,
// and a voice hint is given where the line turns at a via point. It knows no roads.
package btools.router;

import btools.mapaccess.PhysicalFile;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RoutingEngine {
  public String errorMessage;
  public OsmTrack foundTrack;

  private final File segmentDir;
  private final List<OsmNodeNamed> waypoints;
  private final RoutingContext context;
  private final Map<String, List<double[]>> tiles = new HashMap<>();
  private volatile boolean terminated;

  /**
   * This stub ignores outfileBase and logfileBase, unlike BRouter, which uses them as base names
   * for the track and log files it writes when they are non-null.
   */
  public RoutingEngine(String outfileBase, String logfileBase, File segmentDir, List<OsmNodeNamed> waypoints, RoutingContext context) {
    this.segmentDir = segmentDir;
    this.waypoints = waypoints;
    this.context = context;
  }

  public void terminate() { terminated = true; }

  public void doRun(long maxRunningTime) {
    long deadline = System.currentTimeMillis() + maxRunningTime;
    try {
      if (context.localFunction == null || !new File(context.localFunction).isFile())
        throw new IllegalArgumentException("Routing-Profil fehlt: " + context.localFunction);
      if (waypoints.size() < 2) throw new IllegalArgumentException("Mindestens Start und Ziel nötig");
      OsmTrack track = new OsmTrack();
      track.voiceHints = new VoiceHint.VoiceHintList();
      double distance = 0, ascent = 0;
      for (int w = 0; w < waypoints.size(); w++) {
        double lat = latitude(waypoints.get(w)), lon = longitude(waypoints.get(w));
        if (w == 0) { track.nodes.add(node(lat, lon)); continue; }
        double fromLat = latitude(waypoints.get(w - 1)), fromLon = longitude(waypoints.get(w - 1));
        int steps = Math.max(1, (int) Math.ceil(metres(fromLat, fromLon, lat, lon) / 50.0));
        for (int i = 1; i <= steps; i++) {
          if (terminated) throw new IllegalStateException("Berechnung abgebrochen");
          if (System.currentTimeMillis() > deadline) throw new IllegalStateException("Zeitlimit überschritten");
          OsmPathElement previous = track.nodes.get(track.nodes.size() - 1);
          OsmPathElement next = node(fromLat + (lat - fromLat) * i / steps, fromLon + (lon - fromLon) * i / steps);
          distance += metres(previous.getILat() / 1e6 - 90, previous.getILon() / 1e6 - 180, next.getILat() / 1e6 - 90, next.getILon() / 1e6 - 180);
          if (previous.getSElev() != OsmPathElement.NO_ELEVATION && next.getSElev() != OsmPathElement.NO_ELEVATION)
            ascent += Math.max(0, next.getElev() - previous.getElev());
          track.nodes.add(next);
        }
        if (w < waypoints.size() - 1) {
          int cmd = turn(bearing(fromLat, fromLon, lat, lon), bearing(lat, lon, latitude(waypoints.get(w + 1)), longitude(waypoints.get(w + 1))));
          if (cmd != VoiceHint.C) track.voiceHints.list.add(new VoiceHint(track.nodes.size() - 1, cmd, 0));
        }
      }
      track.distance = (int) Math.round(distance);
      track.ascend = (int) Math.round(ascent);
      foundTrack = track;
    } catch (Exception e) {
      errorMessage = String.valueOf(e.getMessage());
    }
  }

  private OsmPathElement node(double lat, double lon) throws Exception {
    short elevation = OsmPathElement.NO_ELEVATION;
    for (double[] a : areas(lat, lon)) {
      if (lat < a[0] || lat > a[2] || lon < a[1] || lon > a[3]) continue;
      double metres = a[4] + a[5] * (lat - a[0]) * 111.195 + a[6] * (lon - a[1]) * 111.195 * Math.cos(Math.toRadians(lat));
      elevation = (short) Math.max(Short.MIN_VALUE + 1, Math.min(Short.MAX_VALUE, Math.round(metres * 4)));
      break;
    }
    return new OsmPathElement((int) Math.round((lat + 90) * 1e6), (int) Math.round((lon + 180) * 1e6), elevation);
  }

  private List<double[]> areas(double lat, double lon) throws Exception {
    int west = (int) Math.floor(lon / 5) * 5, south = (int) Math.floor(lat / 5) * 5;
    String name = (west >= 0 ? "E" : "W") + Math.abs(west) + "_" + (south >= 0 ? "N" : "S") + Math.abs(south) + ".rd5";
    List<double[]> areas = tiles.get(name);
    if (areas == null) {
      File file = new File(segmentDir, name);
      if (!file.isFile()) throw new IllegalArgumentException("datafile " + name + " not found");
      areas = PhysicalFile.readAreas(file);
      tiles.put(name, areas);
    }
    return areas;
  }

  private static int turn(double in, double out) {
    double angle = ((out - in) % 360 + 540) % 360 - 180;
    double size = Math.abs(angle);
    if (size < 20) return VoiceHint.C;
    if (size > 170) return VoiceHint.TU;
    if (angle > 0) return size < 45 ? VoiceHint.TSLR : size < 135 ? VoiceHint.TR : VoiceHint.TSHR;
    return size < 45 ? VoiceHint.TSLL : size < 135 ? VoiceHint.TL : VoiceHint.TSHL;
  }

  private static double bearing(double lat1, double lon1, double lat2, double lon2) {
    double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
    return Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)));
  }

  private static double metres(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
    double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6_371_000.0 * Math.asin(Math.sqrt(Math.min(1, h)));
  }

  private static double latitude(OsmNodeNamed node) { return node.ilat / 1e6 - 90; }
  private static double longitude(OsmNodeNamed node) { return node.ilon / 1e6 - 180; }
}
