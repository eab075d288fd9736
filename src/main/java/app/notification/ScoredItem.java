/*
 * Server JSON article with its integer score and the feed list it came from; natural order puts
 * higher scores first (9 before 5).
 */
package app.notification;

import org.json.JSONObject;

public class ScoredItem
    implements Comparable {
  public ScoredItem(String feedId, int score, JSONObject json) {
    this.score = score;
    this.json = json;
    this.feedId = feedId;
  }

  @Override
  public int compareTo(Object o) {
    return compareScore((ScoredItem) o);
  }

  public int compareScore(ScoredItem b) {
    return -(this.score - b.score);
  }

  public int score;

  public JSONObject json;

  public String feedId;
}
