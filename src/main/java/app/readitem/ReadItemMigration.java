package app.readitem;

import app.feeds2.LogUtil;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Upgrades ReadItemModel one version per block. Each block bumps oldVersion, so a file at version
 * 0 runs every later block in order.
 */
public class ReadItemMigration
    implements RealmMigration {
  @Override
  public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    LogUtil.logDebugTimed("ReadItemModelMigration",
        "Called for realm "
            + realm.toString()
            + " with versions "
            + oldVersion
            + " -> "
            + newVersion);

    // Access the Realm schema in order to create, modify or delete classes
    // and their fields.
    RealmSchema schema = realm.getSchema();

    if (oldVersion == 0) {
      RealmObjectSchema readItemSchema = schema.get("ReadItemModel");
      readItemSchema.addField("murl", String.class);
      oldVersion++;
    }
    if (oldVersion == 1) {
      RealmObjectSchema readItemSchema = schema.get("ReadItemModel");
      readItemSchema.addField("lastClicked", Date.class);
      readItemSchema.addField("isStarred", Boolean.class);
      readItemSchema.addField("readLater", Boolean.class);
      oldVersion++;
    }
    if (oldVersion == 2) {
      RealmObjectSchema readItemSchema = schema.get("ReadItemModel");
      readItemSchema.removeField("lastClicked");
      readItemSchema.addField("lastStarred", Date.class);
      readItemSchema.addField("lastReadLater", Date.class);
      oldVersion++;
    }
    if (oldVersion == 3) {
      schema.get("ReadItemModel")
          .renameField("readLater", "isReadLater");
      oldVersion++;
    }
    // 4 to 5 adds the article's title and image, which the saved lists show; a row saved before
    // has no title, so its url stands in.
    if (oldVersion == 4) {
      RealmObjectSchema readItemSchema = schema.get("ReadItemModel");
      readItemSchema.addField("title", String.class);
      readItemSchema.addField("imageUrl", String.class);
      readItemSchema.transform(obj -> obj.setString("title", obj.getString("url")));
    }
  }
}
