/*
 * Flattens a track's voice hints into triples of track index, command and absolute exit number.
 */
package btools.router;

public final class NavigationHints {
  public static int[][] read(OsmTrack track) {
    // A track without hints yields an empty array rather than null.
    if (track.voiceHints == null) return new int[0][];
    return track.voiceHints.list.stream()
      .map(h -> new int[]{h.indexInTrack, h.cmd, Math.abs(h.getExitNumber())})
      .toArray(int[][]::new);
  }
}
