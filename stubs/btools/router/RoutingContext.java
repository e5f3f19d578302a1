// Stand-in for the routing engine's request settings (not served by any registry).
package btools.router;

import java.util.Map;

public final class RoutingContext {
  public String localFunction;
  public int memoryclass;
  public int alternativeIdx;
  public Map<String, String> keyValues;
  public int turnInstructionMode;
}
