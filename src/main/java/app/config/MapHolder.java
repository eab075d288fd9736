/*
 * Keeps one process-wide HashMap behind an eagerly created singleton; callers replace and read the
 * reference whole.
 */
package app.config;

import java.util.HashMap;

public class MapHolder {
   private HashMap map;

   private static final MapHolder instance = new MapHolder();

   public static MapHolder getInstance() {
      return instance;
   }

   public void setMap(HashMap map) {

      this.map = map;
   }

   public HashMap getMap() {
      return this.map;
   }
}
