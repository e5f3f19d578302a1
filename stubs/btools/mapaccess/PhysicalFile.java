// Stand-in for the routing engine's segment file access (not served by any registry).
// A segment file here is plain text of this stand-in's own:
//   malich-segments 1
//   area SOUTH WEST NORTH EAST ELEVATION RISE_NORTH RISE_EAST
// Each area gives the nodes inside it an elevation: ELEVATION metres at its south-west corner,
// rising RISE_NORTH metres per km northward and RISE_EAST per km eastward. Nodes in no area have
// no elevation. Lines starting with # are comments.
package btools.mapaccess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class PhysicalFile {
  public static final String HEADER = "malich-segments 1";

  /** The areas of a segment file, each {south, west, north, east, elevation, riseNorth, riseEast}. */
  public static List<double[]> readAreas(File file) throws Exception {
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    if (lines.isEmpty() || !HEADER.equals(lines.get(0).trim())) throw new IllegalArgumentException(file.getName() + ": kein Segmentkopf");
    List<double[]> areas = new ArrayList<>();
    for (String line : lines.subList(1, lines.size())) {
      String text = line.trim();
      if (text.isEmpty() || text.startsWith("#")) continue;
      String[] parts = text.split("\\s+");
      if (parts.length != 8 || !parts[0].equals("area")) throw new IllegalArgumentException(file.getName() + ": ungültige Zeile " + text);
      double[] area = new double[7];
      for (int i = 0; i < 7; i++) area[i] = Double.parseDouble(parts[i + 1]);
      if (area[0] >= area[2] || area[1] >= area[3]) throw new IllegalArgumentException(file.getName() + ": leere Fläche");
      areas.add(area);
    }
    return areas;
  }

  /** Null when the file is a readable segment file, else what is wrong with it. */
  public static String checkFileIntegrity(File file) {
    try {
      readAreas(file);
      return null;
    } catch (Exception e) {
      return String.valueOf(e.getMessage());
    }
  }
}
