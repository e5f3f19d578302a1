// Stand-in for the routing engine's turn hint (not served by any registry).
package btools.router;

import java.util.ArrayList;
import java.util.List;

public final class VoiceHint {
  /** Commands of this stand-in: straight on, left, slightly left, sharply left, right, slightly right, sharply right, turn back. */
  public static final int C = 1, TL = 2, TSLL = 3, TSHL = 4, TR = 5, TSLR = 6, TSHR = 7, TU = 8;

  public int indexInTrack;
  public int cmd;
  private final int exitNumber;

  public VoiceHint(int indexInTrack, int cmd, int exitNumber) {
    this.indexInTrack = indexInTrack;
    this.cmd = cmd;
    this.exitNumber = exitNumber;
  }

  /** Roundabout exit, negative for left-hand traffic; 0 outside roundabouts. */
  public int getExitNumber() { return exitNumber; }

  public static final class VoiceHintList {
    public List<VoiceHint> list = new ArrayList<>();
  }
}
