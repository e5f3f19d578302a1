// Stand-in for the routing engine's result (not served by any registry).
package btools.router;

import java.util.ArrayList;
import java.util.List;

public final class OsmTrack {
  public List<OsmPathElement> nodes = new ArrayList<>();
  /** Metres along the nodes. */
  public int distance;
  /** Metres climbed. */
  public int ascend;
  public VoiceHint.VoiceHintList voiceHints;
}
